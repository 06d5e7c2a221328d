/*
 * Shows a form element's name as a header row that takes no input. `create` finds the
 * required-marker and title views inside the row view. `bind` then runs the base binding and sets
 * the title text. It never reads or saves a stored value.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.TextView

import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class HeaderTextElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null
    private var title: TextView? = null

    override fun bind(currpack: MDPackage, pack: MDFormPackage, position: Int, editable: Boolean, delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit) {
        super.bind(currpack, pack, position, editable, delegate)

        title?.text = formElement?.elementName
    }

    companion object {
        /**
         * `required` and `title` are view ids looked up inside `view`.
         */
        fun create(view: View, required: Int, title: Int): HeaderTextElementViewHolder {
            val viewHolder = HeaderTextElementViewHolder(view)
            viewHolder.requiredView = view.findViewById(required)
            viewHolder.title = view.findViewById(title)
            return viewHolder
        }
    }
}
