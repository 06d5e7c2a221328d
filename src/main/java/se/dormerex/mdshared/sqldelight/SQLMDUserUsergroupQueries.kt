/*
 * Declares the usergroup-table operations: delete, lookup and update by groupid, plus lookups of
 * all rows and of rows by parentgroup. Both overloads of each lookup return SQLDelight Query
 * objects, and the mapper overload hands over the five columns in insert order.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDUserUsergroupQueries : Transacter {
    fun DeleteUsergroup(groupid: Long?)

    fun insert(
        lastupdate: Long?,
        user_uid: Long?,
        groupid: Long?,
        groupname: String?,
        parentgroup: Long?
    )

    fun selectAll(): Query<SQLMDuserUsergroup>

    fun <T : Any> selectAll(mapper: (
        lastupdate: Long?,
        user_uid: Long?,
        groupid: Long?,
        groupname: String?,
        parentgroup: Long?
    ) -> T): Query<T>

    fun selectById(groupid: Long?): Query<SQLMDuserUsergroup>

    fun <T : Any> selectById(
        groupid: Long?,
        mapper: (
            lastupdate: Long?,
            user_uid: Long?,
            groupid: Long?,
            groupname: String?,
            parentgroup: Long?
        ) -> T
    ): Query<T>

    /**
     * Takes a parentgroup value rather than a groupid, and returns the same row type as the other
     * lookups.
     */
    fun selectByParentId(parentgroup: Long?): Query<SQLMDuserUsergroup>

    fun <T : Any> selectByParentId(
        parentgroup: Long?,
        mapper: (
            lastupdate: Long?,
            user_uid: Long?,
            groupid: Long?,
            groupname: String?,
            parentgroup: Long?
        ) -> T
    ): Query<T>

    /**
     * groupid comes last here but third in insert. user_uid, parentgroup and groupid are all
     * Long?, so named arguments keep them from being swapped.
     */
    fun updateUsergroup(
        lastupdate: Long?,
        user_uid: Long?,
        groupname: String?,
        parentgroup: Long?,
        groupid: Long?
    )
}
