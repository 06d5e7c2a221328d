/*
 * Runs the SQL for the SQLMDList table through a SqlDriver and maps result rows to SQLMDList
 * objects or to caller-mapped values. Reads return Query objects that register in the selectAll or
 * selectById listener lists. Writes execute through the driver, then call notifyQueries on both
 * lists from database.sQLMDListQueries, so live queries re-run. A null listId switches the WHERE
 * test from = to IS.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLMDList
import se.dormerex.mdshared.sqldelight.SQLMDListQueries

internal class SQLMDListQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLMDListQueries {
  /**
   * Copy-on-write, so notifying listeners iterates a snapshot even while queries register or
   * unregister.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position in table order (lastupdate, listId, listName), so SELECT * relies
   * on that column order.
   */
  override fun <T : Any> selectAll(mapper: (Long?, Long?, String?) -> T): Query<T> = Query(1591768870,
      selectAll, driver, "SQLMDList.sq", "selectAll", """
  |SELECT *
  |FROM SQLMDList
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  override fun selectAll(): Query<SQLMDList> = selectAll { lastupdate, listId, listName ->
    SQLMDList(
      lastupdate,
      listId,
      listName
    )
  }

  /**
   * Builds a SelectByIdQuery holding listId, because the SQL text depends on whether listId is
   * null.
   */
  override fun <T : Any> selectById(listId: Long?, mapper: (
    lastupdate: Long?,
    listId: Long?,
    listName: String?
  ) -> T): Query<T> = SelectByIdQuery(listId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  override fun selectById(listId: Long?): Query<SQLMDList> = selectById(listId) { lastupdate, listId_,
      listName -> 
    SQLMDList(
      lastupdate,
      listId_,
      listName
    )
  }

  override fun insert(
    lastupdate: Long?,
    listId: Long?,
    listName: String?
  ) {
    driver.execute(1624605240, """
    |INSERT INTO SQLMDList(lastupdate,
    |                        listId,
    |                        listName)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
          bindLong(1, lastupdate)
          bindLong(2, listId)
          bindString(3, listName)
        }
    // An insert can change the results of both reads, so both listener lists are notified.
    notifyQueries(1624605240) { database.sQLMDListQueries.selectAll +
        database.sQLMDListQueries.selectById }
  }

  override fun updateList(
    lastupdate: Long?,
    listName: String?,
    listId: Long?
  ) {
    // No statement identifier is passed because the SQL text varies: listId 5 gives WHERE listId =
    // ?, and null gives WHERE listId IS ?, which matches rows whose listId is NULL.
    driver.execute(null, """
    |UPDATE SQLMDList SET lastupdate = ?,
    |                       listName = ? WHERE listId ${if (listId == null) "IS" else "="} ?
    """.trimMargin(), 3) {
          bindLong(1, lastupdate)
          bindString(2, listName)
          bindLong(3, listId)
        }
    notifyQueries(-834422522) { database.sQLMDListQueries.selectAll +
        database.sQLMDListQueries.selectById }
  }

  override fun DeleteList(listId: Long?) {
    // Same IS or = choice as updateList, because NULL = NULL is never true in SQL.
    driver.execute(null, """DELETE FROM SQLMDList WHERE listId ${if (listId == null) "IS" else "="} ?""",
        1) {
          bindLong(1, listId)
        }
    notifyQueries(-1075404536) { database.sQLMDListQueries.selectAll +
        database.sQLMDListQueries.selectById }
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val listId: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDList WHERE listId ${if (listId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
          bindLong(1, listId)
        }

    override fun toString(): String = "SQLMDList.sq:selectById"
  }
}
