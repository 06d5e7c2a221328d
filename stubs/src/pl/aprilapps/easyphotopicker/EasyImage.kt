// Stand-in for pl.aprilapps.easyphotopicker (the EasyPhotoPicker image-picker library, which no
// registry serves here), with just what FormFragment and ImagePickCallback use: EasyImage with its
// Builder, DefaultCallback, MediaFile and MediaSource. FormFragment builds an EasyImage but starts
// the camera and the gallery with its own intents, so nothing here picks images.
package pl.aprilapps.easyphotopicker

import android.content.Context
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
}
