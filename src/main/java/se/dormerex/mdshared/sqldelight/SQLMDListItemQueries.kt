/*
 * Declares the list item queries: select by itemId, by list_id or all. Each select either passes
 * the four columns to a mapper that yields any non-null T or returns SQLMDListItem rows. Inserts,
 * updates and deletes by itemId round it out, and Transacter lets callers batch these writes into
 * one transaction.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDListItemQueries : Transacter {
  fun <T : Any> selectById(
    itemId: Long?,
    mapper: (lastupdate: Long?, list_id: Long?, itemId: Long?, itemName: String?) -> T
  ): Query<T>

  fun selectById(itemId: Long?): Query<SQLMDListItem>

  fun <T : Any> selectByListId(list_id: Long?, mapper: (lastupdate: Long?, list_id: Long?,
      itemId: Long?, itemName: String?) -> T): Query<T>

  fun selectByListId(list_id: Long?): Query<SQLMDListItem>

  fun <T : Any> selectAll(mapper: (lastupdate: Long?, list_id: Long?, itemId: Long?,
      itemName: String?) -> T): Query<T>

  fun selectAll(): Query<SQLMDListItem>

  /**
   * The argument order differs from insert: itemId comes last here, after itemName.
   */
  fun updateListitem(lastupdate: Long?, list_id: Long?, itemName: String?, itemId: Long?)

  fun DeleteListitem(itemId: Long?)

  fun insert(
    lastupdate: Long?,
    list_id: Long?,
    itemId: Long?,
    itemName: String?
  )
}
