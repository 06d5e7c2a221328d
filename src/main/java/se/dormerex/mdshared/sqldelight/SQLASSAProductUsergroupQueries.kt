/*
 * Manages product-to-group link rows: lookups of all rows, by both keys, by product or by group,
 * each in a mapper form and a SQLASSAProductUsergroup form, plus insert and delete.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLASSAProductUsergroupQueries : Transacter {
  fun <T : Any> selectAll(mapper: (lastupdate: Long?, product_id: Long?, group_id: Long?) -> T):
      Query<T>

  fun selectAll(): Query<SQLASSAProductUsergroup>

  /**
   * Keys come group_id first and then product_id, the reverse of insert and of the row's column
   * order; DeleteProductUsergroup uses this same order.
   */
  fun <T : Any> selectById(
    group_id: Long?,
    product_id: Long?,
    mapper: (lastupdate: Long?, product_id: Long?, group_id: Long?) -> T
  ): Query<T>

  fun selectById(group_id: Long?, product_id: Long?): Query<SQLASSAProductUsergroup>

  fun <T : Any> selectByProductId(product_id: Long?, mapper: (
    lastupdate: Long?,
    product_id: Long?,
    group_id: Long?
  ) -> T): Query<T>

  fun selectByProductId(product_id: Long?): Query<SQLASSAProductUsergroup>

  fun <T : Any> selectByGroupId(group_id: Long?, mapper: (
    lastupdate: Long?,
    product_id: Long?,
    group_id: Long?
  ) -> T): Query<T>

  fun selectByGroupId(group_id: Long?): Query<SQLASSAProductUsergroup>

  fun insert(lastupdate: Long?, product_id: Long?, group_id: Long?)

  fun DeleteProductUsergroup(group_id: Long?, product_id: Long?)
}
