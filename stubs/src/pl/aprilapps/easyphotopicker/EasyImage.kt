// Stand-in for pl.aprilapps.easyphotopicker (the EasyPhotoPicker image-picker library, which no
// registry serves here), written from what FormFragment and ImagePickCallback use: EasyImage with
// its Builder, DefaultCallback, MediaFile and MediaSource. It starts the camera or the gallery for
// a result and hands the image file(s) it gets back to the callback.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

enum class MediaSource { CAMERA_IMAGE, GALLERY }

class MediaFile(val file: File)

abstract class DefaultCallback {
    open fun onImagePickerError(error: Throwable, source: MediaSource) {}
    open fun onCanceled(source: MediaSource) {}
    abstract fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource)
}

class EasyImage private constructor(private val context: Context) {

    class Builder(private val context: Context) {
        fun build() = EasyImage(context)
    }

    /** The file the camera writes into, kept until its result arrives. */
    private var cameraFile: File? = null

    private fun newFile() = File.createTempFile("easyimage", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))

    /** Starts the camera app, which writes the photo into a new file under the app's external Pictures dir. */
    fun openCameraForImage(fragment: Fragment) {
        val file = newFile().also { cameraFile = it }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        fragment.startActivityForResult(intent, REQUEST_CAMERA)
    }

    /** Starts the gallery to pick an image. */
    fun openGallery(fragment: Fragment) {
        fragment.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_GALLERY)
    }

    /** Hands the result of openCameraForImage or openGallery to callback; other requests are ignored. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: DefaultCallback) {
        val source = when (requestCode) {
            REQUEST_CAMERA -> MediaSource.CAMERA_IMAGE
            REQUEST_GALLERY -> MediaSource.GALLERY
            else -> return
        }
        if (resultCode != Activity.RESULT_OK) {
            if (source == MediaSource.CAMERA_IMAGE) cameraFile?.delete()
            callback.onCanceled(source)
            return
        }
        try {
            val files = if (source == MediaSource.CAMERA_IMAGE) {
                listOf(cameraFile ?: throw IllegalStateException("No camera file"))
            } else {
                val clip = data?.clipData
                val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri }
                    else listOf(data?.data ?: throw IllegalStateException("No image returned"))
                uris.map { copyToFile(it) }
            }
            callback.onMediaFilesPicked(files.map { MediaFile(it) }.toTypedArray(), source)
        } catch (e: Exception) {
            callback.onImagePickerError(e, source)
        }
    }

    private fun copyToFile(uri: Uri): File {
        val file = newFile()
        (context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Cannot read $uri")).use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }

    private companion object {
        const val REQUEST_CAMERA = 34961
        const val REQUEST_GALLERY = 34962
    }
}
