/*
 * Holds one form row whose ten columns may each be null. Being a data class, it compares and
 * hashes by all ten values.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDForm (val lastupdate: Long?,
val uid: Long?,
val formId: Long?,
val sorting: Long?,
val generalform: Long?,
val formtype: Long?,
val taskformId: Long?,
val taskform_property: Long?,
val formName: String?,
val formImage: String?) {
  /**
   * trimMargin cuts each line up to its bar and drops the blank first and last lines, so a null
   * formName prints "  formName: null".
   */
  override fun toString(): String = """
  |SQLMDForm [
  |  lastupdate: $lastupdate
  |  uid: $uid
  |  formId: $formId
  |  sorting: $sorting
  |  generalform: $generalform
  |  formtype: $formtype
  |  taskformId: $taskformId
  |  taskform_property: $taskform_property
  |  formName: $formName
  |  formImage: $formImage
  |]
  """.trimMargin()
}
