/*
 * Holds one list row with nullable lastupdate, listId and listName; toString prints one field per
 * line.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDList (
        val lastupdate: Long?,
        val listId: Long?,
        val listName: String?
) {
    override fun toString(): String = """
  |SQLMDList [
  |  lastupdate: $lastupdate
  |  listId: $listId
  |  listName: $listName
  |]
  """.trimMargin()
}
