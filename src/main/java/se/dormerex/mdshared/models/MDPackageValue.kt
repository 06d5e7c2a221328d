/*
 * Holds one value entered for a form element within a package. It can be filled from a stored row,
 * which also loads the linked form and element, or written back as an insert or update. Loading
 * needs "currentuser_uid" to be stored, because the form lookup is scoped to that user. Saving
 * matches an existing row by package and element, not by value_uuid.
 */
package se.dormerex.mdshared.models

import se.dormerex.mdshared.generateUUID
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.loadValue
import se.dormerex.mdshared.makeLog
import se.dormerex.mdshared.sqldelight.SQLMDForm
import se.dormerex.mdshared.sqldelight.SQLMDFormElement
import se.dormerex.mdshared.sqldelight.SQLMDPackageValue

class MDPackageValue {
    /**
     * A fresh UUID is made on construction, but loading or saving over an existing row replaces
     * it.
     */
    var value_uuid: String? = generateUUID()
    var package_uuid: String?=null
    var form_id: Long? = null
    var form: MDForm?=null
    var element: MDFormElement?=null
    var element_id: Long?=null
    var stringvalue: String?=null
    var doublevalue: Double?=null
    var datevalue: Long? = null

    fun pv_generateFromDB(db_f: SQLMDPackageValue) {
        makeLog("pv_generateFromDB")
        // Throws if the stored value is missing or not numeric.
        var currentuserid = loadValue("currentuser_uid")!!.toLong()
        this.package_uuid = db_f.package_id
        this.value_uuid = db_f.value_uuid
        this.form_id = db_f.form_id
        if(db_f.form_id != null) {
            // The form is only looked up for the current user, while the element lookup below
            // takes no user. A missing row leaves the field as it was.
            val db_form: SQLMDForm? = getdb().sQLMDFormQueries.selectById(db_f.form_id, currentuserid).executeAsOneOrNull()
            if (db_form != null) {
                val form = MDForm()
                makeLog("GO GEN FORM")
                form.generateFromDB(db_form, false)
                this.form = form
            }
        }
        this.element_id= db_f.element_id
        if(db_f.element_id != null) {
            val db_elem: SQLMDFormElement? = getdb().sQLMDFormElementQueries.selectById(db_f.element_id).executeAsOneOrNull()
            if (db_elem != null) {
                val element = MDFormElement()
                makeLog("GO GEN ELEM")
                element.elem_generateFromDB(db_elem)
                this.element = element
            }
        }
        this.stringvalue = db_f.stringvalue
        this.doublevalue = db_f.doublevalue
        this.datevalue = db_f.datevalue
    }

    /**
     * Only the first non-null field is tested, in the order string, double, date. For example,
     * stringvalue "" with doublevalue 5.0 gives false.
     */
    fun hasValue(): Boolean {
        if(stringvalue != null) {
            return stringvalue != ""
        }
        if(doublevalue != null) {
            return doublevalue != 0.0
        }
        if(datevalue != null) {
            return datevalue != 0L
        }
        return false
    }

    fun packval_save() {
        // An attached element's id overrides element_id, so the lookup and the write use that
        // element.
        this.element?.let { this.element_id = it.elementid }
        val found_pack_e = getdb().sQLMDPackageValueQueries.selectByPackElem(package_uuid, element_id)
            .executeAsOneOrNull()

        // Both package_uuid and element_id must be non-null here or this throws, even though the
        // lookup has already run.
        makeLog("PVSAVE ${this.package_uuid!!} ${this.element_id!!}")

        if(found_pack_e==null) {
            makeLog("PACKVAL INSERT ${this.element_id!!} ${this.value_uuid!!}")
            getdb().sQLMDPackageValueQueries
                .insert(getTimestampNow(), value_uuid, this.package_uuid, form_id, element_id, stringvalue, doublevalue, datevalue)

        } else {
            // The existing row's uuid is adopted so the update hits it, and the generated uuid is
            // dropped.
            this.value_uuid = found_pack_e.value_uuid
            makeLog("PACKVAL UPDATE ${this.element_id!!} ${this.value_uuid!!}")
            getdb().sQLMDPackageValueQueries
                .updatePackageValue(getTimestampNow(), this.package_uuid, form_id, element_id, stringvalue, doublevalue, datevalue, this.value_uuid)
        }
    }
}
