/*
 * Binds a multi-line text form element. BaseTextInputElementTableViewHolder.bind does the shared
 * binding through the input view this class supplies, and afterwards the element's name is shown
 * as the label. create wires the required marker, the description label and the input by their
 * view ids, so a holder made without create has null views and skips these updates.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.IdRes

import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class TextAreaElementViewHolder(itemView: View) : BaseTextInputElementTableViewHolder(itemView) {

    override var requiredView: View? = null

    override var input: EditText? = null

    private var description: TextView? = null

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit
    ) {
        super.bind(currpack, pack, position, editable, delegate)
        // Runs after super.bind, because formElement is only read once the base class has bound
        // the element for this position.
        description?.text = formElement?.elementName

    }

    companion object {
        fun create(
            view: View,
            @IdRes required: Int,
            @IdRes description: Int,
            @IdRes input: Int
        ): TextAreaElementViewHolder {
            return TextAreaElementViewHolder(view).apply {
                requiredView = view.findViewById(required)
                this.description = view.findViewById(description)
                // Fills the input property that the base class declares, so the base class text
                // handling has a view to work on.
                this.input = view.findViewById(input)
            }
        }
    }
}
