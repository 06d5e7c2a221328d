/*
 * Holds one package-value row, with separate nullable slots for a string, a double and a date
 * value.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDPackageValue(
    val lastupdate: Long?,
    val value_uuid: String?,
    val package_id: String?,
    val form_id: Long?,
    val element_id: Long?,
    val stringvalue: String?,
    val doublevalue: Double?,
    val datevalue: Long?
) {
    /**
     * trimMargin strips everything up to each '|', which gives one field per line; null fields
     * print as null.
     */
    override fun toString(): String = """
  |SQLMDPackageValue [
  |  lastupdate: ${lastupdate}
  |  value_uuid: ${value_uuid}
  |  package_id: ${package_id}
  |  form_id: ${form_id}
  |  element_id: ${element_id}
  |  stringvalue: ${stringvalue}
  |  doublevalue: ${doublevalue}
  |  datevalue: ${datevalue}
  |]
  """.trimMargin()
}
