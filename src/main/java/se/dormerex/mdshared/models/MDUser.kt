/*
 * MDUser holds a user's session and profile, logs in through MDAPI, and copies the user and its
 * usergroups between memory and the local SQLDelight database. generateFromDB fills the fields
 * from a stored row and then loads that uid's usergroups. save writes the user row by uid and then
 * reconciles the stored usergroups with the in-memory list. Booleans are kept as Long 1/0 in the
 * database and converted in both directions.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.deleteValue
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.makeLog
import se.dormerex.mdshared.saveValue
import se.dormerex.mdshared.sqldelight.SQLMDUser

@Serializable
class MDUser {
    /**
     * login and logout work on the stored value "session", not on this field.
     */
    var session: String = ""

    // Database stuff
    var uid: Long? = null
    var email: String? = null
    var name: String? = null
    var useraccess: Long? = null
    var stateboxdefaulton: Boolean? = null
    var submitcustomer: Boolean? = null

    // Extra values generated when syncing Users from database
    var usergroups: List<MDUserUsergroup>? = null

    @Serializable
    data class LoginResult (
        val error: String? = null
    ) {
        var session: String? = null
    }

    fun login(
        l_email: String,
        l_password: String,
        completion: (Boolean) -> Unit
    ) {

        val postVariables: MutableMap<String, String> = mutableMapOf(
            "username" to l_email,
            "password" to l_password
        )
        val api = MDAPI();
        // Success means that no error came back; the session is stored for later calls.
        api.makeCall("/api/login", postVariables) { _, response ->
            val result = Json { ignoreUnknownKeys = true }.decodeFromString<LoginResult>(response)
            result.session?.let { saveValue("session", it) }
            completion(result.error == null)
        }
    }

    fun logout() {
        deleteValue("session")
    }

    fun generateFromDB(db_u: SQLMDUser) {
        this.uid                    = db_u.uid
        this.email                  = db_u.email
        this.name                   = db_u.name
        this.useraccess             = db_u.useraccess
        // A stored 1L gives true and any other number gives false, so 0L or 2L both become false;
        // a null column leaves the current value untouched.
        if (db_u.stateboxdefaulton != null) this.stateboxdefaulton = db_u.stateboxdefaulton == 1L
        if (db_u.submitcustomer != null) this.submitcustomer = db_u.submitcustomer == 1L

        val new_usergroups = mutableListOf<MDUserUsergroup>()
        // Uses the uid assigned above, so this query must come after the field copy.
        val db_ugs = getdb().sQLMDUserQueries.selectUsergroupsByUid(this.uid).executeAsList()
        for (db_ug in db_ugs) {
            val new_usergroup = MDUserUsergroup()
            new_usergroup.generateFromDB(db_ug)
            new_usergroups.add(new_usergroup)
        }
        // Replaces any earlier list entirely rather than merging into it.
        usergroups = new_usergroups

    }

    fun save() {
        makeLog("USERSAVE 1")
        // update local database
        val existingUser = getdb().sQLMDUserQueries.selectById(uid).executeAsOneOrNull()

        // Inverse of the mapping in generateFromDB: true→1L, false→0L, null stays null.
        val l_stateboxdefaulton = if (stateboxdefaulton != null) { if (stateboxdefaulton!!) 1L else 0L } else { null }
        val l_submitcustomer = if (submitcustomer != null) { if (submitcustomer!!) 1L else 0L} else { null }

        // An insert or update keyed on uid: when no row has this uid a new row is inserted,
        // otherwise that row is updated, each with the current timestamp.
        if (existingUser == null) {
            getdb().sQLMDUserQueries.insert(getTimestampNow(), uid, email, name, useraccess, l_stateboxdefaulton, l_submitcustomer)
        } else {
            getdb().sQLMDUserQueries.updateUser(getTimestampNow(), email, name, useraccess, l_stateboxdefaulton, l_submitcustomer, uid)
        }

        // When usergroups is null, no stored usergroup row is touched; an empty list instead
        // deletes every stored row, since none finds a match.
        usergroups?.let { usergroups ->
            // Loop through all Usergroups
            // Check if any existing item is missing from retrieved list (server-side that row has been deleted) and in that case delete it locally too
            getdb().sQLMDUserUsergroupQueries.selectAll().executeAsList().forEach { existingUserUsergroup ->
                var foundUsergroup = false
                // Rows are matched on groupid alone.
                usergroups.forEach { usergroup ->
                    if (existingUserUsergroup.groupid == usergroup.groupid) foundUsergroup = true
                }
                if (!foundUsergroup) getdb().sQLMDUserUsergroupQueries.DeleteUsergroup(existingUserUsergroup.groupid)
            }

            // Save all usergroups from server
            usergroups.forEach { usergroup -> usergroup.save(this)  }
        }

    }

}
