/*
 * Product row tying a product to a uid and to two form ids, form_id and dopform_id; all seven
 * columns are nullable, and toString prints them one per line.
 */
package se.dormerex.mdshared.sqldelight

data class SQLASSAProduct(
  val lastupdate: Long?,
  val uid: Long?,
  val product_id: Long?,
  val productname: String?,
  val productidentifier: String?,
  val form_id: Long?,
  val dopform_id: Long?
) {
  override fun toString(): String = """
  |SQLASSAProduct [
  |  lastupdate: $lastupdate
  |  uid: $uid
  |  product_id: $product_id
  |  productname: $productname
  |  productidentifier: $productidentifier
  |  form_id: $form_id
  |  dopform_id: $dopform_id
  |]
  """.trimMargin()
}
