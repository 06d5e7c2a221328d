/*
 * Holds one element row of a form in sixteen nullable columns. form_id and sorting sit beside the
 * element's own fields, and equality covers all sixteen. Flags such as element_show are kept as
 * Long? rather than Boolean.
 */
package se.dormerex.mdshared.sqldelight

data class SQLMDFormElement (val lastupdate: Long?,
val form_id: Long?,
val sorting: Long?,
val elementid: Long?,
val elementName: String?,
val elementType: Long?,
val elementUnit: String?,
val maxchars: Long?,
val elementList_id: Long?,
val elementSubform_id: Long?,
val elementDisplayimage: String?,
val elementTagname: String?,
val element_show: Long?,
val elementOptionalValue: Long?,
val elementEditableValue: Long?,
val elementProperties: String?) {
  /**
   * Prints one field per line under a "SQLMDFormElement [" header, with nulls written as "null".
   * The trimMargin bars set where each line starts.
   */
  override fun toString(): String = """
  |SQLMDFormElement [
  |  lastupdate: $lastupdate
  |  form_id: $form_id
  |  sorting: $sorting
  |  elementid: $elementid
  |  elementName: $elementName
  |  elementType: $elementType
  |  elementUnit: $elementUnit
  |  maxchars: $maxchars
  |  elementList_id: $elementList_id
  |  elementSubform_id: $elementSubform_id
  |  elementDisplayimage: $elementDisplayimage
  |  elementTagname: $elementTagname
  |  element_show: $element_show
  |  elementOptionalValue: $elementOptionalValue
  |  elementEditableValue: $elementEditableValue
  |  elementProperties: $elementProperties
  |]
  """.trimMargin()
}
