/*
 * Writes a resized PNG copy of an image file into the same folder under newName, optionally
 * deleting the source, and returns the new file.
 */
package se.dormerex.assa.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

fun File.makeNewFile(newName: String, deleteOldFile: Boolean = false): File {
    val newFile = File(this.parent, newName)
    val inStream = FileInputStream(this)
    val outStream = FileOutputStream(newFile)

    val bitmap = BitmapFactory.decodeStream(inStream)
    val scaleMax = 800
    // The image is scaled so its width becomes 800 and the aspect ratio is kept. 1600x1200 gives
    // 0.5, so 800x600. 400x300 gives 2.0, so 800x600, and smaller images are enlarged.
    val percentage = scaleMax.toDouble() / bitmap.width.toDouble()
    val scaleWidth = (bitmap.width * percentage).toInt()
    val scaleHeight = (bitmap.height * percentage).toInt()
    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false)

    // PNG is lossless, so the quality value of 100 has no effect on the output.
    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)

    outStream.flush()
    inStream.close()
    outStream.close()

    if (deleteOldFile) {
        try {
            this.delete()
        } catch (e: IOException) {
            Log.e("FileException", "on delete old file", e)
        }
    }

    return newFile
}
