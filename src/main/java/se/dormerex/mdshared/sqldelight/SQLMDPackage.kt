/*
 * Holds one package row with every column nullable, including package_uuid as a String and
 * submitted as a Long?. trimMargin drops the blank first and last lines, so toString yields eleven
 * lines: the header, nine fields and the closing bracket.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDPackage (
        val lastupdate: Long?,
        val uid: Long?,
        val package_uuid: String?,
        val packageCount: Long?,
        val project_id: Long?,
        val submitted: Long?,
        val submitdate: Long?,
        val sendtoemail: String?,
        val usergroup: Long?
) {
    override fun toString(): String = """
  |SQLMDPackage [
  |  lastupdate: $lastupdate
  |  uid: $uid
  |  package_uuid: $package_uuid
  |  packageCount: $packageCount
  |  project_id: $project_id
  |  submitted: $submitted
  |  submitdate: $submitdate
  |  sendtoemail: $sendtoemail
  |  usergroup: $usergroup
  |]
  """.trimMargin()
}
