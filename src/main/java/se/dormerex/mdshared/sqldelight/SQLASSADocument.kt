/*
 * Document row in which every column is nullable, so callers must handle null for each field, uid
 * and document_id included.
 */
package se.dormerex.mdshared.sqldelight

data class SQLASSADocument(
  val lastupdate: Long?,
  val uid: Long?,
  val document_id: Long?,
  val title: String?,
  val type: Long?,
  val url: String?
) {
  override fun toString(): String = """
  |SQLASSADocument [
  |  lastupdate: $lastupdate
  |  uid: $uid
  |  document_id: $document_id
  |  title: $title
  |  type: $type
  |  url: $url
  |]
  """.trimMargin()
}
