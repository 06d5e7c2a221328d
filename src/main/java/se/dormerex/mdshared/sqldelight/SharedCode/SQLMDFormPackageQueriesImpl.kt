/*
 * Runs the SQL for the SQLMDFormPackage table and reads rows of SQLMDPackageValue, turning each
 * cursor row into a value built by a caller-supplied mapper or into the SQLMDFormPackage and
 * SQLMDPackageValue row types. Each read method returns a Query that registers in one of three
 * listener lists. The insert, update and delete methods run their statement on the shared driver
 * and then notify the selectAll and selectByUUID lists and the package queries' selectFormPackages
 * list, so those live queries re-run. A null key is compared with IS and a non-null key with =, so
 * a null key matches rows whose column is NULL.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLMDFormPackage
import se.dormerex.mdshared.sqldelight.SQLMDFormPackageQueries
import se.dormerex.mdshared.sqldelight.SQLMDPackageValue

internal class SQLMDFormPackageQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), SQLMDFormPackageQueries {
  /**
   * Listeners of live selectAll queries. Copy-on-write lets queries be added or removed while a
   * notification walks the list; the next two lists serve selectByUUID and selectValues the same
   * way.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByUUID: MutableList<Query<*>> = copyOnWriteList()

  internal val selectValues: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position from SELECT *, so indices 0 to 5 must follow the table's column
   * order; reordering the table's columns would hand the mapper mismatched values.
   */
  public override fun <T : Any> selectAll(mapper: (
    lastupdate: Long?,
    package_id: String?,
    formpackage_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?,
  ) -> T): Query<T> = Query(-446469912, selectAll, driver, "SQLMDFormPackage.sq", "selectAll", "SELECT *\nFROM SQLMDFormPackage") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5)
    )
  }

  public override fun selectAll(): Query<SQLMDFormPackage> = selectAll { lastupdate, package_id,
      formpackage_id, form_id, extraform, connect_to_formpackage ->
    SQLMDFormPackage(
      lastupdate,
      package_id,
      formpackage_id,
      form_id,
      extraform,
      connect_to_formpackage
    )
  }

  /**
   * The filter and its SQL live in SelectByUUIDQuery, which rebuilds the statement on each
   * execute, so this mapper only turns one cursor row into T.
   */
  public override fun <T : Any> selectByUUID(formpackage_id: String?, mapper: (
    lastupdate: Long?,
    package_id: String?,
    formpackage_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?,
  ) -> T): Query<T> = SelectByUUIDQuery(formpackage_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5)
    )
  }

  public override fun selectByUUID(formpackage_id: String?): Query<SQLMDFormPackage> =
      selectByUUID(formpackage_id) { lastupdate, package_id, formpackage_id_, form_id, extraform,
      connect_to_formpackage ->
    SQLMDFormPackage(
      lastupdate,
      package_id,
      formpackage_id_,
      form_id,
      extraform,
      connect_to_formpackage
    )
  }

  /**
   * Reads eight SQLMDPackageValue columns by position; getDouble at index 6 relies on doublevalue
   * being the seventh column.
   */
  public override fun <T : Any> selectValues(package_id: String?, mapper: (
    lastupdate: Long?,
    value_uuid: String?,
    package_id: String?,
    form_id: Long?,
    element_id: Long?,
    stringvalue: String?,
    doublevalue: Double?,
    datevalue: Long?,
  ) -> T): Query<T> = SelectValuesQuery(package_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getDouble(6),
      cursor.getLong(7)
    )
  }

  public override fun selectValues(package_id: String?): Query<SQLMDPackageValue> =
      selectValues(package_id) { lastupdate, value_uuid, package_id_, form_id, element_id,
      stringvalue, doublevalue, datevalue ->
    SQLMDPackageValue(
      lastupdate,
      value_uuid,
      package_id_,
      form_id,
      element_id,
      stringvalue,
      doublevalue,
      datevalue
    )
  }

  public override fun insert(
    lastupdate: Long?,
    package_id: String?,
    formpackage_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?,
  ): Unit {
    // Binds are 1-based and follow the column list, so bind 3 is formpackage_id; the trailing 6 is
    // the parameter count given to the driver.
    driver.execute(-270288970, """
        |INSERT INTO SQLMDFormPackage(lastupdate,
        |                        package_id,
        |                        formpackage_id,
        |                        form_id,
        |                        extraform,
        |                        connect_to_formpackage)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindLong(1, lastupdate)
          bindString(2, package_id)
          bindString(3, formpackage_id)
          bindLong(4, form_id)
          bindLong(5, extraform)
          bindString(6, connect_to_formpackage)
        }
    // Runs after the insert so that live selectAll, selectByUUID and the package queries'
    // selectFormPackages re-read the table; only these three lists are notified.
    notifyQueries(-270288970, {database.sQLMDPackageQueries.selectFormPackages +
        database.sQLMDFormPackageQueries.selectAll +
        database.sQLMDFormPackageQueries.selectByUUID})
  }

  public override fun updateFormPackage(
    lastupdate: Long?,
    package_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?,
    formpackage_id: String?,
  ): Unit {
    // In SQL, formpackage_id = NULL is never true, so the operator is picked per call: a null id
    // gives WHERE formpackage_id IS ? bound to NULL and updates rows whose key is NULL, while
    // "abc" gives = ? and updates rows with that key. Parameter 6 is the WHERE key, after the five
    // SET values.
    driver.execute(null, """
        |UPDATE SQLMDFormPackage SET lastupdate = ?,
        |                       package_id = ?,
        |                       form_id = ?,
        |                       extraform = ?,
        |                       connect_to_formpackage = ? WHERE formpackage_id ${ if (formpackage_id == null) "IS" else "=" } ?
        """.trimMargin(), 6) {
          bindLong(1, lastupdate)
          bindString(2, package_id)
          bindLong(3, form_id)
          bindLong(4, extraform)
          bindString(5, connect_to_formpackage)
          bindString(6, formpackage_id)
        }
    notifyQueries(167566652, {database.sQLMDPackageQueries.selectFormPackages +
        database.sQLMDFormPackageQueries.selectAll +
        database.sQLMDFormPackageQueries.selectByUUID})
  }

  public override fun DeleteFormPackage(formpackage_id: String?): Unit {
    // Same null rule as the update: a null id deletes every row whose formpackage_id is NULL, and
    // an id that matches no row deletes nothing but still notifies the listeners.
    driver.execute(null, "DELETE FROM SQLMDFormPackage WHERE formpackage_id ${ if (formpackage_id == null) "IS" else "=" } ?", 1) {
          bindString(1, formpackage_id)
        }
    notifyQueries(1049054970, {database.sQLMDPackageQueries.selectFormPackages +
        database.sQLMDFormPackageQueries.selectAll +
        database.sQLMDFormPackageQueries.selectByUUID})
  }

  /**
   * Keeps the key so that each execute rebuilds the WHERE clause with IS or = and binds the key
   * again; it registers in the selectByUUID list, so inserts, updates and deletes refresh it.
   */
  private inner class SelectByUUIDQuery<out T : Any>(
    public val formpackage_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(selectByUUID, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDFormPackage WHERE formpackage_id ${ if (formpackage_id == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindString(1, formpackage_id)
    }

    public override fun toString(): String = "SQLMDFormPackage.sq:selectByUUID"
  }

  /**
   * Filters SQLMDPackageValue by package_id with the same IS or = choice. It registers in the
   * selectValues list, which none of this class's write methods notify, so it re-runs only when
   * that list is notified.
   */
  private inner class SelectValuesQuery<out T : Any>(
    public val package_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(selectValues, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDPackageValue WHERE package_id ${ if (package_id == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindString(1, package_id)
    }

    public override fun toString(): String = "SQLMDFormPackage.sq:selectValues"
  }
}
