package se.dormerex.magicaldocument.extensions

import android.graphics.BitmapFactory
import android.widget.ImageView

import java.io.File

/**
 * Shows this image file in imageView. No file leaves the view as it is; a file that does not
 * decode clears it.
 */
fun File?.loadInto(imageView: ImageView?) {
    if (this != null) imageView?.setImageBitmap(BitmapFactory.decodeFile(absolutePath))
}
