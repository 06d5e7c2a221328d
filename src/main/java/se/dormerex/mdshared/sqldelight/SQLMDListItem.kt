/*
 * Holds one list item row with nullable columns, looked up by itemId or grouped by list_id;
 * toString prints one field per line.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDListItem (
        val lastupdate: Long?,
        val list_id: Long?,
        val itemId: Long?,
        val itemName: String?
) {
    override fun toString(): String = """
  |SQLMDListItem [
  |  lastupdate: $lastupdate
  |  list_id: $list_id
  |  itemId: $itemId
  |  itemName: $itemName
  |]
  """.trimMargin()
}
