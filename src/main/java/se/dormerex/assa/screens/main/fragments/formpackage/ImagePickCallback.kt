/*
 * Handles EasyImage results for a FormFragment: errors and cancels are only logged. Each picked
 * file is decoded, scaled to 800 pixels wide, written back as PNG over the picked file, renamed,
 * and passed to the fragment's pickImageFunction. Names are built like
 * FormFragment.getImageFilename but leave out the element name, so no pickimageElement is needed.
 * Camera and gallery results differ only in the flag passed to makeNewFile; files from any other
 * source are overwritten but not handed on.
 */
package se.dormerex.assa.screens.main.fragments.formpackage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource
import se.dormerex.assa.extension.makeNewFile
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class ImagePickCallback(private val fragment: FormFragment): DefaultCallback() {
    override fun onImagePickerError(error: Throwable, source: MediaSource) {
        super.onImagePickerError(error, source)
        Log.e("ImagePicker", error.toString())
        Log.i("MDDEBUGIMAGE","onImagePickerError "+error.localizedMessage)
    }

    override fun onCanceled(source: MediaSource) {
        super.onCanceled(source)
        Log.i("MDDEBUGIMAGE","onCanceled")
    }

    @Throws(IOException::class)
    override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
        Log.i("MDDEBUGIMAGE","onMediaFilesPicked")

        imageFiles.forEach { mediaFile ->
            val originalFile = mediaFile.file

            // Each file gets its own uuid, so several files from one pick never share a name.
            var filename = UUID.randomUUID().toString()
            var datenow = SimpleDateFormat("yyyMMdd").format(Date())
            var namepart = "-VALUE-"

            // Look for elements with property imagefilename to use in the filename
            for (pval in  fragment.getForm().get_packagevalues()) {
                val element = pval.element
                if (element != null) {
                    element.getProperties()
                    if (element.getProperties() != null && element.getProperties()!!.containsKey("imagefilename") ) {
                        val stringvalue = pval.stringvalue
                        if (stringvalue!= null) {
                            namepart += stringvalue+"-"
                        }
                    }
                }
            }

            // Build filename from date, values and a random id
            filename = "DATE-$datenow$namepart${filename}.png"
            // Avoid filename issues
            filename = filename.replace(" ","-")
                .replace("?","")
                .replace("#","")
                .replace("/","-")

            Log.i("MDDEBUGIMAGE",filename)


            // A file that is not an image is passed over
            val bitmap: Bitmap = BitmapFactory.decodeFile((originalFile.absolutePath)) ?: return@forEach

            // Compress
            val reqwidth=800.0
            // Uses the same width-only scaling as processSelectedBitmap: a 1600-pixel-wide image
            // gives a ratio of 0.5.
            val widthratio=(reqwidth/(bitmap.width))
            val newbitmap=Bitmap.createScaledBitmap(bitmap, (bitmap.width * widthratio).toInt(), (bitmap.height * widthratio).toInt(), false)

            // Store temporary
            val outputStream = FileOutputStream(originalFile)
            newbitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream)

            // Flush to finish writing
            outputStream.flush()
            outputStream.close()

            when(source) {
                MediaSource.CAMERA_IMAGE -> {
                    // The second argument to makeNewFile is true only for camera images.
                    val renamedFile = originalFile.makeNewFile(filename, true)
                    // Return the file to the input field
                    fragment.pickImageFunction?.invoke(renamedFile)
                }
                MediaSource.GALLERY -> {
                    // Return the file to the input field
                    fragment.pickImageFunction?.invoke(originalFile.makeNewFile(filename, false))
                }
                else -> { /* Do nothing */ }
            }
            // Redraws after every decoded file, including files from sources that were not handed
            // on.
            fragment.adapter.notifyDataSetChanged()

        }
    }
}
