/*
 * Binds a time form element to a 24-hour TimePicker. bind shows the element's name and loads a
 * stored value into the picker. On each change, the picked hour and minute are written back as a
 * zero-padded "HH:mm" string and saved. bind relies on the views that create looks up, and asserts
 * the picker non-null.
 */
package se.dormerex.assa.component.formelementviewholders

import android.view.View
import android.widget.TextView
import android.widget.TimePicker

import se.dormerex.magicaldocument.component.formelementviewholders.BaseElementTableViewHolder
import se.dormerex.mdshared.makeLog
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class TimeElementViewHolder(itemView: View) : BaseElementTableViewHolder(itemView) {

    private var description: TextView? = null
    var timepicker: TimePicker? = null
    override var requiredView: View? = null

    companion object {
        fun create(
            view: View,
            requiredViewId: Int,
            descriptionViewId: Int,
            inputViewId: Int
        ): TimeElementViewHolder {

            return TimeElementViewHolder(view).apply {

                requiredView = view.findViewById(requiredViewId)
                description = view.findViewById(descriptionViewId)
                timepicker = view.findViewById(inputViewId)
            }
        }
    }

    override fun bind(currpack: MDPackage, pack: MDFormPackage, position: Int, editable: Boolean, delegate:(viewpos: Int, element: MDFormElement?, elementMDPackageValue: MDPackageValue?) -> Unit) {
        super.bind(currpack, pack, position, editable, delegate)


        description?.text = formElement?.elementName
        timepicker!!.setIs24HourView(true)

        // Stored value has the form "HH:mm"
        getElementStringValue()?.let { value ->
            val values = value.split(":")
            // toInt throws on a part that is not a number, and values[1] throws when the stored
            // string has no colon.
            val hours = values[0].toInt()
            val mins = values[1].toInt()
            timepicker!!.hour = hours
            timepicker!!.minute = mins
        }

        // The listener is set again on every bind and replaces the previous one, so it saves
        // through this holder as bound now.
        timepicker!!.setOnTimeChangedListener { timePicker, hourOfDay, minute ->

            var result = ""
            // Each part is padded to two digits, so hour 7 and minute 5 give "07:05", the same
            // form that is parsed above.
            result += if (hourOfDay < 10) {
                "0$hourOfDay"
            } else {
                hourOfDay.toString()
            }
            result += ":"
            result += if (minute < 10) {
                "0$minute"
            } else {
                minute.toString()
            }

            makeLog(result)
            saveStringValue(stringvalue = result)
        }
    }
}
