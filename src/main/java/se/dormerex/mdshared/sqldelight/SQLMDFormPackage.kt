/*
 * Holds one link row of a form package in six nullable columns. It ties package_id, formpackage_id
 * and form_id together, and the text form lists them line by line.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDFormPackage (val lastupdate: Long?,
val package_id: String?,
val formpackage_id: String?,
val form_id: Long?,
val extraform: Long?,
val connect_to_formpackage: String?) {
  override fun toString(): String = """
  |SQLMDFormPackage [
  |  lastupdate: $lastupdate
  |  package_id: $package_id
  |  formpackage_id: $formpackage_id
  |  form_id: $form_id
  |  extraform: $extraform
  |  connect_to_formpackage: $connect_to_formpackage
  |]
  """.trimMargin()
}
