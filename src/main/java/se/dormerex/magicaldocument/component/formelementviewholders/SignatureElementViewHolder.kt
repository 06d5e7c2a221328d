/*
 * Shows a signature form element as an image stored in a file. The imageFile setter keeps the
 * element's saved path, the image view and the "add" hint in step. bind restores the stored path
 * through that setter. On editable rows, a tap opens the SignaturePopUp with the current bitmap.
 * Success writes the drawn bitmap as a PNG and assigns the file, Delete assigns null and Abort
 * changes nothing. savePath is set in bind before any tap, so a redrawn signature goes to the
 * element's existing file.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.annotation.IdRes
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import se.dormerex.magicaldocument.extensions.loadInto
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class SignatureElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null
    private var signatureAdd: View? = null
    private var signatureImage: ImageView? = null
    private var signaturePopUp: SignaturePopUp? = null

    /**
     * Every assignment saves a string value. null deletes the previous file on disk and clears the
     * value. An existing regular file has its path saved and is shown. A path that is not an
     * existing file also clears the value and shows the add hint, so binding a row whose stored
     * file is gone erases that stored path.
     */
    private var imageFile: File? = null
        set(value) {
            if (value == null) {
                // This removes the signature file from storage, not just from the view.
                field?.delete()
                saveStringValue(null)
                signatureImage?.setImageResource(android.R.color.transparent)
                signatureAdd?.visibility = View.VISIBLE
                field = value
            } else {
                if (value.exists() && value.isFile) {
                    saveStringValue(value.absolutePath)
                    value.loadInto(signatureImage)
                    signatureAdd?.visibility = View.GONE
                    field = value
                } else {
                    saveStringValue(null)
                    signatureImage?.setImageResource(android.R.color.transparent)
                    signatureAdd?.visibility = View.VISIBLE
                    field = null
                }
            }
        }

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit
    ) {
        super.bind(currpack, pack, position, editable, delegate)
        val imagePath = getElementStringValue()
        // The stored path is kept so a new signature overwrites the same file instead of
        // creating another. A row without one forgets the path and image of the element it
        // showed before.
        savePath = imagePath
        if (imagePath != null) {
            imageFile = File(imagePath)
        } else {
            signatureImage?.setImageResource(android.R.color.transparent)
            signatureAdd?.visibility = View.VISIBLE
        }
        if (editable) {
            itemView.setOnClickListener {
                // When the image view holds a BitmapDrawable, its bitmap seeds the popup as
                // oldBitmap; otherwise the popup gets null.
                signaturePopUp?.showSignature((signatureImage?.drawable as? BitmapDrawable)?.bitmap) {
                    when (it) {
                        is SignaturePopUpResult.Success -> {
                            // The file is returned even if writing failed; the setter then finds
                            // no file and clears the stored value.
                            imageFile = it.bitmap.saveBitmapToFile(savePath)
                        }
                        SignaturePopUpResult.Abort -> {
                            // Do nothing
                        }
                        SignaturePopUpResult.Delete -> {
                            imageFile = null
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the path read in the last bind; null means a new signature gets a freshly named file.
     */
    internal var savePath: String? = null

    /**
     * Writes the bitmap as PNG (the quality argument has no effect for PNG) to fileName, or to a
     * new random-named file. Any exception is logged and the path is still returned.
     */
    private fun Bitmap.saveBitmapToFile(fileName: String? = null): File {
        // The application context is used to reach the app's private storage directories.
        val cw = ContextWrapper(itemView.context.applicationContext)
        // Without a given path the signature gets a new file in the app's private "signatures" dir
        val mypath = fileName?.let{ File(it) }
            ?: File(cw.getDir("signatures", Context.MODE_PRIVATE), "${UUID.randomUUID()}.png")
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
        } catch (e: Exception) {
            Log.e("SAVE_IMAGE", e.message, e)
        }
        return mypath
    }

    companion object {
        /**
         * Looks up the required marker, add hint and signature image by id and keeps the popup
         * used by the tap handler.
         */
        fun create(
            view: View, @IdRes idRequired: Int, @IdRes idAdd: Int, @IdRes idSignature: Int,
            popup: SignaturePopUp
        ): SignatureElementViewHolder {
            val viewHolder = SignatureElementViewHolder(view)
            viewHolder.requiredView = view.findViewById(idRequired)
            viewHolder.signatureAdd = view.findViewById(idAdd)
            viewHolder.signatureImage = view.findViewById(idSignature)
            viewHolder.signaturePopUp = popup
            return viewHolder
        }
    }

}
