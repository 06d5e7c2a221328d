/*
 * A user's membership in a group, serializable with kotlinx.serialization. It is copied from a
 * stored row and written back by insert or update.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.sqldelight.SQLMDuserUsergroup

@Serializable
class MDUserUsergroup {
    var user_uid: Long? = null
    var groupid: Long? = null
    var groupname: String? = null
    var parentgroup: Long? = null

    fun generateFromDB(db_ug: SQLMDuserUsergroup) {
        this.user_uid = db_ug.user_uid
        this.groupid = db_ug.groupid
        this.groupname = db_ug.groupname
        this.parentgroup = db_ug.parentgroup
    }

    /**
     * Rows are matched by groupid alone, and owner.uid is written as the user rather than
     * user_uid. So saving an existing group reassigns it to the owner.
     */
    fun save (owner: MDUser) {
        if(getdb().sQLMDUserUsergroupQueries.selectById(this.groupid).executeAsOneOrNull() == null) {
            getdb().sQLMDUserUsergroupQueries.insert(getTimestampNow(), owner.uid, this.groupid, this.groupname, this.parentgroup)
        } else {
            getdb().sQLMDUserUsergroupQueries.updateUsergroup(getTimestampNow(), owner.uid, this.groupname, this.parentgroup, this.groupid)
        }
    }

}
