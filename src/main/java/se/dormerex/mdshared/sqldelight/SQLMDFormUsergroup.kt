/*
 * Holds one form-usergroup link row with all columns nullable; toString prints each field on its
 * own line.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDFormUsergroup (
        val lastupdate: Long?,
        val form_id: Long?,
        val group_id: Long?
) {
    override fun toString(): String = """
  |SQLMDFormUsergroup [
  |  lastupdate: $lastupdate
  |  form_id: $form_id
  |  group_id: $group_id
  |]
  """.trimMargin()
}
