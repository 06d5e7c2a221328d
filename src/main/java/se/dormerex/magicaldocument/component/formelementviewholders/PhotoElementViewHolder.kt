/*
 * Shows a form element that holds a photo. bind shows the element's name and reads the stored file
 * path from the base holder. It loads the image when that path is an existing file, and shows the
 * placeholder when no path is stored. On editable rows, tapping the image asks the
 * ImagePickerDelegate for a file, displays it and saves its absolute path as the element's string
 * value. The views and the picker are assigned only by create.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import java.io.File
import se.dormerex.magicaldocument.extensions.loadInto
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class PhotoElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null
    private var title: TextView? = null
    private var placeholder: ImageView? = null
    private var imageView: ImageView? = null
    private var picker: ImagePickerDelegate? = null

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit
    ) {
        super.bind(currpack, pack, position, editable, delegate)
        title?.text = formElement?.elementName
        // The photo is kept as a file path in the element's string value, not as image data.
        val imagePath = getElementStringValue()
        // With no stored path the image is cleared and the placeholder shown. A path that is not
        // an existing regular file leaves the views unchanged.
        if (imagePath == null) {
            imageView!!.setImageDrawable(null)
            placeholder?.visibility = View.VISIBLE
        } else {
            val imageFile = File(imagePath)
            if (imageFile.isFile) {
                placeholder?.visibility = View.GONE
                imageFile.loadInto(imageView)
            }
        }
        if (editable) {
            imageView?.setOnClickListener {
                // The picker is handed the bound element. The callback runs later with the chosen
                // file: it hides the placeholder, shows the file and then stores its path, so the
                // next bind of this element reloads the same file.
                picker?.pickImage(formElement!!) { pickedFile ->
                    placeholder?.visibility = View.GONE
                    pickedFile.loadInto(imageView)
                    saveStringValue(pickedFile.absolutePath)
                }
            }
        }
    }

    companion object {
        /**
         * Looks up the row's views by the given ids inside view and keeps the picker for the tap
         * handler set in bind.
         */
        fun create(
            view: View, @IdRes idRequired: Int, @IdRes idTitle: Int, @IdRes idPlaceHolder: Int, @IdRes idImage: Int,
            picker: ImagePickerDelegate): PhotoElementViewHolder {
            return PhotoElementViewHolder(view).also {
                it.requiredView = view.findViewById(idRequired)
                it.title = view.findViewById(idTitle)
                it.placeholder = view.findViewById(idPlaceHolder)
                it.imageView = view.findViewById(idImage)
                it.picker = picker
            }
        }
    }

}
