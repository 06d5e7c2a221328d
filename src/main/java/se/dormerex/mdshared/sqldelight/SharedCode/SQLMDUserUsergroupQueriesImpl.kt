/*
 * Gives typed read and write access to the SQLMDuserUsergroup table through a SqlDriver. Each of
 * the three select families returns a Query tied to its own copy-on-write listener list. Rows are
 * read by cursor position 0 to 4 and passed either to a caller's mapper or to the
 * SQLMDuserUsergroup constructor. Insert, update and delete run their SQL and then call
 * notifyQueries with this class's three listener lists plus the user queries'
 * selectUsergroupsByUid, so live queries re-run. A nullable key switches the SQL between IS and =,
 * because = NULL matches no row.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLMDUserUsergroupQueries
import se.dormerex.mdshared.sqldelight.SQLMDuserUsergroup

internal class SQLMDUserUsergroupQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLMDUserUsergroupQueries {
  /**
   * Listener list shared by every selectAll Query. Being copy-on-write, it can be iterated during
   * notification while queries register or unregister.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByParentId: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Cursor indexes 0 to 4 assume SELECT * returns lastupdate, user_uid, groupid, groupname and
   * parentgroup in that order, so a change to the table's column order silently shifts the mapped
   * values.
   */
  override fun <T : Any> selectAll(mapper: (
      lastupdate: Long?,
      user_uid: Long?,
      groupid: Long?,
      groupname: String?,
      parentgroup: Long?
  ) -> T): Query<T> = Query(-219688863, selectAll, driver, "SQLMDUserUsergroup.sq", "selectAll",
      """
      |SELECT *
      |FROM SQLMDuserUsergroup
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

  override fun selectAll(): Query<SQLMDuserUsergroup> = selectAll { lastupdate, user_uid, groupid, groupname, parentgroup ->
    SQLMDuserUsergroup(
      lastupdate,
      user_uid,
      groupid,
      groupname,
      parentgroup
    )
  }

  /**
   * The SQL is rebuilt on every execute of SelectByIdQuery, so the IS or = choice follows the
   * groupid held by that query.
   */
  override fun <T : Any> selectById(groupid: Long?, mapper: (
      lastupdate: Long?,
      user_uid: Long?,
      groupid: Long?,
      groupname: String?,
      parentgroup: Long?
  ) -> T): Query<T> = SelectByIdQuery(groupid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

  override fun selectById(groupid: Long?): Query<SQLMDuserUsergroup> = selectById(groupid) { lastupdate, user_uid, groupid, groupname, parentgroup ->
    SQLMDuserUsergroup(
      lastupdate,
      user_uid,
      groupid,
      groupname,
      parentgroup
    )
  }

  override fun <T : Any> selectByParentId(parentgroup: Long?, mapper: (
      lastupdate: Long?,
      user_uid: Long?,
      groupid: Long?,
      groupname: String?,
      parentgroup: Long?
  ) -> T): Query<T> = SelectByParentIdQuery(parentgroup) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

  /**
   * The last lambda parameter is named parentgroup_ so it does not shadow the method's parentgroup
   * argument.
   */
  override fun selectByParentId(parentgroup: Long?): Query<SQLMDuserUsergroup> = selectByParentId(parentgroup) { lastupdate, user_uid, groupid, groupname, parentgroup_ ->
    SQLMDuserUsergroup(
      lastupdate,
      user_uid,
      groupid,
      groupname,
      parentgroup_
    )
  }

  override fun insert(
    lastupdate: Long?,
    user_uid: Long?,
    groupid: Long?,
    groupname: String?,
    parentgroup: Long?
  ) {
    // The non-null identifier lets the driver reuse one prepared statement, which works because
    // this SQL text never varies.
    driver.execute(-2043139363, """
        |INSERT INTO SQLMDuserUsergroup(lastupdate,
        |                        user_uid,
        |                        groupid,
        |                        groupname,
        |                        parentgroup)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindLong(1, lastupdate)
          bindLong(2, user_uid)
          bindLong(3, groupid)
          bindString(4, groupname)
          bindLong(5, parentgroup)
        }
    // The four lists are joined with + into one list of listeners. Its identifier matches the one
    // passed to execute.
    notifyQueries(-2043139363, { database.sQLMDUserUsergroupQueries.selectByParentId + database.sQLMDUserQueries.selectUsergroupsByUid + database.sQLMDUserUsergroupQueries.selectAll + database.sQLMDUserUsergroupQueries.selectById })
  }

  override fun updateUsergroup(
    lastupdate: Long?,
    user_uid: Long?,
    groupname: String?,
    parentgroup: Long?,
    groupid: Long?
  ) {
    // The identifier is null because the SQL text has two forms. For example, groupid null gives
    // "WHERE groupid IS ?" bound to NULL, while groupid 7 gives "WHERE groupid = ?" bound to 7.
    driver.execute(null, """
    |UPDATE SQLMDuserUsergroup SET lastupdate = ?,
    |                       user_uid = ?,
    |                       groupname = ?,
    |                       parentgroup = ? WHERE groupid ${ if (groupid == null) "IS" else "=" } ?
    """.trimMargin(), 5) {
          bindLong(1, lastupdate)
          bindLong(2, user_uid)
          bindString(3, groupname)
          bindLong(4, parentgroup)
          // Index 5 is the WHERE parameter, which comes after the four SET values.
          bindLong(5, groupid)
        }
    notifyQueries(803793703, { database.sQLMDUserUsergroupQueries.selectByParentId + database.sQLMDUserQueries.selectUsergroupsByUid + database.sQLMDUserUsergroupQueries.selectAll + database.sQLMDUserUsergroupQueries.selectById })
  }

  override fun DeleteUsergroup(groupid: Long?) {
    // The same IS or = switch applies here, so DeleteUsergroup(null) removes every row whose
    // groupid is NULL.
    driver.execute(null, """DELETE FROM SQLMDuserUsergroup WHERE groupid ${ if (groupid == null) "IS" else "=" } ?""", 1) {
          bindLong(1, groupid)
        }
    notifyQueries(-616516507, { database.sQLMDUserUsergroupQueries.selectByParentId + database.sQLMDUserQueries.selectUsergroupsByUid + database.sQLMDUserUsergroupQueries.selectAll + database.sQLMDUserUsergroupQueries.selectById })
  }

  /**
   * Declared inner so it can reach driver and the outer selectById listener list, which it passes
   * to Query.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val groupid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDuserUsergroup WHERE groupid ${ if (groupid == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, groupid)
        }

    override fun toString(): String = "SQLMDUserUsergroup.sq:selectById"
  }

  private inner class SelectByParentIdQuery<out T : Any>(
    public val parentgroup: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByParentId, mapper) {
    /**
     * With parentgroup null, this selects the rows that have no parent group.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDuserUsergroup WHERE parentgroup ${ if (parentgroup == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, parentgroup)
        }

    override fun toString(): String = "SQLMDUserUsergroup.sq:selectByParentId"
  }
}
