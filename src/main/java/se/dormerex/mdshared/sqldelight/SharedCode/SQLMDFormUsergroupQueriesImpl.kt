/*
 * Reads and writes the SQLMDFormUsergroup table, whose rows hold nullable Long lastupdate, form_id
 * and group_id columns. Each select returns a Query that runs its SQL only when executed and maps
 * cursor columns 0, 1 and 2 to lastupdate, form_id and group_id, so it depends on the table's
 * column order under SELECT *. Each Query joins one of three listener lists, and insert and
 * DeleteFormUsergroup notify all three after writing so that observers of any select re-run.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLMDFormUsergroup
import se.dormerex.mdshared.sqldelight.SQLMDFormUsergroupQueries

internal class SQLMDFormUsergroupQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLMDFormUsergroupQueries {
  /**
   * Listeners for live selectAll queries; both write methods pass this list to notifyQueries.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByFormId: MutableList<Query<*>> = copyOnWriteList()

  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  /**
   * The mapper reads columns by position, so adding or reordering table columns would shift these
   * indexes.
   */
  override fun <T : Any> selectAll(mapper: (
    lastupdate: Long?,
    form_id: Long?,
    group_id: Long?
  ) -> T): Query<T> = Query(528941210, selectAll, driver, "SQLMDFormUsergroup.sq", "selectAll", """
      |SELECT *
      |FROM SQLMDFormUsergroup
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  override fun selectAll(): Query<SQLMDFormUsergroup> = selectAll { lastupdate, form_id, group_id ->
    SQLMDFormUsergroup(
      lastupdate,
      form_id,
      group_id
    )
  }

  override fun <T : Any> selectByFormId(form_id: Long?, mapper: (
    lastupdate: Long?,
    form_id: Long?,
    group_id: Long?
  ) -> T): Query<T> = SelectByFormIdQuery(form_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  override fun selectByFormId(form_id: Long?): Query<SQLMDFormUsergroup> = selectByFormId(form_id) { lastupdate, form_id_, group_id ->
    SQLMDFormUsergroup(
      lastupdate,
      form_id_,
      group_id
    )
  }

  override fun <T : Any> selectById(
    group_id: Long?,
    form_id: Long?,
    mapper: (
      lastupdate: Long?,
      form_id: Long?,
      group_id: Long?
    ) -> T
  ): Query<T> = SelectByIdQuery(group_id, form_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  override fun selectById(group_id: Long?, form_id: Long?): Query<SQLMDFormUsergroup> = selectById(group_id, form_id) { lastupdate, form_id_, group_id_ ->
    SQLMDFormUsergroup(
      lastupdate,
      form_id_,
      group_id_
    )
  }

  override fun insert(
    lastupdate: Long?,
    form_id: Long?,
    group_id: Long?
  ) {
    // Binding indexes are 1-based and follow the column list, so lastupdate, form_id and group_id
    // go to 1, 2 and 3; a null argument is bound as SQL NULL.
    driver.execute(819236164, """
        |INSERT INTO SQLMDFormUsergroup(lastupdate,
        |                        form_id,
        |                        group_id)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindLong(1, lastupdate)
          bindLong(2, form_id)
          bindLong(3, group_id)
        }
    // All three lists are notified because a new row can appear in the results of any of the
    // selects.
    notifyQueries(819236164, {database.sQLMDFormUsergroupQueries.selectById +
        database.sQLMDFormUsergroupQueries.selectAll +
        database.sQLMDFormUsergroupQueries.selectByFormId})
  }

  override fun DeleteFormUsergroup(group_id: Long?, form_id: Long?) {
    // The operator becomes IS for a null key because "= NULL" never matches in SQL; for example,
    // group_id null with form_id 7 gives "WHERE group_id IS ? AND form_id = ?". The identifier is
    // null because the SQL text changes with the arguments.
    driver.execute(null, """DELETE FROM SQLMDFormUsergroup WHERE group_id ${ if (group_id == null) "IS" else "=" } ? AND form_id ${ if (form_id != null) "=" else "IS" } ?""", 2) {
          bindLong(1, group_id)
          bindLong(2, form_id)
        }
    notifyQueries(-100003718, {database.sQLMDFormUsergroupQueries.selectById +
        database.sQLMDFormUsergroupQueries.selectAll +
        database.sQLMDFormUsergroupQueries.selectByFormId})
  }

  private inner class SelectByFormIdQuery<out T : Any>(
    public val form_id: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByFormId, mapper) {
    /**
     * With form_id 5 this runs "form_id = ?" and matches rows holding 5; with null it runs
     * "form_id IS ?" and matches rows whose form_id is NULL.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDFormUsergroup WHERE form_id ${ if (form_id == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindLong(1, form_id)
    }

    override fun toString(): String = "SQLMDFormUsergroup.sq:selectByFormId"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val group_id: Long?,
    public val form_id: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    /**
     * The null handling matches DeleteFormUsergroup, so a given key pair selects the same rows
     * that the delete with that pair removes.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDFormUsergroup WHERE group_id ${ if (group_id == null) "IS" else "=" } ? AND form_id ${ if (form_id != null) "=" else "IS" } ?
    """.trimMargin(), 2) {
      bindLong(1, group_id)
      bindLong(2, form_id)
    }

    override fun toString(): String = "SQLMDFormUsergroup.sq:selectById"
  }
}
