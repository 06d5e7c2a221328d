/*
 * Declares the user-table operations by uid, plus a lookup of a user's usergroups. Lookups return
 * SQLDelight Query objects, and each has a mapper overload that takes the columns in insert order.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDUserQueries : Transacter {
    fun DeleteUser(uid: Long?)

    fun insert(
        lastupdate: Long?,
        uid: Long?,
        email: String?,
        name: String?,
        useraccess: Long?,
        stateboxdefaulton: Long?,
        submitcustomer: Long?
    )

    fun selectById(uid: Long?): Query<SQLMDUser>

    fun <T : Any> selectById(uid: Long?, mapper: (
        lastupdate: Long?,
        uid: Long?,
        email: String?,
        name: String?,
        useraccess: Long?,
        stateboxdefaulton: Long?,
        submitcustomer: Long?
    ) -> T): Query<T>

    /**
     * Returns SQLMDuserUsergroup rows, the same type the usergroup queries produce, selected by
     * user_uid.
     */
    fun selectUsergroupsByUid(user_uid: Long?): Query<SQLMDuserUsergroup>

    fun <T : Any> selectUsergroupsByUid(
        user_uid: Long?,
        mapper: (
            lastupdate: Long?,
            user_uid: Long?,
            groupid: Long?,
            groupname: String?,
            parentgroup: Long?
        ) -> T
    ): Query<T>

    /**
     * uid is second in insert but last here, after six columns that include three Long? fields.
     */
    fun updateUser(
        lastupdate: Long?,
        email: String?,
        name: String?,
        useraccess: Long?,
        stateboxdefaulton: Long?,
        submitcustomer: Long?,
        uid: Long?
    )
}
