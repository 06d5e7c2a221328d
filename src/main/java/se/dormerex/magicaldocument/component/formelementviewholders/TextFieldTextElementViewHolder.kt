/*
 * Binds a single-line text form element and applies the element's optional character limit. After
 * the shared input binding in BaseTextInputElementTableViewHolder.bind, maxchars decides two
 * things together: the InputFilter on the input and the label text. Elements with no limit get an
 * empty filter array and a plain name, while limited ones get a LengthFilter and the limit shown
 * after the name.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.IdRes

import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class TextFieldTextElementViewHolder(itemView: View) : BaseTextInputElementTableViewHolder(itemView) {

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

        // When maxchars is set, input must be non-null or the !! throws. Without it, a cap from the
        // element that the row showed before is removed.
        if (formElement!!.maxchars == null) {
            description?.text = formElement?.elementName
            input?.filters = arrayOf()
        } else {
            // The whole filters array is replaced, not added to. For example, a maxchars of 40
            // leaves only one LengthFilter, which stops input at 40 characters; toInt() sets the
            // cap that is actually enforced.
            input!!.filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(
                    formElement!!.maxchars!!.toInt()
                )
            )
            // The label shows the name followed by maxchars as its own string form, so the number
            // the user reads is formatted by maxchars' type.
            description?.text =
                formElement!!.elementName + " (max " + formElement!!.maxchars!! + " chars)"
        }
    }

    companion object {
        fun create(
            view: View,
            @IdRes required: Int,
            @IdRes description: Int,
            @IdRes input: Int
        ): TextFieldTextElementViewHolder {
            return TextFieldTextElementViewHolder(view).apply {
                requiredView = view.findViewById(required)
                this.description = view.findViewById(description)
                this.input = view.findViewById(input)
            }
        }
    }
}
