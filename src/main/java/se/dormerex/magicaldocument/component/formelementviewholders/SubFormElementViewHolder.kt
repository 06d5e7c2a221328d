/*
 * Shows a form element that displays only its name. All other binding comes from
 * BaseElementTableViewHolder.bind, which runs first so that formElement is set before the name is
 * read. Instances are built through create, which looks up the required-marker and description
 * views by the layout ids it is given.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes

import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class SubFormElementViewHolder(itemView: View) : BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null

    private var description: TextView? = null

    override fun bind(
        currpack: MDPackage
    , pack: MDFormPackage
    , position: Int, editable: Boolean, delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit) {
        super.bind(currpack, pack, position, editable, delegate)

        // If formElement is null the label text is set to null and shows empty; if the description
        // view was not found, nothing is set.
        description?.text = formElement?.elementName

    }

    companion object {
        fun create(view: View, @IdRes required: Int, @IdRes description: Int): SubFormElementViewHolder {
            return SubFormElementViewHolder(view).apply {
                requiredView = view.findViewById(required)
                this.description = view.findViewById(description)
            }
        }
    }
}
