/*
 * Text-input row that fills its EditText with the element's stored string on bind. When the row is
 * editable, it writes the text back through saveStringValue when the field loses focus or the
 * keyboard's Done action fires. Read-only rows get a disabled field.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import se.dormerex.magicaldocument.extensions.makeScrollable
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

abstract class BaseTextInputElementTableViewHolder(itemView: View) : BaseElementTableViewHolder(itemView) {

    abstract var input: EditText?

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (position: Int, element: MDFormElement?, value: MDPackageValue?) -> Unit
    ) {
        // super.bind must run first, because getElementStringValue reads the form package and
        // element that it sets.
        super.bind(currpack, pack, position, editable, delegate)

        this.input?.let {
            it.setText(getElementStringValue())

            if (editable) {
                it.makeScrollable()

                it.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (!hasFocus) {
                        this.saveStringValue((v as EditText).text.toString())
                    }
                }

                it.setOnEditorActionListener { v, actionId, event ->
                    val imm: InputMethodManager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)

                    // Saves with the listener's captured field, which is the same EditText as v.
                    this.saveStringValue(it.text.toString())

                    // Clearing focus fires the focus listener above, so saveStringValue runs a
                    // second time with the same text.
                    v.clearFocus()
                    // Returning true marks the action as handled.
                    return@setOnEditorActionListener true
                }

                // Makes the keyboard's action key Done, which the editor listener above handles.
                it.imeOptions = EditorInfo.IME_ACTION_DONE
            } else {
                it.isClickable = false
                it.isEnabled = false
            }

        }


    }
}
