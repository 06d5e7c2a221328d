/*
 * Outcome of the signature popup: the user aborted, asked to delete the signature, or drew one
 * carried as a bitmap.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.graphics.Bitmap

sealed class SignaturePopUpResult {
    object Abort: SignaturePopUpResult()
    object Delete: SignaturePopUpResult()
    class Success(val bitmap: Bitmap): SignaturePopUpResult()
}
