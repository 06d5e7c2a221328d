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
     var input1: EditText? = null
     var input2: EditText? = null
     var gpsbutton: Button? = null
     var act: FragmentActivity? = null

     companion object {
         fun create(view: View, required: Int, description: Int, input1: Int, input2: Int, gpsbutton: Int, fragact: FragmentActivity?): GPSElementViewHolder {
             val returnValue = GPSElementViewHolder(view)
             returnValue.requiredView = view.findViewById(required)
             returnValue.description = view.findViewById(description)
             returnValue.input1 = view.findViewById(input1)
             returnValue.input2 = view.findViewById(input2)
             returnValue.gpsbutton = view.findViewById(gpsbutton)
             returnValue.act = fragact
             return returnValue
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
         if(value != null) {
             val cont = value.split(";")
             if(cont.size == 2) {
                 input1!!.setText(cont[0])
                 input2!!.setText(cont[1])
             }
         }

         input1?.let { inputField ->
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

         input2?.let { inputField ->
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

         gpsbutton!!.isEnabled = editable
         gpsbutton!!.setOnClickListener {
             (act!! as MainActivity).getGPSPos { loc ->
                 if (loc != null) {
                     input1!!.setText(loc.latitude.toString())
                     input2!!.setText(loc.longitude.toString())
                     saveGPSvalue()
                 }
             }
         }
     }

     fun saveGPSvalue() {
         saveStringValue(input1!!.text.toString() + ";" + input2!!.text.toString())
     }

 }
