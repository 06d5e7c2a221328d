/*
 * Holds one project row of seven nullable columns, with a generated equals, hashCode and copy, and
 * a multi-line toString.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDProject(
    val lastupdate: Long?,
    val uid: Long?,
    val projectId: Long?,
    val projectTask: Long?,
    val title: String?,
    val submitCount: Long?,
    val expireDate: Long?
) {
    /**
     * Replaces the data-class default with one field per line.
     */
    override fun toString(): String = """
  |SQLMDProject [
  |  lastupdate: ${lastupdate}
  |  uid: ${uid}
  |  projectId: ${projectId}
  |  projectTask: ${projectTask}
  |  title: ${title}
  |  submitCount: ${submitCount}
  |  expireDate: ${expireDate}
  |]
  """.trimMargin()
}
