/*
 * Opens a signature editor, optionally seeded with an existing bitmap, and reports the outcome
 * through func.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.graphics.Bitmap

interface SignaturePopUp {
    fun showSignature(oldBitmap: Bitmap? = null, func: (SignaturePopUpResult) -> Unit)
}
