/*
 * Holds one SQLMDuserUsergroup row; each field is nullable since none of that table's columns is
 * declared NOT NULL.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDuserUsergroup (
        val lastupdate: Long?,
        val user_uid: Long?,
        val groupid: Long?,
        val groupname: String?,
        val parentgroup: Long?
        ){
    /**
     * Lists every property on its own line.
     */
    override fun toString(): String {
        return """
          |SQLMDuserUsergroup [
          |  lastupdate: $lastupdate
          |  user_uid: $user_uid
          |  groupid: $groupid
          |  groupname: $groupname
          |  parentgroup: $parentgroup
          |]
          """.trimMargin()
    }
}
