/*
 * Reads and writes rows of the SQLMDPackage table, and reads rows of SQLMDFormPackage, through a
 * SqlDriver. Each select returns a sqldelight Query whose cursor columns are read by position and
 * passed to a caller's mapper, or turned into SQLMDPackage or SQLMDFormPackage. Each Query
 * subclass registers in one of the listener lists declared at the top. insert, updatePackage and
 * DeletePackage pass the four package lists to notifyQueries so that those queries' listeners are
 * notified. In every WHERE clause, a null argument switches "=" to "IS" so that a null argument
 * matches NULL columns.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import se.dormerex.mdshared.sqldelight.SQLMDFormPackage
import se.dormerex.mdshared.sqldelight.SQLMDPackage
import se.dormerex.mdshared.sqldelight.SQLMDPackageQueries

internal class SQLMDPackageQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLMDPackageQueries {
  /**
   * Holds the queries created by SelectAllQuery. The three write methods include this list in
   * their notifyQueries calls.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByUserId: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByUserIdUsergroup: MutableList<Query<*>> = copyOnWriteList()

  /**
   * No notifyQueries call in this class includes this list, so inserts, updates and deletes here
   * do not notify queries built by selectFormPackages.
   */
  internal val selectFormPackages: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByUUID: MutableList<Query<*>> = copyOnWriteList()

  /**
   * The mapper runs on the cursor's columns 0 through 8, read by index from "SELECT *". It
   * therefore depends on SQLMDPackage's column order being lastupdate, uid, package_uuid,
   * packageCount, project_id, submitted, submitdate, sendtoemail, usergroup.
   */
  override fun <T : Any> selectAll(
    uid: Long?,
    usergroup: Long?,
    mapper: (
      lastupdate: Long?,
      uid: Long?,
      package_uuid: String?,
      packageCount: Long?,
      project_id: Long?,
      submitted: Long?,
      submitdate: Long?,
      sendtoemail: String?,
      usergroup: Long?
    ) -> T
  ): Query<T> = SelectAllQuery(uid, usergroup) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8)
    )
  }

  /**
   * Lambda parameters such as uid_ and usergroup_ carry a trailing underscore so they do not
   * shadow this method's own uid and usergroup arguments.
   */
  override fun selectAll(uid: Long?, usergroup: Long?): Query<SQLMDPackage> = selectAll(uid,
      usergroup) { lastupdate, uid_, package_uuid, packageCount, project_id, submitted, submitdate,
      sendtoemail, usergroup_ ->
    SQLMDPackage(
      lastupdate,
      uid_,
      package_uuid,
      packageCount,
      project_id,
      submitted,
      submitdate,
      sendtoemail,
      usergroup_
    )
  }

  /**
   * Uses the same nine-column positional read as selectAll, but filters on uid alone.
   */
  override fun <T : Any> selectByUserId(uid: Long?,
      mapper: (
    lastupdate: Long?,
    uid: Long?,
    package_uuid: String?,
    packageCount: Long?,
    project_id: Long?,
    submitted: Long?,
    submitdate: Long?,
    sendtoemail: String?,
    usergroup: Long?
  ) -> T): Query<T> = SelectByUserIdQuery(uid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8)
    )
  }

  override fun selectByUserId(uid: Long?): Query<SQLMDPackage> = selectByUserId(uid) { lastupdate,
      uid_, package_uuid, packageCount, project_id, submitted, submitdate, sendtoemail, usergroup ->
    SQLMDPackage(
      lastupdate,
      uid_,
      package_uuid,
      packageCount,
      project_id,
      submitted,
      submitdate,
      sendtoemail,
      usergroup
    )
  }

  /**
   * Unlike selectAll, the usergroup match is strict here, so rows whose usergroup is NULL are left
   * out when a non-null group is given.
   */
  override fun <T : Any> selectByUserIdUsergroup(
    uid: Long?,
    usergroup: Long?,
    mapper: (
      lastupdate: Long?,
      uid: Long?,
      package_uuid: String?,
      packageCount: Long?,
      project_id: Long?,
      submitted: Long?,
      submitdate: Long?,
      sendtoemail: String?,
      usergroup: Long?
    ) -> T
  ): Query<T> = SelectByUserIdUsergroupQuery(uid, usergroup) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8)
    )
  }

  override fun selectByUserIdUsergroup(uid: Long?, usergroup: Long?): Query<SQLMDPackage> =
      selectByUserIdUsergroup(uid, usergroup) { lastupdate, uid_, package_uuid, packageCount,
      project_id, submitted, submitdate, sendtoemail, usergroup_ ->
    SQLMDPackage(
      lastupdate,
      uid_,
      package_uuid,
      packageCount,
      project_id,
      submitted,
      submitdate,
      sendtoemail,
      usergroup_
    )
  }

  /**
   * Reads the six SQLMDFormPackage columns by index 0 through 5, in table order.
   */
  override fun <T : Any> selectFormPackages(package_id: String?,
      mapper: (
    lastupdate: Long?,
    package_id: String?,
    formpackage_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?
  ) -> T): Query<T> = SelectFormPackagesQuery(package_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5)
    )
  }

  override fun selectFormPackages(package_id: String?): Query<SQLMDFormPackage> = selectFormPackages(package_id)
      { lastupdate, package_id_, formpackage_id, form_id, extraform, connect_to_formpackage ->
    SQLMDFormPackage(
      lastupdate,
      package_id_,
      formpackage_id,
      form_id,
      extraform,
      connect_to_formpackage
    )
  }

  /**
   * Selects by package_uuid, the same key that updatePackage and DeletePackage match on together
   * with uid.
   */
  override fun <T : Any> selectByUUID(package_uuid: String?,
      mapper: (
    lastupdate: Long?,
    uid: Long?,
    package_uuid: String?,
    packageCount: Long?,
    project_id: Long?,
    submitted: Long?,
    submitdate: Long?,
    sendtoemail: String?,
    usergroup: Long?
  ) -> T): Query<T> = SelectByUUIDQuery(package_uuid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8)
    )
  }

  override fun selectByUUID(package_uuid: String?): Query<SQLMDPackage> = selectByUUID(package_uuid)
      { lastupdate, uid, package_uuid_, packageCount, project_id, submitted, submitdate,
      sendtoemail, usergroup ->
    SQLMDPackage(
      lastupdate,
      uid,
      package_uuid_,
      packageCount,
      project_id,
      submitted,
      submitdate,
      sendtoemail,
      usergroup
    )
  }

  /**
   * The arguments are bound in the same order as the column list, at positions 1 through 9.
   */
  override fun insert(
    lastupdate: Long?,
    uid: Long?,
    package_uuid: String?,
    packageCount: Long?,
    project_id: Long?,
    submitted: Long?,
    submitdate: Long?,
    sendtoemail: String?,
    usergroup: Long?
  ) {
    // The identifier passed here is the same one given to notifyQueries below.
    driver.execute(1360536218, """
    |INSERT INTO SQLMDPackage(lastupdate,
    |                        uid,
    |                        package_uuid,
    |                        packageCount,
    |                        project_id,
    |                        submitted,
    |                        submitdate,
    |                        sendtoemail,
    |                        usergroup)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 9) {
          bindLong(1, lastupdate)
          bindLong(2, uid)
          bindString(3, package_uuid)
          bindLong(4, packageCount)
          bindLong(5, project_id)
          bindLong(6, submitted)
          bindLong(7, submitdate)
          bindString(8, sendtoemail)
          bindLong(9, usergroup)
        }
    // The four lists are taken from database.sQLMDPackageQueries, not from this instance, and
    // joined with "+" into one collection for notification.
    notifyQueries(1360536218) { database.sQLMDPackageQueries.selectAll +
        database.sQLMDPackageQueries.selectByUserIdUsergroup +
        database.sQLMDPackageQueries.selectByUUID +
        database.sQLMDPackageQueries.selectByUserId }
  }

  /**
   * The SET values come first in the parameter list and the WHERE keys (package_uuid, uid) come
   * last, matching bind positions 1–7 and then 8–9.
   */
  override fun updatePackage(
    lastupdate: Long?,
    packageCount: Long?,
    project_id: Long?,
    submitted: Long?,
    submitdate: Long?,
    sendtoemail: String?,
    usergroup: Long?,
    package_uuid: String?,
    uid: Long?
  ) {
    // For example, package_uuid = null and uid = 5 produce "WHERE package_uuid IS ? AND uid = ?",
    // so a NULL uuid is bound and matched. With "=" in place of "IS", a NULL comparison never
    // holds and no row would change.
    driver.execute(null, """
    |UPDATE SQLMDPackage SET lastupdate = ?,
    |                       packageCount = ?,
    |                       project_id = ?,
    |                       submitted = ?,
    |                       submitdate = ?,
    |                       sendtoemail = ?,
    |                       usergroup = ? WHERE package_uuid ${ if (package_uuid == null) "IS" else "=" } ? AND uid ${ if (uid != null) "=" else "IS" } ?
    """.trimMargin(), 9) {
          bindLong(1, lastupdate)
          bindLong(2, packageCount)
          bindLong(3, project_id)
          bindLong(4, submitted)
          bindLong(5, submitdate)
          bindString(6, sendtoemail)
          bindLong(7, usergroup)
          bindString(8, package_uuid)
          bindLong(9, uid)
        }
    notifyQueries(566427708) { database.sQLMDPackageQueries.selectAll +
        database.sQLMDPackageQueries.selectByUserIdUsergroup +
        database.sQLMDPackageQueries.selectByUUID +
        database.sQLMDPackageQueries.selectByUserId }
  }

  /**
   * Deletes only rows matching both keys. The same null-to-"IS" switch as updatePackage applies to
   * each key independently.
   */
  override fun DeletePackage(package_uuid: String?, uid: Long?) {
    driver.execute(null, """DELETE FROM SQLMDPackage WHERE package_uuid ${ if (package_uuid == null) "IS" else "=" } ? AND uid ${ if (uid != null) "=" else "IS" } ?""",
        2) {
          bindString(1, package_uuid)
          bindLong(2, uid)
        }
    // Notifies the same four package lists as insert and updatePackage.
    notifyQueries(-1638399750) { database.sQLMDPackageQueries.selectAll +
        database.sQLMDPackageQueries.selectByUserIdUsergroup +
        database.sQLMDPackageQueries.selectByUUID +
        database.sQLMDPackageQueries.selectByUserId }
  }

  /**
   * The constructor arguments are kept as public properties so the query's SQL can be rebuilt from
   * them on each execute.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val uid: Long?,
    public val usergroup: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectAll, mapper) {
    /**
     * The SQL string is rebuilt on every execute from the current uid and usergroup. For uid = 3
     * and usergroup = 7 it becomes "uid = ? AND (usergroup IS NULL OR usergroup = ?)", returning
     * user 3's rows in group 7 plus those with no group. With usergroup = null, both halves test
     * IS NULL, so only ungrouped rows return.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDPackage WHERE uid ${ if (uid == null) "IS" else "=" } ? AND (usergroup IS NULL OR usergroup ${ if (usergroup != null) "=" else "IS" } ?)
    """.trimMargin(), 2) {
          bindLong(1, uid)
          bindLong(2, usergroup)
        }

    /**
     * This label names the query and its source file. It is not used to build SQL.
     */
    override fun toString(): String = "SQLMDPackage.sq:selectAll"
  }

  private inner class SelectByUserIdQuery<out T : Any>(
    public val uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByUserId, mapper) {
    /**
     * A null uid produces "uid IS ?", which returns rows whose uid is NULL rather than no rows.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDPackage WHERE uid ${ if (uid == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, uid)
        }

    override fun toString(): String = "SQLMDPackage.sq:selectByUserId"
  }

  private inner class SelectByUserIdUsergroupQuery<out T : Any>(
    public val uid: Long?,
    public val usergroup: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByUserIdUsergroup, mapper) {
    /**
     * Both conditions are required. For uid = 3 and usergroup = null the clause is "uid = ? AND
     * usergroup IS ?", matching only user 3's ungrouped rows.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDPackage WHERE uid ${ if (uid == null) "IS" else "=" } ? AND usergroup ${ if (usergroup != null) "=" else "IS" } ?
    """.trimMargin(), 2) {
          bindLong(1, uid)
          bindLong(2, usergroup)
        }

    override fun toString(): String = "SQLMDPackage.sq:selectByUserIdUsergroup"
  }

  private inner class SelectFormPackagesQuery<out T : Any>(
    public val package_id: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectFormPackages, mapper) {
    /**
     * The query reads SQLMDFormPackage, a different table from the other queries. It is keyed by a
     * string package_id bound with bindString.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDFormPackage WHERE package_id ${ if (package_id == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindString(1, package_id)
        }

    override fun toString(): String = "SQLMDPackage.sq:selectFormPackages"
  }

  private inner class SelectByUUIDQuery<out T : Any>(
    public val package_uuid: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByUUID, mapper) {
    /**
     * Returns every row whose package_uuid equals the argument. A null argument matches rows with
     * a NULL package_uuid.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDPackage WHERE package_uuid ${ if (package_uuid == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindString(1, package_uuid)
        }

    override fun toString(): String = "SQLMDPackage.sq:selectByUUID"
  }
}
