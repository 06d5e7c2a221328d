/*
 * Binds a currency form element: a text input plus a label for the element name and a second label
 * for its unit. Shared input binding runs in BaseTextInputElementTableViewHolder.bind through the
 * overridden input property. The two labels are then filled from formElement. create must be used
 * so that the required marker, description, input and unit views are found by their ids before
 * bind is called.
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

class TextFieldCurrencyElementViewHolder(itemView: View) : BaseTextInputElementTableViewHolder(itemView) {

    override var requiredView: View? = null

    override var input: EditText? = null

    private var description: TextView? = null

    private var unitText: TextView? = null

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit
    ) {
        super.bind(currpack, pack, position, editable, delegate)
        description?.text = formElement?.elementName
        // A null elementUnit clears the unit label, so a recycled row does not keep the unit of
        // the element it showed before.
        unitText?.text = formElement?.elementUnit
    }

    companion object {
        fun create(
            view: View,
            @IdRes required: Int,
            @IdRes description: Int,
            @IdRes input: Int,
            @IdRes unit: Int
        ): TextFieldCurrencyElementViewHolder {
            return TextFieldCurrencyElementViewHolder(view).apply {
                requiredView = view.findViewById(required)
                this.description = view.findViewById(description)
                this.input = view.findViewById(input)
                // unitText has no base class counterpart and is set only here; without this lookup
                // the unit label is never updated.
                unitText = view.findViewById(unit)
            }
        }
    }
}
