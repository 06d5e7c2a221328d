/*
 * Holds one user row of seven nullable columns, with generated equality and copy from the data
 * class.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDUser(
    val lastupdate: Long?,
    val uid: Long?,
    val email: String?,
    val name: String?,
    val useraccess: Long?,
    val stateboxdefaulton: Long?,
    val submitcustomer: Long?
) {
    /**
     * Prints one field per line, email and name included.
     */
    override fun toString(): String = """
  |SQLMDUser [
  |  lastupdate: ${lastupdate}
  |  uid: ${uid}
  |  email: ${email}
  |  name: ${name}
  |  useraccess: ${useraccess}
  |  stateboxdefaulton: ${stateboxdefaulton}
  |  submitcustomer: ${submitcustomer}
  |]
  """.trimMargin()
}
