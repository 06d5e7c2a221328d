/*
 * Implements the read and write SQL for the SQLMDPackageValue table on top of an SqlDriver. Every
 * select builds a Query whose cursor rows pass, by column position, to a caller mapper or to the
 * SQLMDPackageValue constructor. Insert, update and delete run one statement each and then call
 * notifyQueries on the listener lists of this class's three selects plus the form package
 * selectValues query, so live queries re-run. The three copy-on-write lists at the end hold the
 * registered Query objects that those notifications reach.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLMDPackageValue
import se.dormerex.mdshared.sqldelight.SQLMDPackageValueQueries

internal class SQLMDPackageValueQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLMDPackageValueQueries {
    /**
     * Reads columns by index 0 to 7, so the table's column order must stay lastupdate, value_uuid,
     * package_id, form_id, element_id, stringvalue, doublevalue, datevalue for SELECT * to line up
     * with the mapper arguments.
     */
    public override fun <T : Any> selectAll(mapper: (
            lastupdate: Long?,
            value_uuid: String?,
            package_id: String?,
            form_id: Long?,
            element_id: Long?,
            stringvalue: String?,
            doublevalue: Double?,
            datevalue: Long?
            ) -> T): Query<T> = Query(649540377, selectAll, driver, "SQLMDPackageValue.sq",
            "selectAll", """
  |SELECT *
  |FROM SQLMDPackageValue
  """.trimMargin()) { cursor ->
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

    /**
     * Default mapping into SQLMDPackageValue, passing the eight columns straight through in the
     * same positional order.
     */
    public override fun selectAll(): Query<SQLMDPackageValue> = selectAll() {
      lastupdate: Long?,
      value_uuid: String?,
      package_id: String?,
      form_id: Long?,
      element_id: Long?,
      stringvalue: String?,
      doublevalue: Double?,
      datevalue: Long? ->
    SQLMDPackageValue(lastupdate, value_uuid, package_id, form_id, element_id, stringvalue,
        doublevalue, datevalue)
  }

    /**
     * Builds a SelectByIdQuery, so the SQL text is only chosen when the query executes, based on
     * whether value_uuid is null.
     */
    public override fun <T : Any> selectById(value_uuid: String?, mapper: (
            lastupdate: Long?,
            value_uuid: String?,
            package_id: String?,
            form_id: Long?,
            element_id: Long?,
            stringvalue: String?,
            doublevalue: Double?,
            datevalue: Long?
            ) -> T): Query<T> = SelectByIdQuery(value_uuid) { cursor ->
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

    public override fun selectById(value_uuid: String?): Query<SQLMDPackageValue> =
            selectById(value_uuid) {
      // Named value_uuid_ so the lambda parameter does not shadow the outer value_uuid argument;
      // the row's own column value is what reaches SQLMDPackageValue.
      lastupdate: Long?,
      value_uuid_: String?,
      package_id: String?,
      form_id: Long?,
      element_id: Long?,
      stringvalue: String?,
      doublevalue: Double?,
      datevalue: Long? ->
    SQLMDPackageValue(lastupdate, value_uuid_, package_id, form_id, element_id, stringvalue,
        doublevalue, datevalue)
  }

    /**
     * Matches on both package_id and element_id together; each may be null independently and gets
     * its own IS or = choice in SelectByPackElemQuery.
     */
    public override fun <T : Any> selectByPackElem(
        package_id: String?,
        element_id: Long?,
        mapper: (
            lastupdate: Long?,
            value_uuid: String?,
            package_id: String?,
            form_id: Long?,
            element_id: Long?,
            stringvalue: String?,
            doublevalue: Double?,
            datevalue: Long?
            ) -> T
    ): Query<T> = SelectByPackElemQuery(package_id, element_id) { cursor ->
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

    public override fun selectByPackElem(package_id: String?, element_id: Long?):
            Query<SQLMDPackageValue> =
            selectByPackElem(package_id, element_id) {
      // Trailing underscores avoid shadowing the outer package_id and element_id arguments.
      lastupdate: Long?,
      value_uuid: String?,
      package_id_: String?,
      form_id: Long?,
      element_id_: Long?,
      stringvalue: String?,
      doublevalue: Double?,
      datevalue: Long? ->
    SQLMDPackageValue(lastupdate, value_uuid, package_id_, form_id, element_id_, stringvalue,
        doublevalue, datevalue)
  }

    public override fun insert(
        lastupdate: Long?,
        value_uuid: String?,
        package_id: String?,
        form_id: Long?,
        element_id: Long?,
        stringvalue: String?,
        doublevalue: Double?,
        datevalue: Long?
    ) {
        // The SQL text never changes, so a fixed identifier is passed to the driver and reused for
        // the notification below.
        driver.execute(-917863643, """
    |INSERT INTO SQLMDPackageValue(lastupdate,
    |                        value_uuid,
    |                        package_id,
    |                        form_id,
    |                        element_id,
    |                        stringvalue,
    |                        doublevalue,
    |                        datevalue)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 8) {
            // Bind indexes are 1-based and follow the column list order; nullable values bind as
            // SQL NULL.
            bindLong(1, lastupdate)
            bindString(2, value_uuid)
            bindString(3, package_id)
            bindLong(4, form_id)
            bindLong(5, element_id)
            bindString(6, stringvalue)
            bindDouble(7, doublevalue)
            bindLong(8, datevalue)
        }
        // Also notifies the form package selectValues listeners, since that query reads from this
        // table too.
        notifyQueries(-917863643) { database.sQLMDPackageValueQueries.selectById +
                database.sQLMDPackageValueQueries.selectByPackElem +
                database.sQLMDPackageValueQueries.selectAll + database.sQLMDFormPackageQueries.selectValues }
    }

    public override fun updatePackageValue(
        lastupdate: Long?,
        package_id: String?,
        form_id: Long?,
        element_id: Long?,
        stringvalue: String?,
        doublevalue: Double?,
        datevalue: Long?,
        value_uuid: String?
    ) {
        // No identifier is passed because the WHERE clause text differs between null and non-null
        // value_uuid, so one fixed statement would not fit both.
        driver.execute(null, """
    |UPDATE SQLMDPackageValue SET lastupdate = ?,
    |                       package_id = ?,
    |                       form_id = ?,
    |                       element_id = ?,
    |                       stringvalue = ?,
    |                       doublevalue = ?,
    |                       datevalue = ? WHERE value_uuid ${if (value_uuid == null) "IS" else "="} ?
    """.trimMargin(), 8) {
            bindLong(1, lastupdate)
            bindString(2, package_id)
            bindLong(3, form_id)
            bindLong(4, element_id)
            bindString(5, stringvalue)
            bindDouble(6, doublevalue)
            bindLong(7, datevalue)
            // value_uuid binds last at index 8 because its placeholder is in the WHERE clause
            // after the seven SET placeholders.
            bindString(8, value_uuid)
        }
        notifyQueries(1278234272) { database.sQLMDPackageValueQueries.selectById +
                database.sQLMDPackageValueQueries.selectByPackElem +
                database.sQLMDPackageValueQueries.selectAll + database.sQLMDFormPackageQueries.selectValues }
    }

    /**
     * With a null value_uuid this deletes every row whose value_uuid is NULL, because IS NULL
     * matches them while = NULL matches nothing.
     */
    public override fun DeletePackageValue(value_uuid: String?) {
        driver.execute(null,
                "DELETE FROM SQLMDPackageValue WHERE value_uuid ${if (value_uuid == null) "IS" else "="} ?", 1) {
            bindString(1, value_uuid)
        }
        notifyQueries(-1460398942) { database.sQLMDPackageValueQueries.selectById +
                database.sQLMDPackageValueQueries.selectByPackElem +
                database.sQLMDPackageValueQueries.selectAll + database.sQLMDFormPackageQueries.selectValues }
    }

    /**
     * Passes the selectById list to Query so the listeners registered here are the ones insert,
     * update and delete notify.
     */
    private inner class SelectByIdQuery<out T : Any>(
        public val value_uuid: String?,
        mapper: (SqlCursor) -> T
    ) : Query<T>(selectById, mapper) {
        /**
         * Example: value_uuid "abc" gives "value_uuid = ?" bound to "abc"; value_uuid null gives
         * "value_uuid IS ?" bound to NULL, matching rows with no uuid.
         */
        public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDPackageValue WHERE value_uuid ${if (value_uuid == null) "IS" else "="} ?
    """.trimMargin(), 1) {
            bindString(1, value_uuid)
        }

        public override fun toString(): String = "SQLMDPackageValue.sq:selectById"
    }

    private inner class SelectByPackElemQuery<out T : Any>(
        public val package_id: String?,
        public val element_id: Long?,
        mapper: (SqlCursor) -> T
    ) : Query<T>(selectByPackElem, mapper) {
        /**
         * Each column gets its own operator, so package_id null with element_id 5 yields
         * "package_id IS ? AND element_id = ?".
         */
        public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDPackageValue WHERE package_id ${if (package_id == null) "IS" else "="} ? AND element_id ${if (element_id == null) "IS" else "="} ?
    """.trimMargin(), 2) {
            bindString(1, package_id)
            bindLong(2, element_id)
        }

        public override fun toString(): String = "SQLMDPackageValue.sq:selectByPackElem"
    }
    /**
     * Created with copyOnWriteList so notification can walk these lists while queries add or
     * remove themselves.
     */
    internal val selectAll: MutableList<Query<*>> = copyOnWriteList()
    internal val selectById: MutableList<Query<*>> = copyOnWriteList()
    internal val selectByPackElem: MutableList<Query<*>> = copyOnWriteList()
}
