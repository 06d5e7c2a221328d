/*
 * Implements the product–usergroup link table queries on top of a SqlDriver. Each select method
 * returns a Query that reads the columns lastupdate, product_id and group_id by cursor position
 * and passes them to a caller's mapper. The overloads without a mapper build
 * SQLASSAProductUsergroup rows. Each kind of select has its own listener list. insert and
 * DeleteProductUsergroup write through the driver and then notify all four lists, since any write
 * can change any select's result. A nullable key turns its SQL comparison into IS instead of =, so
 * a null key matches rows whose column is null.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLASSAProductUsergroup
import se.dormerex.mdshared.sqldelight.SQLASSAProductUsergroupQueries

internal class SQLASSAProductUsergroupQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLASSAProductUsergroupQueries {
  /**
   * Listener list for live selectAll queries. The copy-on-write list lets a query subscribe or
   * unsubscribe while notifyQueries is walking the list.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByProductId: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByGroupId: MutableList<Query<*>> = copyOnWriteList()

  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  /**
   * The fixed number lets the driver reuse the prepared statement. The mapper reads cursor indices
   * 0, 1 and 2, which relies on SELECT * returning the columns in that order.
   */
  override fun <T : Any> selectAll(mapper: (lastupdate: Long?, product_id: Long?, group_id: Long?) -> T): Query<T> = Query(1_702_004_086, selectAll, driver, "SQLASSAProductUsergroup.sq", "selectAll", """
  |SELECT *
  |FROM SQLASSAProductUsergroup
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  override fun selectAll(): Query<SQLASSAProductUsergroup> = selectAll { lastupdate, product_id, group_id ->
    SQLASSAProductUsergroup(
      lastupdate,
      product_id,
      group_id
    )
  }

  /**
   * The SQL is not built here. SelectByProductIdQuery builds it on each execute, based on whether
   * product_id is null.
   */
  override fun <T : Any> selectByProductId(product_id: Long?, mapper: (lastupdate: Long?, product_id: Long?, group_id: Long?) -> T): Query<T> = SelectByProductIdQuery(product_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  override fun selectByProductId(product_id: Long?): Query<SQLASSAProductUsergroup> = selectByProductId(product_id) { lastupdate, product_id_, group_id ->
    SQLASSAProductUsergroup(
      lastupdate,
      product_id_,
      group_id
    )
  }

  override fun <T : Any> selectByGroupId(group_id: Long?, mapper: (lastupdate: Long?, product_id: Long?, group_id: Long?) -> T): Query<T> = SelectByGroupIdQuery(group_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  override fun selectByGroupId(group_id: Long?): Query<SQLASSAProductUsergroup> = selectByGroupId(group_id) { lastupdate, product_id, group_id_ ->
    SQLASSAProductUsergroup(
      lastupdate,
      product_id,
      group_id_
    )
  }

  /**
   * The keys come in as group_id then product_id, but the mapper still receives lastupdate,
   * product_id, group_id.
   */
  override fun <T : Any> selectById(group_id: Long?, product_id: Long?, mapper: (lastupdate: Long?, product_id: Long?, group_id: Long?) -> T): Query<T> = SelectByIdQuery(group_id, product_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  override fun selectById(group_id: Long?, product_id: Long?): Query<SQLASSAProductUsergroup> = selectById(group_id, product_id) { lastupdate, product_id_, group_id_ ->
    SQLASSAProductUsergroup(
      lastupdate,
      product_id_,
      group_id_
    )
  }

  override fun insert(
    lastupdate: Long?,
    product_id: Long?,
    group_id: Long?
  ) {
    // Binding positions 1 to 3 line up with the three VALUES placeholders, in column order.
    driver.execute(1_603_704_296, """
        |INSERT INTO SQLASSAProductUsergroup(lastupdate,
        |                        product_id,
        |                        group_id)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindLong(1, lastupdate)
          bindLong(2, product_id)
          bindLong(3, group_id)
        }
    // The lambda joins every select listener list of this table, so listeners on all four query
    // kinds are told to re-query.
    notifyQueries(1_603_704_296, {database.sQLASSAProductUsergroupQueries.selectByGroupId +
        database.sQLASSAProductUsergroupQueries.selectById +
        database.sQLASSAProductUsergroupQueries.selectByProductId +
        database.sQLASSAProductUsergroupQueries.selectAll})
  }

  override fun DeleteProductUsergroup(group_id: Long?, product_id: Long?) {
    // The identifier is null because the SQL text changes with which keys are null. For example,
    // group_id = null and product_id = 5 give "group_id IS ? AND product_id = ?", binding null and
    // 5. Writing "= ?" with a null would match no rows.
    driver.execute(null, """DELETE FROM SQLASSAProductUsergroup WHERE group_id ${ if (group_id == null) "IS" else "=" } ? AND product_id ${ if (product_id != null) "=" else "IS" } ?""", 2) {
          bindLong(1, group_id)
          bindLong(2, product_id)
        }
    // The notify id is a fixed number, even though the statement above was run without a cache id.
    notifyQueries(-193_497_473, {database.sQLASSAProductUsergroupQueries.selectByGroupId +
        database.sQLASSAProductUsergroupQueries.selectById +
        database.sQLASSAProductUsergroupQueries.selectByProductId +
        database.sQLASSAProductUsergroupQueries.selectAll})
  }

  /**
   * An inner class, so execute can reach driver and the selectByProductId listener list.
   * product_id is stored so every re-run uses the same key.
   */
  private inner class SelectByProductIdQuery<out T : Any>(
    val product_id: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByProductId, mapper) {
    /**
     * Runs on each fetch and again after a notification. The WHERE operator is chosen from
     * product_id each time.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLASSAProductUsergroup WHERE product_id ${ if (product_id == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, product_id)
        }

    override fun toString(): String = "SQLASSAProductUsergroup.sq:selectByProductId"
  }

  private inner class SelectByGroupIdQuery<out T : Any>(
    val group_id: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByGroupId, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLASSAProductUsergroup WHERE group_id ${ if (group_id == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, group_id)
        }

    override fun toString(): String = "SQLASSAProductUsergroup.sq:selectByGroupId"
  }

  /**
   * Both keys use the same null-to-IS rule as DeleteProductUsergroup, so a select and a delete
   * with equal arguments match the same rows.
   */
  private inner class SelectByIdQuery<out T : Any>(
    val group_id: Long?,
    val product_id: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLASSAProductUsergroup WHERE group_id ${ if (group_id == null) "IS" else "=" } ? AND product_id ${ if (product_id != null) "=" else "IS" } ?
    """.trimMargin(), 2) {
          bindLong(1, group_id)
          bindLong(2, product_id)
        }

    override fun toString(): String = "SQLASSAProductUsergroup.sq:selectById"
  }
}
