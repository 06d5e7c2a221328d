/*
 * Implements the stored queries for the SQLMDListItem table: three reads that return live Query
 * objects, and insert, update and delete statements that write through the driver. Each read's
 * Query registers in one of three copy-on-write lists, and every write passes all three lists to
 * notifyQueries so that any registered query can re-run. Keyed statements build their SQL each
 * time they run, choosing IS or = by whether the key is null. Rows are read by column position
 * from SELECT *, so every mapper depends on the table's column order.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import se.dormerex.mdshared.sqldelight.SQLMDListItem
import se.dormerex.mdshared.sqldelight.SQLMDListItemQueries

internal class SQLMDListItemQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), SQLMDListItemQueries {
  /**
   * Holds the Query objects for selectAll so that writes can notify them; copy-on-write lets the
   * list change while a notification is iterating over it.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByListId: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns 0 to 3 are read by position, which assumes the table declares lastupdate, list_id,
   * itemId and itemName in that order.
   */
  public override fun <T : Any> selectAll(mapper: (
    lastupdate: Long?,
    list_id: Long?,
    itemId: Long?,
    itemName: String?,
  ) -> T): Query<T> = Query(-1_319_832_749, selectAll, driver, "SQLMDListItem.sq", "selectAll", """
  |SELECT *
  |FROM SQLMDListItem
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  public override fun selectAll(): Query<SQLMDListItem> = selectAll { lastupdate, list_id,
      itemId, itemName ->
    SQLMDListItem(
      lastupdate,
      list_id,
      itemId,
      itemName
    )
  }

  /**
   * The key is kept inside SelectByIdQuery, so every re-execution binds the same itemId.
   */
  public override fun <T : Any> selectById(itemId: Long?, mapper: (
    lastupdate: Long?,
    list_id: Long?,
    itemId: Long?,
    itemName: String?,
  ) -> T): Query<T> = SelectByIdQuery(itemId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  public override fun selectById(itemId: Long?): Query<SQLMDListItem> = selectById(itemId) {
      // The lambda names itemId_ so that it does not shadow the method's itemId parameter.
      lastupdate, list_id, itemId_, itemName ->
    SQLMDListItem(
      lastupdate,
      list_id,
      itemId_,
      itemName
    )
  }

  public override fun <T : Any> selectByListId(list_id: Long?, mapper: (
    lastupdate: Long?,
    list_id: Long?,
    itemId: Long?,
    itemName: String?,
  ) -> T): Query<T> = SelectByListIdQuery(list_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  public override fun selectByListId(list_id: Long?): Query<SQLMDListItem> = selectByListId(list_id)
      { lastupdate, list_id_, itemId, itemName ->
    SQLMDListItem(
      lastupdate,
      list_id_,
      itemId,
      itemName
    )
  }

  public override fun insert(
    lastupdate: Long?,
    list_id: Long?,
    itemId: Long?,
    itemName: String?,
  ) {
    // The fixed identifier lets the driver reuse one prepared statement, because this SQL text
    // never changes.
    driver.execute(-33_735_381, """
        |INSERT INTO SQLMDListItem(lastupdate,
        |                        list_id,
        |                        itemId,
        |                        itemName)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          // Bind indexes start at 1 and follow the order of the question marks.
          bindLong(1, lastupdate)
          bindLong(2, list_id)
          bindLong(3, itemId)
          bindString(4, itemName)
        }
    // An insert can change the result of any of the three selects, so all of their listener lists
    // are notified.
    notifyQueries(-33_735_381, {database.sQLMDListItemQueries.selectAll + database.sQLMDListItemQueries.selectByListId + database.sQLMDListItemQueries.selectById})
  }

  /**
   * The parameters are bound in SQL order, not declaration order: itemName goes to position 3 and
   * itemId goes to 4 as the WHERE key.
   */
  public override fun updateListitem(
    lastupdate: Long?,
    list_id: Long?,
    itemName: String?,
    itemId: Long?,
  ) {
    // A null key has to be compared with IS, since "= NULL" never matches
    driver.execute(null, """
    |UPDATE SQLMDListItem SET lastupdate = ?,
    |                       list_id = ?, itemName = ? WHERE itemId ${if (itemId == null)
    "IS" else "="} ?
    """.trimMargin(), 4) {
          bindLong(1, lastupdate)
          bindLong(2, list_id)
          bindString(3, itemName)
          bindLong(4, itemId)
        }
    notifyQueries(537_417_996, {database.sQLMDListItemQueries.selectAll + database.sQLMDListItemQueries.selectByListId + database.sQLMDListItemQueries.selectById})
  }

  /**
   * Removes every row that matches; with a null itemId this deletes all rows whose itemId is null.
   */
  public override fun DeleteListitem(itemId: Long?) {
    driver.execute(null, """DELETE FROM SQLMDListItem WHERE itemId ${if (itemId == null) "IS" else
        "="} ?""", 1) {
          bindLong(1, itemId)
        }
    notifyQueries(907_243_534, {database.sQLMDListItemQueries.selectAll + database.sQLMDListItemQueries.selectByListId + database.sQLMDListItemQueries.selectById})
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val itemId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(selectById, mapper) {
    /**
     * The identifier is null because the SQL text differs between the null and non-null key, so
     * one cached statement could not serve both forms.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDListItem WHERE itemId ${if (itemId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindLong(1, itemId)
    }

    public override fun toString(): String = "SQLMDListItem.sq:selectById"
  }

  private inner class SelectByListIdQuery<out T : Any>(
    public val list_id: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(selectByListId, mapper) {
    /**
     * For example, list_id 5 runs "WHERE list_id = ?" with 5 bound, and null runs "WHERE list_id
     * IS ?".
     */
    public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDListItem WHERE list_id ${if (list_id == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindLong(1, list_id)
    }

    public override fun toString(): String = "SQLMDListItem.sq:selectByListId"
  }
}
