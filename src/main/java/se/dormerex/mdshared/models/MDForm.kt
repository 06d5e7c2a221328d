/*
 * MDForm mirrors one stored form for the current user and stores its general-form flag as a Long,
 * 1 or 0, in the database. generateFromDB fills the fields from a SQLMDForm row and always loads
 * the form's elements by formId. save inserts or updates the form row, then brings the stored
 * elements and usergroups in line with the in-memory lists. save and delete both read the current
 * user's uid from the stored value "currentuser_uid", and save also needs formId to be set.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.loadValue
import se.dormerex.mdshared.makeLog
import se.dormerex.mdshared.sqldelight.SQLMDForm

@Serializable
class MDForm {
    var formId: Long? = null
    var sorting: Long? = null
    var generalform: Boolean? = null
    var formtype: Long? = null
    var taskformId: Long? = null
    var taskform_property: Long? = null
    var formName: String? = null
    var formImage: String? = null
    var formElements: List<MDFormElement>? = null
    var formUsergroups: List<MDFormUsergroup>? = null


    fun generateFromDB(db_f: SQLMDForm,generate_elements: Boolean) {

        this.formId = db_f.formId
        // A null database flag leaves generalform as it was. A value of 1 gives true, and any
        // other value, such as 0 or 2, gives false.
        if(db_f.generalform != null) {
            if(db_f.generalform == 1L) {
                this.generalform = true
            }else{
                this.generalform = false
            }
        }
        this.sorting = db_f.sorting
        this.formtype = db_f.formtype
        this.taskformId = db_f.taskformId
        this.taskform_property = db_f.taskform_property
        this.formName = db_f.formName
        this.formImage = db_f.formImage

        //GENERATE ELEMENTS
        val elements = getdb().sQLMDFormElementQueries.selectByFormId(this.formId).executeAsList()
        // Elements are built in the order the query returns them, each one filled by its own
        // elem_generateFromDB.
        val tfe = mutableListOf<MDFormElement>()
        elements.forEach {
            val e = MDFormElement()
            e.elem_generateFromDB(it)
            tfe.add(e)
        }
        formElements = tfe
    }

    fun save(){
        // The !! throws if no uid is stored, and toLong throws if the stored value is not numeric.
        val useruid = loadValue("currentuser_uid")!!.toLong()

        //CHECK IF IT EXISTS
        val currentForm =
            getdb().sQLMDFormQueries.selectById(form_id = this.formId!!, uid_fk = useruid).executeAsOneOrNull()

        // This is the reverse of the mapping in generateFromDB: true becomes 1, false becomes 0,
        // and null stays null.
        var dbGeneralForm: Long? = null
        if (this.generalform != null) {
            if (this.generalform == true) {
                dbGeneralForm = 1
            } else {
                dbGeneralForm = 0
            }
        }

        // Existence is checked by both formId and user uid, so the same formId under another user
        // still leads to an insert.
        if (currentForm == null) {

            getdb().sQLMDFormQueries.insert(
                timestamp = getTimestampNow(),
                activeprofileid_fk = useruid,
                form_id = this.formId,
                sorting = this.sorting,
                generalform = dbGeneralForm,
                formtype = this.formtype,
                taskformId = this.taskformId,
                taskform_property = this.taskform_property,
                form_name = this.formName,
                form_image = this.formImage
            )
        } else {
            getdb().sQLMDFormQueries.updateForm(
                timestamp = getTimestampNow(),
                sorting = this.sorting,
                generalform = dbGeneralForm,
                formtype = this.formtype,
                taskformId = this.taskformId,
                taskform_property = this.taskform_property,
                form_name = this.formName,
                form_image = this.formImage,
                form_id = this.formId,
                uid_fk = useruid
            )
        }
        //ELEMENTS
        val deadelements = getdb().sQLMDFormElementQueries.selectByFormId(this.formId).executeAsList()
        // If formElements is null, the stored elements are not touched at all. An empty list
        // deletes every stored element of the form. For example, with stored ids 1, 2 and 3 and a
        // live list of 2 and 3, only element 1 is deleted.
        this.formElements?.let{
            for (dead in deadelements) {
                var alive = false
                for (live in it) {
                    if (live.elementid == dead.elementid) {
                        alive = true
                    }
                }
                if (!alive) {
                    getdb().sQLMDFormElementQueries.DeleteFormelement(dead.elementid)
                }
            }
            // Each live element is saved only after the deletions, whether it is new or already
            // stored.
            it.forEach {
                it.save(form_id = formId)
            }
        }

        //FORMUSERGROUPS
        val currentFormUsergroups = getdb().sQLMDFormUsergroupQueries.selectByFormId(formId).executeAsList()
        makeLog("FORMUSERGROUP CHECK")
        val formUsergroups = this.formUsergroups
        // This uses the same rule as the elements: a null list skips the step, and stored groups
        // whose group_id matches no usergroup_id are deleted before each listed group is saved.
        if(formUsergroups != null){
            makeLog("FORMUSERGROUP DATA")
            makeLog("FORMUSERGROUP COUNT "+formUsergroups.count())

            //Delete all removed
            currentFormUsergroups.forEach {
                var isalive= false
                formUsergroups.forEach { fug ->
                    if(fug.usergroup_id == it.group_id)
                        isalive = true
                }
                if(!isalive){
                    getdb().sQLMDFormUsergroupQueries.DeleteFormUsergroup(it.group_id, formId)

                }
            }

            formUsergroups.forEach { it.save(formId= formId)}
        }



    }

    fun delete(){
        val useruid = loadValue("currentuser_uid")!!.toLong()
        getdb().sQLMDFormQueries.DeleteForm(formId, useruid)
    }


}
