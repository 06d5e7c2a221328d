package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLMDUser
import se.dormerex.mdshared.sqldelight.SQLMDUserQueries
import se.dormerex.mdshared.sqldelight.SQLMDuserUsergroup

internal class SQLMDUserQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLMDUserQueries {
  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Reads SQLMDuserUsergroup; SQLMDUserUsergroupQueriesImpl notifies it on its writes.
   */
  internal val selectUsergroupsByUid: MutableList<Query<*>> = copyOnWriteList()

  override fun <T : Any> selectById(uid: Long?, mapper: (
    lastupdate: Long?,
    uid: Long?,
    email: String?,
    name: String?,
    useraccess: Long?,
    stateboxdefaulton: Long?,
    submitcustomer: Long?
  ) -> T): Query<T> = SelectByIdQuery(uid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6)
    )
  }

  override fun selectById(uid: Long?): Query<SQLMDUser> = selectById(uid) { lastupdate, uid_, email, name, useraccess, stateboxdefaulton, submitcustomer ->
    SQLMDUser(
      lastupdate,
      uid_,
      email,
      name,
      useraccess,
      stateboxdefaulton,
      submitcustomer
    )
  }

  override fun <T : Any> selectUsergroupsByUid(user_uid: Long?, mapper: (
    lastupdate: Long?,
    user_uid: Long?,
    groupid: Long?,
    groupname: String?,
    parentgroup: Long?
  ) -> T): Query<T> = SelectUsergroupsByUidQuery(user_uid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

  override fun selectUsergroupsByUid(user_uid: Long?): Query<SQLMDuserUsergroup> = selectUsergroupsByUid(user_uid) { lastupdate, user_uid_, groupid, groupname, parentgroup ->
    SQLMDuserUsergroup(
      lastupdate,
      user_uid_,
      groupid,
      groupname,
      parentgroup
    )
  }

  override fun insert(
    lastupdate: Long?,
    uid: Long?,
    email: String?,
    name: String?,
    useraccess: Long?,
    stateboxdefaulton: Long?,
    submitcustomer: Long?
  ) {
    driver.execute(-1093340219, """
        |INSERT INTO SQLMDUser(lastupdate,
        |                        uid,
        |                        email,
        |                        name,
        |                        useraccess,
        |                        stateboxdefaulton,
        |                        submitcustomer)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindLong(1, lastupdate)
          bindLong(2, uid)
          bindString(3, email)
          bindString(4, name)
          bindLong(5, useraccess)
          bindLong(6, stateboxdefaulton)
          bindLong(7, submitcustomer)
        }
    notifyQueries(-1093340219, {database.sQLMDUserQueries.selectById})
  }

  override fun updateUser(
    lastupdate: Long?,
    email: String?,
    name: String?,
    useraccess: Long?,
    stateboxdefaulton: Long?,
    submitcustomer: Long?,
    uid: Long?
  ) {
    driver.execute(null, """
    |UPDATE SQLMDUser SET lastupdate = ?,
    |                       email = ?,
    |                       name = ?,
    |                       useraccess = ?,
    |                       stateboxdefaulton = ?,
    |                       submitcustomer = ? WHERE uid ${ if (uid == null) "IS" else "=" } ?
    """.trimMargin(), 7) {
          bindLong(1, lastupdate)
          bindString(2, email)
          bindString(3, name)
          bindLong(4, useraccess)
          bindLong(5, stateboxdefaulton)
          bindLong(6, submitcustomer)
          bindLong(7, uid)
        }
    notifyQueries(1532914005, {database.sQLMDUserQueries.selectById})
  }

  override fun DeleteUser(uid: Long?) {
    driver.execute(null, """DELETE FROM SQLMDUser WHERE uid ${ if (uid == null) "IS" else "=" } ?""", 1) {
          bindLong(1, uid)
        }
    notifyQueries(-1437214851, {database.sQLMDUserQueries.selectById})
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT lastupdate, uid, email, name, useraccess, stateboxdefaulton, submitcustomer
    |FROM SQLMDUser WHERE uid ${ if (uid == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, uid)
        }

    override fun toString(): String = "SQLMDUser.sq:selectById"
  }

  private inner class SelectUsergroupsByUidQuery<out T : Any>(
    public val user_uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectUsergroupsByUid, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT lastupdate, user_uid, groupid, groupname, parentgroup
    |FROM SQLMDuserUsergroup WHERE user_uid ${ if (user_uid == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, user_uid)
        }

    override fun toString(): String = "SQLMDUser.sq:selectUsergroupsByUid"
  }
}
