/*
 * Product table access: lookups by uid or by product_id, each offered with a caller-supplied
 * mapper or returning SQLASSAProduct directly, plus insert, update and delete.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLASSAProductQueries : Transacter {
  fun <T : Any> selectAll(
    uid: Long?,
    mapper: (
      lastupdate: Long?,
      uid: Long?,
      product_id: Long?,
      productname: String?,
      productidentifier: String?,
      form_id: Long?,
      dopform_id: Long?
    ) -> T
  ): Query<T>

  /**
   * Returns a Query, so rows are read only when the caller executes it, for example with
   * executeAsList.
   */
  fun selectAll(uid: Long?): Query<SQLASSAProduct>

  fun <T : Any> selectById(product_id: Long?, mapper: (
    lastupdate: Long?,
    uid: Long?,
    product_id: Long?,
    productname: String?,
    productidentifier: String?,
    form_id: Long?,
    dopform_id: Long?
  ) -> T): Query<T>

  fun selectById(product_id: Long?): Query<SQLASSAProduct>

  fun insert(
    lastupdate: Long?,
    uid: Long?,
    product_id: Long?,
    productname: String?,
    productidentifier: String?,
    form_id: Long?,
    dopform_id: Long?
  )

  /**
   * Takes the changed columns first and product_id and uid last, unlike insert, so positional
   * arguments must follow this order rather than the insert order.
   */
  fun updateProduct(
    lastupdate: Long?,
    productname: String?,
    productidentifier: String?,
    form_id: Long?,
    dopform_id: Long?,
    product_id: Long?,
    uid: Long?
  )

  fun DeleteProduct(product_id: Long?, uid: Long?)
}
