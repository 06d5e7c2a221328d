/*
 * Base view holder for one form element row. bind points it at one element of a form package and
 * keeps the package, the form and the change delegate. Subclasses then read and write that
 * element's value through the getters and save methods. Each save clears the form package's cache
 * and finds the stored MDPackageValue for the element, or creates one. It calls packval_save and
 * reports a real change to the delegate with the row's adapter position. bind must run before any
 * getter or save, because they read the fields it sets.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import se.dormerex.mdshared.models.MDForm
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

abstract class BaseElementTableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var formElement : MDFormElement? = null
    var currentform: MDForm? = null
    var currentformpackage: MDFormPackage? = null
    var currentpackage: MDPackage? = null
    /**
     * Called after a value is written, with the adapter position, the element and the saved value;
     * it stays null until bind sets it.
     */
    var parentInputDelegate: ((index: Int, formElement: MDFormElement?, packageValue: MDPackageValue?) -> Unit)? = null

    var editable = true
    var optional = false
        /**
         * Optional rows hide the required marker and required rows show it; if requiredView is
         * still null, the marker is left as it is.
         */
        set (value) {
            field = value
            this.requiredView?.visibility = if (value) View.GONE else View.VISIBLE
        }

    abstract var requiredView: View?

    open fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (position: Int, element: MDFormElement?, value: MDPackageValue?) -> Unit
    ) {

        // position indexes the form's element list directly, so row 3 binds formElements[3]; a
        // null form or list leaves formElement null.
        this.formElement  = pack.form?.formElements?.get(position)
        currentform = pack.form
        currentformpackage = pack
        currentpackage = currpack

        this.parentInputDelegate = delegate
        this.editable = editable
        // With no element or no optional flag, the row counts as optional and its required marker
        // is hidden.
        this.optional = this.formElement?.elementOptionalValue ?: true
    }

    fun getElementStringValue() : String? {
        val currentFormElement = this.formElement


        // Matches on element id alone, so a value from any form in the package can be returned;
        // the double and date getters also match the form's taskformId.
        for (pv in currentformpackage?.get_packagevalues()!!) {
            if (pv.element_id == currentFormElement!!.elementid) {
                return pv.stringvalue
            }
        }
        return null
    }

    fun getElementDoubleValue() : Double? {

        val currentFormElement = this.formElement

        if (currentformpackage != null) {
            if (currentformpackage?.get_packagevalues() != null) {

                // The first value whose element and form both match wins; a match with a null
                // double also yields null.
                val pv = currentformpackage!!.get_packagevalues().firstOrNull { it.element?.elementid == currentFormElement?.elementid && it.form?.taskformId == currentform?.taskformId }

                if (pv != null) {
                    return pv.doublevalue
                }
            }

        }
        return null
    }

    fun getElementDateValue() : Date? {

        val currentFormElement = this.formElement


        for (pv in this.currentformpackage!!.get_packagevalues()) {
            if (pv.element?.elementid == currentFormElement?.elementid && pv.form?.taskformId == currentform?.taskformId) {
                if (pv.datevalue != null) {
                    // Dates are stored as whole seconds, so a stored 1700 becomes Date(1_700_000)
                    // in milliseconds.
                    return Date(pv.datevalue!!*1000)
                }

            }
        }
        return null
    }

    fun saveStringValue(stringvalue: String?) {
        // clear_cache runs before the blank check, so it runs on every call, even when nothing is
        // saved.
        this.currentformpackage?.clear_cache()

        // Blank input is never saved, so a value that is already stored stays as it is; null clears it.
        if (stringvalue?.isBlank() == true) {
            return
        }

        this.currentpackage?.get_formpackages()?.let {
            for (mdfp in it) {
                mdfp.form?.formElements?.forEach { element ->

                    Log.i("magicdocument", "CHECK ELEMENT "+element.elementName)

                    // Only the four tags below are kept in sync. The string is written into every
                    // form package whose form has an element with the same tag, this element's own
                    // form included. This happens before the element's own value is updated
                    // further down.
                    if (element.elementTagname == this.formElement?.elementTagname) {
                        when (this.formElement?.elementTagname) {
                            "ordernumber", "projectname", "projectaddress", "name" -> {
                                Log.i("magicdocument", "SAME TAG "+element.elementTagname)
                                Log.i("magicdocument", element.elementName + " " + this.formElement?.elementName)

                                this.currentpackage?.get_formpackages()?.forEach { formPackage ->
                                    formPackage.get_packagevalues().find { pv ->
                                        pv.element?.elementid == element.elementid
                                    }
                                }
                                Log.i("magicdocument", "SAVE NEW VALUE")

                                // A fresh value is created for each match, keyed by the id of the
                                // form package that holds the element.
                                val sameTagValue = MDPackageValue()
                                sameTagValue.package_uuid = mdfp.formpackage_id
                                sameTagValue.element = element
                                sameTagValue.form = mdfp.form
                                sameTagValue.stringvalue = stringvalue
                                sameTagValue.packval_save()
                            }
                            else -> {
                                // Never save other values with same tags
                            }
                        }
                    }
                }
            }
        }

        // Find corresponding value in packagedata
        var packageValue = this.currentformpackage?.get_packagevalues()?.firstOrNull { it.element?.elementid == this.formElement?.elementid && it.form?.taskformId == this.currentform?.taskformId }

        // An unchanged string is neither saved nor reported, so saving the same text again does
        // not call the delegate.
        if (packageValue != null) {
            if (packageValue.stringvalue != stringvalue) {
                packageValue.stringvalue = stringvalue
                packageValue.packval_save()
                // Update package
                parentInputDelegate?.invoke(this.adapterPosition, this.formElement, packageValue)
            }

            return
        }

        // Value not found, create & save the value

        packageValue = MDPackageValue()
        // The !! requires a form package, which bind always sets.
        packageValue.package_uuid = this.currentformpackage!!.formpackage_id
        packageValue.element = this.formElement
        packageValue.form = this.currentform
        packageValue.stringvalue = stringvalue
        packageValue.packval_save()

        // Update package
        parentInputDelegate?.invoke(this.adapterPosition, this.formElement, packageValue)
    }

    fun saveDoubleValue(doublevalue: Double?) {
        this.currentformpackage?.clear_cache()

        // Unlike saveStringValue, a null double is ignored rather than stored.
        if (doublevalue == null) {
            return
        }

        // Find corresponding value in packagedata
        this.currentformpackage!!.get_packagevalues().forEach {
            // Matching is by element id only. The return inside the inline forEach leaves the
            // whole method, so the creation code below runs only when no value matched.
            if (it.element!!.elementid == this.formElement!!.elementid) {
                if (it.doublevalue == doublevalue) {
                    // Nothing to do, value is the same
                    return
                } else {
                    it.doublevalue = doublevalue
                    it.packval_save()
                    // Update package
                    parentInputDelegate?.invoke(this.adapterPosition, this.formElement, it)

                    return
                }

            }
        }

        // Value not found, create & save the value

        val newValue = MDPackageValue()
        newValue.package_uuid = this.currentformpackage!!.formpackage_id
        newValue.element = this.formElement
        newValue.form = this.currentform
        newValue.doublevalue = doublevalue
        newValue.packval_save()

        // Update package
        parentInputDelegate?.invoke(this.adapterPosition, this.formElement, newValue)
    }

    fun saveDateValue(datevalue: Date?) {
        this.currentformpackage?.clear_cache()

        // A null date is ignored, so a stored date cannot be cleared through this method.
        if (datevalue == null) {
            return
        }

        // Find corresponding value in packagedata
        this.currentformpackage?.get_packagevalues()?.firstOrNull { it.element?.elementid == this.formElement?.elementid && it.form?.taskformId == this.currentform?.taskformId }
            ?.let {
                // Compared in seconds: a Date of 5_999 ms stores 5, so any time within the same
                // second as the stored one counts as unchanged.
                if (it.datevalue == datevalue.time/1000L) {
                    // Nothing to do, value is the same
                } else {
                    // Save new value
                    it.datevalue = datevalue.time/1000L
                    it.packval_save()
                    // Update package
                    parentInputDelegate?.invoke(this.adapterPosition, this.formElement, it)
                }
                // Since let is inline, this return exits saveDateValue itself and skips creation
                // once a match exists.
                return
            }

        // Value not found, create & save the value

        val newValue = MDPackageValue()
        newValue.package_uuid = this.currentformpackage!!.formpackage_id
        newValue.element = this.formElement
        newValue.form = this.currentform
        newValue.datevalue = datevalue.time/1000L
        newValue.packval_save()

        // Update package
        parentInputDelegate?.invoke(this.adapterPosition, this.formElement, newValue)
    }
}
