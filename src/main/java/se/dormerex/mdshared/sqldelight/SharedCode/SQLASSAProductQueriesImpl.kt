package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLASSAProduct
import se.dormerex.mdshared.sqldelight.SQLASSAProductQueries

internal class SQLASSAProductQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLASSAProductQueries {
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  override fun <T : Any> selectAll(uid: Long?, mapper: (
    lastupdate: Long?,
    uid: Long?,
    product_id: Long?,
    productname: String?,
    productidentifier: String?,
    form_id: Long?,
    dopform_id: Long?
  ) -> T): Query<T> = SelectAllQuery(uid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6)
    )
  }

  override fun selectAll(uid: Long?): Query<SQLASSAProduct> = selectAll(uid) { lastupdate, uid_, product_id, productname, productidentifier, form_id, dopform_id ->
    SQLASSAProduct(
      lastupdate,
      uid_,
      product_id,
      productname,
      productidentifier,
      form_id,
      dopform_id
    )
  }

  override fun <T : Any> selectById(product_id: Long?, mapper: (
    lastupdate: Long?,
    uid: Long?,
    product_id: Long?,
    productname: String?,
    productidentifier: String?,
    form_id: Long?,
    dopform_id: Long?
  ) -> T): Query<T> = SelectByIdQuery(product_id) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6)
    )
  }

  override fun selectById(product_id: Long?): Query<SQLASSAProduct> = selectById(product_id) { lastupdate, uid, product_id_, productname, productidentifier, form_id, dopform_id ->
    SQLASSAProduct(
      lastupdate,
      uid,
      product_id_,
      productname,
      productidentifier,
      form_id,
      dopform_id
    )
  }

  override fun insert(
    lastupdate: Long?,
    uid: Long?,
    product_id: Long?,
    productname: String?,
    productidentifier: String?,
    form_id: Long?,
    dopform_id: Long?
  ) {
    driver.execute(1950270811, """
        |INSERT INTO SQLASSAProduct(lastupdate,
        |                        uid,
        |                        product_id,
        |                        productname,
        |                        productidentifier,
        |                        form_id,
        |                        dopform_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindLong(1, lastupdate)
          bindLong(2, uid)
          bindLong(3, product_id)
          bindString(4, productname)
          bindString(5, productidentifier)
          bindLong(6, form_id)
          bindLong(7, dopform_id)
        }
    notifyQueries(1950270811, {database.sQLASSAProductQueries.selectAll +
        database.sQLASSAProductQueries.selectById})
  }

  override fun updateProduct(
    lastupdate: Long?,
    productname: String?,
    productidentifier: String?,
    form_id: Long?,
    dopform_id: Long?,
    product_id: Long?,
    uid: Long?
  ) {
    driver.execute(null, """
    |UPDATE SQLASSAProduct SET lastupdate = ?,
    |                       productname = ?,
    |                       productidentifier = ?,
    |                       form_id = ?,
    |                       dopform_id = ? WHERE product_id ${ if (product_id == null) "IS" else "=" } ? AND uid ${ if (uid != null) "=" else "IS" } ?
    """.trimMargin(), 7) {
          bindLong(1, lastupdate)
          bindString(2, productname)
          bindString(3, productidentifier)
          bindLong(4, form_id)
          bindLong(5, dopform_id)
          bindLong(6, product_id)
          bindLong(7, uid)
        }
    notifyQueries(-470316379, {database.sQLASSAProductQueries.selectAll +
        database.sQLASSAProductQueries.selectById})
  }

  override fun DeleteProduct(product_id: Long?, uid: Long?) {
    driver.execute(null, """DELETE FROM SQLASSAProduct WHERE product_id ${ if (product_id == null) "IS" else "=" } ? AND uid ${ if (uid != null) "=" else "IS" } ?""", 2) {
          bindLong(1, product_id)
          bindLong(2, uid)
        }
    notifyQueries(-1790911461, {database.sQLASSAProductQueries.selectAll +
        database.sQLASSAProductQueries.selectById})
  }

  private inner class SelectAllQuery<out T : Any>(
    public val uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectAll, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT lastupdate, uid, product_id, productname, productidentifier, form_id, dopform_id
    |FROM SQLASSAProduct WHERE uid ${ if (uid == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, uid)
        }

    override fun toString(): String = "SQLASSAProduct.sq:selectAll"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val product_id: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT lastupdate, uid, product_id, productname, productidentifier, form_id, dopform_id
    |FROM SQLASSAProduct WHERE product_id ${ if (product_id == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, product_id)
        }

    override fun toString(): String = "SQLASSAProduct.sq:selectById"
  }
}
