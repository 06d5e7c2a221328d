/*
 * Link row joining a product to a user group, with a lastupdate value; all three columns are
 * nullable.
 */
package se.dormerex.mdshared.sqldelight

data class SQLASSAProductUsergroup(
  val lastupdate: Long?,
  val product_id: Long?,
  val group_id: Long?
) {
  override fun toString(): String = """
  |SQLASSAProductUsergroup [
  |  lastupdate: $lastupdate
  |  product_id: $product_id
  |  group_id: $group_id
  |]
  """.trimMargin()
}
