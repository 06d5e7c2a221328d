/*
 * Maps one form element between this serializable model and its SQLDelight row.
 * elem_generateFromDB copies a row's columns, turns 1/0 flag columns into Booleans and loads the
 * referenced MDList by id. save writes the fields back, inserting or updating depending on whether
 * a row with this elementid already exists, and then saves the attached list. Properties are held
 * in two forms: the raw string read from the database and an optional map, which save prefers when
 * it is set.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.sqldelight.SQLMDFormElement

@Serializable
class MDFormElement {

    /**
     * Each constant carries the Long code stored in the elementType column; getFormElementType
     * maps a stored code back, so 7 gives DATE.
     */
    enum class FormElementType(val elemtype: Long) {
        HEADERTEXT(0),
        SMALLTEXT(1),
        TEXTFIELDTEXT(2),
        TEXTFIELDNUMBER(3),
        TEXTFIELDCURRENCY(4),
        TEXTAREA(5),
        LIST(6),
        DATE(7),
        IMAGE(8),
        CHECKBOX(9),
        SUBFORM(10),
        DISPLAYIMAGE(11),
        SIGNATURE(12),
        STATEBOX(13),
        ASSAPRODUCT(14),
        USERGROUP(15),
        SHOWVALUESFORPROPERTY(16),
        FORMVALUE(17),
        TIME(18),
        GPS(19)
    }

    /**
     * Fields this method does not touch, such as the elementProperties map, keep their earlier
     * values, and save still prefers that map.
     */
    fun elem_generateFromDB(db_f: SQLMDFormElement){
        sorting = db_f.sorting
        form_id = db_f.form_id
        elementid = db_f.elementid
        elementName = db_f.elementName
        elementType = db_f.elementType
        elementUnit = db_f.elementUnit
        maxchars = db_f.maxchars

        // A null or 0 id means no list. If no list row matches the id, elementList keeps whatever
        // value it already had.
        if(db_f.elementList_id != null && db_f.elementList_id != 0L) {
            val list = getdb().sQLMDListQueries.selectById(db_f.elementList_id).executeAsOneOrNull()
            if (list != null) {
                elementList = MDList()
                elementList?.generateFromDB(list)
            }
        }

        elementSubform = null

        elementDisplayimage  = db_f.elementDisplayimage
        elementTagname = db_f.elementTagname
        element_show = db_f.element_show

        // Any stored value other than 1 becomes false, so 0 or 2 gives false. A null column leaves
        // the field unchanged.
        if(db_f.elementOptionalValue != null){
            elementOptionalValue = db_f.elementOptionalValue == 1L
        }

        if(db_f.elementEditableValue != null){
            elementEditableValue = db_f.elementEditableValue == 1L
        }

        // A null column keeps the current string rather than clearing it.
        if(db_f.elementProperties != null){
            elementProperties_string = db_f.elementProperties
        }

    }

    // Parses "key;value" lines from elementProperties_string
    fun getProperties(): Map<String, String>? {

        // A null or empty string returns null, not an empty map. Blank lines are skipped and a
        // repeated key keeps its last value, so "a;1\n\na;3" gives {a=3}.
        if(elementProperties_string != null && elementProperties_string != ""){
            val lineList: List<String> = elementProperties_string!!.split("\n")

            val returnmap = mutableMapOf<String, String>()

            for (s in lineList){
                if (s == ""){
                    continue
                }
                val parts = s.split(";")
                val key = parts[0]
                val value = parts[1]

                returnmap[key] = value
            }
            return returnmap
        }else{
            return null
        }
    }

    fun getList(): MDList?{
        return elementList
    }

    /**
     * A null elementType or a code with no matching constant returns null.
     */
    fun getFormElementType(): FormElementType?{
        for (e in FormElementType.values()){
            if(elementType != null && elementType == e.elemtype){
                return e
            }
        }
        return null
    }

    /**
     * The form_id parameter is written instead of the form_id field. The selectById lookup by
     * elementid decides between insert and update.
     */
    fun save(form_id: Long?) {

        val dbElement = getdb().sQLMDFormElementQueries.selectById(elementid).executeAsOneOrNull()

        // This is the inverse of loading: true becomes 1L, false becomes 0L and null stays null.
        var elementOptional = if (elementOptionalValue != null) {
            if (elementOptionalValue == true) 1L else 0L
        } else null

        var elementEditable = if (elementEditableValue != null) {
            if (elementEditableValue == true) 1L else 0L
        } else null

        // Writes each entry as "key;value\n", the same format getProperties parses, e.g. {a=1,
        // b=2} becomes "a;1\nb;2\n". A null map, as after loading, keeps elementProperties_string.
        var propertiesString = if (elementProperties != null) {
            var returnval = ""
            for (entry in elementProperties!!) {
                returnval += entry.key + ";" + entry.value + "\n"
            }
            returnval
        } else elementProperties_string

        // Only the list's listId is stored in the element row.
        val elementList_id = if (elementList != null) {
            elementList!!.listId
        } else null


        if (dbElement == null) {
            getdb().sQLMDFormElementQueries.insert(
                timestamp = getTimestampNow(),
                sorting = sorting,
                form_id = form_id,
                elementid = elementid,
                elementName = elementName,
                elementType = elementType,
                elementUnit = elementUnit,
                maxchars = maxchars,
                elementList_id = elementList_id,
                elementSubform_id = null,
                elementDisplayimage = elementDisplayimage,
                elementTagname = elementTagname,
                element_show = element_show,
                elementOptionalValue = elementOptional,
                elementEditableValue = elementEditable,
                elementProperties = propertiesString
            )
        } else {
            getdb().sQLMDFormElementQueries.updateFormelement(
                timestamp = getTimestampNow(),
                sorting = sorting,
                form_id = form_id,
                elementName = elementName,
                elementType = elementType,
                elementUnit = elementUnit,
                maxchars = maxchars,
                elementList_id = elementList_id,
                elementSubform_id = null,
                elementDisplayimage = elementDisplayimage,
                elementTagname = elementTagname,
                element_show = element_show,
                elementOptionalValue = elementOptional,
                elementEditableValue = elementEditable,
                elementProperties = propertiesString,
                elementid = elementid,
            )
        }

        // The list is saved after the element row is written, so its own contents are persisted by
        // MDList.save.
        elementList?.save()

    }

    var sorting: Long? = null

    var form_id: Long? = null
    var elementid: Long? = null

    var elementName: String? = null

    var elementType: Long? = null
    var elementUnit: String? = null

    var elementList: MDList? = null
    var elementSubform: MDForm? = null

    var elementDisplayimage: String? = null
    var elementTagname: String? = null

    var element_show: Long? = null

    /**
     * Both flags are read from 1/0 columns and written back in the same form by save.
     */
    var elementOptionalValue: Boolean? = null
    var elementEditableValue: Boolean? = null

    var maxchars: Long? = null //Null == inget värde

    var elementProperties_string: String? = null //Map<String, String>
    var elementProperties: Map<String, String>? = null //Sparas ner till databasen som string

}
