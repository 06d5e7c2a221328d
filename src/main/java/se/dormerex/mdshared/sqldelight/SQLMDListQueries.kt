/*
 * Declares the list queries: select by listId or all, through a mapper to any non-null T or as
 * SQLMDList rows, plus insert, update and delete by listId.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDListQueries : Transacter {
  fun <T : Any> selectById(listId: Long?, mapper: (lastupdate: Long?, listId: Long?,
      listName: String?) -> T): Query<T>

  fun selectById(listId: Long?): Query<SQLMDList>

  fun <T : Any> selectAll(mapper: (lastupdate: Long?, listId: Long?, listName: String?) -> T):
      Query<T>

  fun selectAll(): Query<SQLMDList>

  fun DeleteList(listId: Long?)

  /**
   * listId comes last here, unlike insert, where it is the second argument.
   */
  fun updateList(lastupdate: Long?, listName: String?, listId: Long?)

  fun insert(
    lastupdate: Long?,
    listId: Long?,
    listName: String?
  )
}
