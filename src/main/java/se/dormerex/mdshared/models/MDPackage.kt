/*
 * Mirrors one stored package row as a mutable object and reads its form packages and their values
 * from the local database. generateFromDB copies a row into the fields, and save writes them back,
 * inserting or updating by package_uuid. Tag lookups, the project title and the submit check each
 * reload all form packages through get_formpackages, so they reflect what is stored at call time
 * rather than anything cached here.
 */
package se.dormerex.mdshared.models

import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.generateUUID
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.loadValue
import se.dormerex.mdshared.sqldelight.SQLMDPackage

class MDPackage {
    var packageCount : Long? = null
    var project : MDProject? = null
    var project_id : Long? = null
    var sendtoemail : String? = null
    var submitdate : Long? = null
    var submitted : Boolean? = null
    var user_id : Long? = null
    var usergroup : Long? = null
    /**
     * Each new instance gets a fresh UUID; save uses it as the row key, and generateFromDB
     * replaces it with the stored one.
     */
    var package_uuid : String = generateUUID()

    fun generateFromDB(db_p: SQLMDPackage) {
        this.user_id = db_p.uid
        this.package_uuid = db_p.package_uuid!!
        this.packageCount = db_p.packageCount
        this.project_id = db_p.project_id
        // A null submitted column leaves the field as it was, and any stored value other than 1
        // reads as false.
        if(db_p.submitted != null) {
            if (db_p.submitted == 1L)
                this.submitted = true
            else
                this.submitted = false
        }
        this.submitdate = db_p.submitdate
        this.sendtoemail = db_p.sendtoemail
        this.usergroup = db_p.usergroup
    }

    fun save() {
        // Requires a stored currentuser_uid that parses as a Long; it is written on insert and
        // also passed to the update.
        val uid = loadValue("currentuser_uid")!!.toLong()
        val sqlmdp = getdb().sQLMDPackageQueries.selectByUUID(package_uuid).executeAsOneOrNull()
        // Null and false both persist as 0, and true persists as 1.
        var sub : Long = 0
        if(submitted != null && submitted == true)
            sub = 1

        if(sqlmdp == null)
            getdb().sQLMDPackageQueries.insert(getTimestampNow(),uid,package_uuid,packageCount,project_id,sub,submitdate,sendtoemail,usergroup)
        else {
            getdb().sQLMDPackageQueries.updatePackage(getTimestampNow(),packageCount,project_id,sub,submitdate,sendtoemail,usergroup,package_uuid,uid)
        }

    }

    fun get_formpackages(): MutableList<MDFormPackage> {
        val res = getdb().sQLMDPackageQueries.selectFormPackages(package_uuid).executeAsList()
        val formPacks = mutableListOf<MDFormPackage>()
        for(p in res) {
            val mdp = MDFormPackage()
            mdp.generateFromDB(p)
            formPacks.add(mdp)
        }

        return formPacks
    }

    fun getValueFromTag(tag:String):List<String> {

        if(tag.isBlank())
            return emptyList()

        val mutableList: MutableList<String> = mutableListOf()
        val forms = get_formpackages()
        val values = ArrayList<MDPackageValue>()
        for(f in forms)
            values.addAll(f.get_packagevalues())

        // Values whose element is null never match, and null string values are then dropped, so
        // three matches with one null string yield two strings.
        val filter = values.filter { it.element?.elementTagname == tag }
        val returnValues = filter.mapNotNull { it.stringvalue }
        mutableList.addAll(returnValues)

        //Special cases
        when(tag) {
            "name" -> if(mutableList.count() == 0) {
                val md = MDAPI()
                val mauser = md.getCurrentUser()
                if(mauser != null) {
                    if(mauser.name != null) {
                        mutableList.add(mauser.name!!)
                    }
                }
            }
        }

        return mutableList
    }

    fun getProjectTitle():String {
        // First value tagged "projectname" across all form packages
        val values = ArrayList<MDPackageValue>()
        for(mdfp in get_formpackages())
            values.addAll(mdfp.get_packagevalues().toList())
        val v = values.firstOrNull { it.element?.elementTagname == "projectname" }
        return v?.stringvalue ?: ""
    }

    /**
     * With no form packages this returns true, and a single incomplete form makes it false.
     */
    fun isSubmitable() :Boolean {
        for(fp in get_formpackages()) {
            if(fp.isComplete() == false)
                return false
        }
        return true
    }
}
