package se.dormerex.magicaldocument.component.formelementviewholders

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.io.File

import se.dormerex.assa.ASSAHelper
import se.dormerex.magicaldocument.extensions.loadInto
import se.dormerex.mdshared.getLocalImage
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class DisplayImageElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null
    private var description: TextView? = null
    private var header: TextView? = null
    private var imageView: ImageView? = null
    private var imageFile: File? = null
    private var displayImageDelegate: DisplayImageDelegate? = null

    override fun bind(currpack: MDPackage, pack: MDFormPackage, position: Int, editable: Boolean, delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit) {
        super.bind(currpack, pack, position, editable, delegate)

        description?.text = formElement?.elementName
        header?.text = pack.form?.formName

        // Without a display image path nothing is loaded, and the row shows no image of the
        // element it showed before.
        imageFile = null
        imageView?.setImageDrawable(null)
        formElement?.elementDisplayimage?.let {
            loadImage(it)
        }

        // Taps do nothing until the fetch below has delivered a file, because imageFile is only
        // set in that callback.
        imageView?.setOnClickListener {
            imageFile?.let { displayImageDelegate?.showImage(it) }
        }
    }

    private fun loadImage(path: String) {
        // Show the locally cached image first, then replace it with the fetched file
        getLocalImage(path)?.let {
            // decodeByteArray returns null for bytes it cannot decode, which leaves the view with
            // no bitmap.
            val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
            imageView?.setImageBitmap(bitmap)
        }

        // The callback also keeps the file so the tap handler can pass it to the delegate. A file
        // that comes after the row was bound to another element is not shown.
        ASSAHelper().getImage(itemView.context, path) { imageFile ->
            if (formElement?.elementDisplayimage != path) return@getImage
            this.imageFile = imageFile
            imageFile.loadInto(imageView)
        }
    }

    companion object {
        /**
         * No required view id is taken, so requiredView stays null for this element.
         */
        fun create(view: View, description: Int, header: Int, image: Int, delegate: DisplayImageDelegate): DisplayImageElementViewHolder {
            val viewHolder = DisplayImageElementViewHolder(view)
            viewHolder.description = view.findViewById(description)
            viewHolder.header = view.findViewById(header)
            viewHolder.imageView = view.findViewById(image)
            viewHolder.displayImageDelegate = delegate
            return viewHolder
        }
    }
}
