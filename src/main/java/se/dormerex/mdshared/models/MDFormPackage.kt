package se.dormerex.mdshared.models

import se.dormerex.mdshared.generateUUID
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.loadValue
import se.dormerex.mdshared.sqldelight.SQLMDFormPackage

/**
 * One form inside one package. Its values are stored with this formpackage_id in their
 * package_id column.
 */
class MDFormPackage {
    /**
     * Each new instance gets a fresh id; generateFromDB replaces it with the stored one.
     */
    var formpackage_id: String? = generateUUID()
    var package_id: String? = null
    var form: MDForm? = null
    var extraform: Boolean? = null
    var connect_to_formpackage: String? = null

    private var packagevalues: List<MDPackageValue>? = null

    fun generateFromDB(db_fp: SQLMDFormPackage) {
        this.formpackage_id = db_fp.formpackage_id
        this.package_id = db_fp.package_id
        if (db_fp.extraform != null) this.extraform = db_fp.extraform == 1L
        this.connect_to_formpackage = db_fp.connect_to_formpackage
        // The form is looked up for the current user; a missing row leaves form null.
        val db_form = getdb().sQLMDFormQueries.selectById(db_fp.form_id, loadValue("currentuser_uid")!!.toLong()).executeAsOneOrNull()
        if (db_form != null) {
            val form = MDForm()
            form.generateFromDB(db_form, true)
            this.form = form
        }
    }

    fun save() {
        val extra = if (extraform != null) { if (extraform!!) 1L else 0L } else null
        // Upsert keyed by formpackage_id.
        if (getdb().sQLMDFormPackageQueries.selectByUUID(formpackage_id).executeAsOneOrNull() == null) {
            getdb().sQLMDFormPackageQueries.insert(getTimestampNow(), package_id, formpackage_id, form?.formId, extra, connect_to_formpackage)
        } else {
            getdb().sQLMDFormPackageQueries.updateFormPackage(getTimestampNow(), package_id, form?.formId, extra, connect_to_formpackage, formpackage_id)
        }
    }

    /**
     * Read from the database on first call and kept until clear_cache.
     */
    fun get_packagevalues(): List<MDPackageValue> {
        packagevalues?.let { return it }
        val values = getdb().sQLMDFormPackageQueries.selectValues(formpackage_id).executeAsList().map {
            val pv = MDPackageValue()
            pv.pv_generateFromDB(it)
            pv
        }
        packagevalues = values
        return values
    }

    fun clear_cache() {
        packagevalues = null
    }

    fun loadData() {
        clear_cache()
        get_packagevalues()
    }

    /**
     * True when every element that takes input and is not optional (elementOptionalValue false)
     * holds a value. Header, text, subform, display image, property display and form value
     * elements take no input.
     */
    fun isComplete(): Boolean {
        val noInput = listOf(MDFormElement.FormElementType.HEADERTEXT, MDFormElement.FormElementType.SMALLTEXT,
            MDFormElement.FormElementType.SUBFORM, MDFormElement.FormElementType.DISPLAYIMAGE,
            MDFormElement.FormElementType.SHOWVALUESFORPROPERTY, MDFormElement.FormElementType.FORMVALUE)
        for (element in form?.formElements ?: emptyList()) {
            if (element.elementOptionalValue != false || element.getFormElementType() in noInput) continue
            if (get_packagevalues().none { it.element_id == element.elementid && it.hasValue() }) return false
        }
        return true
    }
}
