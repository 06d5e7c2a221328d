package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDFormQueries : Transacter {
  fun <T : Any> selectAll(uid: Long?, mapper: (
    lastupdate: Long,
    uid: Long,
    formId: Long,
    sorting: Long?,
    generalform: Long?,
    formtype: Long?,
    taskformId: Long?,
    taskform_property: Long?,
    formName: String,
    formImage: String?
  ) -> T): Query<T>

  fun selectAll(uid: Long?): Query<SQLMDForm>

  fun <T : Any> selectForms(uid: Long?, mapper: (
    lastupdate: Long,
    uid: Long,
    formId: Long,
    sorting: Long?,
    generalform: Long?,
    formtype: Long?,
    taskformId: Long?,
    taskform_property: Long?,
    formName: String,
    formImage: String?
  ) -> T): Query<T>

  fun selectForms(uid: Long?): Query<SQLMDForm>

  fun <T : Any> selectStandardFormsOld(uid: Long?, mapper: (
    lastupdate: Long,
    uid: Long,
    formId: Long,
    sorting: Long?,
    generalform: Long?,
    formtype: Long?,
    taskformId: Long?,
    taskform_property: Long?,
    formName: String,
    formImage: String?
  ) -> T): Query<T>

  fun selectStandardFormsOld(uid: Long?): Query<SQLMDForm>

  fun <T : Any> selectStandardForms(mapper: (
    lastupdate: Long,
    uid: Long,
    formId: Long,
    sorting: Long?,
    generalform: Long?,
    formtype: Long?,
    taskformId: Long?,
    taskform_property: Long?,
    formName: String,
    formImage: String?
  ) -> T): Query<T>

  fun selectStandardForms(): Query<SQLMDForm>

  fun <T : Any> selectById(
    form_id: Long?,
    uid_fk: Long?,
    mapper: (
      lastupdate: Long,
      uid: Long,
      formId: Long,
      sorting: Long?,
      generalform: Long?,
      formtype: Long?,
      taskformId: Long?,
      taskform_property: Long?,
      formName: String,
      formImage: String?
    ) -> T
  ): Query<T>

  fun selectById(form_id: Long?, uid_fk: Long?): Query<SQLMDForm>

  fun <T : Any> selectByFormtype(
    formtype: Long?,
    uid: Long?,
    mapper: (
      lastupdate: Long,
      uid: Long,
      formId: Long,
      sorting: Long?,
      generalform: Long?,
      formtype: Long?,
      taskformId: Long?,
      taskform_property: Long?,
      formName: String,
      formImage: String?
    ) -> T
  ): Query<T>

  fun selectByFormtype(formtype: Long?, uid: Long?): Query<SQLMDForm>

  fun insert(
    timestamp: Long?,
    activeprofileid_fk: Long?,
    form_id: Long?,
    sorting: Long?,
    generalform: Long?,
    formtype: Long?,
    taskformId: Long?,
    taskform_property: Long?,
    form_name: String?,
    form_image: String?
  )

  /**
   * form_id and uid_fk come last: they pick the row to update.
   */
  fun updateForm(
    timestamp: Long?,
    sorting: Long?,
    generalform: Long?,
    formtype: Long?,
    taskformId: Long?,
    taskform_property: Long?,
    form_name: String?,
    form_image: String?,
    form_id: Long?,
    uid_fk: Long?
  )

  fun DeleteForm(formId: Long?, uid: Long?)

  fun deleteAllForms()
}
