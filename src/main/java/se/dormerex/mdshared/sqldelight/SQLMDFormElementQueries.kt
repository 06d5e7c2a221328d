package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDFormElementQueries : Transacter {
  fun selectById(elementid: Long?): Query<SQLMDFormElement>

  fun selectByFormId(form_id: Long?): Query<SQLMDFormElement>

  fun insert(
    timestamp: Long?,
    sorting: Long?,
    form_id: Long?,
    elementid: Long?,
    elementName: String?,
    elementType: Long?,
    elementUnit: String?,
    maxchars: Long?,
    elementList_id: Long?,
    elementSubform_id: Long?,
    elementDisplayimage: String?,
    elementTagname: String?,
    element_show: Long?,
    elementOptionalValue: Long?,
    elementEditableValue: Long?,
    elementProperties: String?
  )

  /**
   * elementid comes last: it picks the row to update.
   */
  fun updateFormelement(
    timestamp: Long?,
    sorting: Long?,
    form_id: Long?,
    elementName: String?,
    elementType: Long?,
    elementUnit: String?,
    maxchars: Long?,
    elementList_id: Long?,
    elementSubform_id: Long?,
    elementDisplayimage: String?,
    elementTagname: String?,
    element_show: Long?,
    elementOptionalValue: Long?,
    elementEditableValue: Long?,
    elementProperties: String?,
    elementid: Long?
  )

  fun DeleteFormelement(elementid: Long?)
}
