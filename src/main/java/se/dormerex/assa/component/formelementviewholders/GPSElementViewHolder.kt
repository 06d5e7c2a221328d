/*
 * Binds a form element holding a GPS position, shown as latitude and longitude text fields plus a
 * button that fills both from the device. create looks up the child views by id and keeps the
 * hosting activity, and bind then loads the stored value, wires listeners, and enables or disables
 * the inputs by the editable flag. Leaving a field, pressing Done and a location arriving from the
 * button all end in saveGPSvalue, which writes both fields back as one string. Text that isn't a
 * number is cleared instead of saved.
 */
package se.dormerex.assa.component.formelementviewholders

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.component.formelementviewholders.BaseElementTableViewHolder
import se.dormerex.magicaldocument.extensions.makeScrollable
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class GPSElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

     override var requiredView: View? = null
     private var description: TextView? = null
     var latitudeInput: EditText? = null
     var longitudeInput: EditText? = null
     var gpsbutton: Button? = null
     /**
      * The button handler casts this to MainActivity, so it must be one whenever the button is
      * tapped.
      */
     var act: FragmentActivity? = null

     companion object {
         fun create(view: View, required: Int, description: Int, latitudeInput: Int, longitudeInput: Int, gpsbutton: Int, fragact: FragmentActivity?): GPSElementViewHolder {
             val holder = GPSElementViewHolder(view)
             holder.requiredView = view.findViewById(required)
             holder.description = view.findViewById(description)
             holder.latitudeInput = view.findViewById(latitudeInput)
             holder.longitudeInput = view.findViewById(longitudeInput)
             holder.gpsbutton = view.findViewById(gpsbutton)
             holder.act = fragact
             return holder
         }
     }

     /**
      * Subclasses generally bind their content here to show values etc.
      */
     override fun bind(
         currpack: MDPackage, pack: MDFormPackage,
         position: Int,
         editable: Boolean,
         delegate: (
             Int, // Position where the data came from
             MDFormElement?, // Form element that triggered the change
             MDPackageValue? // New form value
         ) -> Unit
     ) {
         super.bind(currpack, pack, position, editable, delegate)

         description?.text = formElement?.elementName

         // Stored as "latitude;longitude"
         val value = getElementStringValue()
         // For "59.33;18.06", latitude shows 59.33 and longitude shows 18.06. A value without
         // exactly one ';' leaves both fields unchanged.
         if(value != null) {
             val coordinates = value.split(";")
             if(coordinates.size == 2) {
                 latitudeInput!!.setText(coordinates[0])
                 longitudeInput!!.setText(coordinates[1])
             }
         }

         latitudeInput?.let { inputField ->
             if(editable) {
                 inputField.makeScrollable()

                 // When the field loses focus, text that parses as a Double saves both fields
                 // together. Anything else, such as "59,3" or empty text, is replaced by "" and
                 // nothing is saved.
                 inputField.setOnFocusChangeListener { _, hasFocus ->
                     if (!hasFocus) {
                         val value = inputField.text.toString().toDoubleOrNull()
                         if(value != null) {
                             saveGPSvalue()
                         } else {
                             inputField.setText("")
                         }
                     }
                 }

                 // Done closes the keyboard and applies the same parse-or-clear rule. It then
                 // clears focus, which also fires the focus listener, so the check and save can
                 // run twice. Returning true marks the action as consumed.
                 inputField.setOnEditorActionListener { view, actionId, event ->
                     val imm =
                         view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                     imm.hideSoftInputFromWindow(view.windowToken, 0)

                     val value = inputField.text.toString().toDoubleOrNull()
                     if(value != null) {
                         saveGPSvalue()
                     } else {
                         inputField.setText("")
                     }

                     view.clearFocus()

                     return@setOnEditorActionListener true
                 }

                 inputField.imeOptions = EditorInfo.IME_ACTION_DONE
             } else {
                 // Disabled fields take no input, so no save starts from them in read-only mode.
                 inputField.isClickable = false
                 inputField.isEnabled = false
             }
         }

         // Longitude uses exactly the same editable and read-only handling as latitude.
         longitudeInput?.let { inputField ->
             if(editable) {
                 inputField.makeScrollable()

                 inputField.setOnFocusChangeListener { _, hasFocus ->
                     if (!hasFocus) {
                         val value = inputField.text.toString().toDoubleOrNull()
                         if(value != null) {
                             saveGPSvalue()
                         } else {
                             inputField.setText("")
                         }
                     }
                 }

                 inputField.setOnEditorActionListener { view, actionId, event ->
                     val imm =
                         view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                     imm.hideSoftInputFromWindow(view.windowToken, 0)

                     val value = inputField.text.toString().toDoubleOrNull()
                     if(value != null) {
                         saveGPSvalue()
                     } else {
                         inputField.setText("")
                     }

                     view.clearFocus()

                     return@setOnEditorActionListener true
                 }

                 inputField.imeOptions = EditorInfo.IME_ACTION_DONE
             } else {
                 inputField.isClickable = false
                 inputField.isEnabled = false
             }
         }

         // The button can be pressed only in editable mode.
         gpsbutton!!.isEnabled = editable
         // A null location leaves the fields as they are. Otherwise both fields are overwritten
         // and saved at once.
         gpsbutton!!.setOnClickListener {
             (act!! as MainActivity).getGPSPos { loc ->
                 if (loc != null) {
                     latitudeInput!!.setText(loc.latitude.toString())
                     longitudeInput!!.setText(loc.longitude.toString())
                     saveGPSvalue()
                 }
             }
         }
     }

     /**
      * Joins the current text of both fields even if one is empty. For example, "59.3;" later
      * splits in bind into "59.3" and "", which still counts as two parts.
      */
     fun saveGPSvalue() {
         saveStringValue(latitudeInput!!.text.toString() + ";" + longitudeInput!!.text.toString())
     }

 }
