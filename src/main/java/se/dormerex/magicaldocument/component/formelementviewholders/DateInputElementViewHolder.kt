/*
 * Shows a date form element, with the element name as the title and the stored date as formatted
 * text. If no date is stored yet, `bind` saves the current time first. On an editable row, tapping
 * the text opens a date picker, and the picked date is shown and saved.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.content.Context
import android.view.View
import android.widget.TextView

import java.util.Calendar

import se.dormerex.magicaldocument.extensions.showDatePickerDialog
import se.dormerex.magicaldocument.extensions.toFormatString
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class DateInputElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null
    private var title: TextView? = null
    private var text: TextView? = null

    override fun bind(currpack: MDPackage, pack: MDFormPackage, position: Int, editable: Boolean, delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit) {
        super.bind(currpack, pack, position, editable, delegate)

        title?.text = formElement?.elementName

        // Default to today's date when no value has been stored yet
        if (getElementDateValue() == null) {
            // This runs during `bind`, so just showing the row writes a value for an empty
            // element.
            saveDateValue(Calendar.getInstance().time)
        }

        // The value is read again so that a date saved just above is shown.
        text?.text = getElementDateValue()?.toFormatString()

        if (editable) {
            text?.setOnClickListener {
                showDatePickerDialog(itemView.context)
            }
        }
    }

    /**
     * With a null context no picker opens and nothing is saved.
     */
    private fun showDatePickerDialog(context: Context?) {
        context?.showDatePickerDialog {
            val dateString = it.toFormatString()
            text?.text = dateString
            saveDateValue(it)
        }
    }

    companion object {
        fun create(view: View, required: Int, title: Int, text: Int): DateInputElementViewHolder {
            val viewHolder = DateInputElementViewHolder(view)
            viewHolder.requiredView = view.findViewById(required)
            viewHolder.title = view.findViewById(title)
            viewHolder.text = view.findViewById(text)
            return viewHolder
        }
    }
}
