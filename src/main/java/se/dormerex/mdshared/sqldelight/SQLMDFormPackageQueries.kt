/*
 * Declares the form package queries. Each select returns a Query that runs only when it is
 * executed, and it yields either fixed row types or, through the mapper overload, whatever the
 * caller builds from the columns in the listed order. Extending Transacter lets writes be grouped
 * in one transaction.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDFormPackageQueries : Transacter {
  fun selectAll(): Query<SQLMDFormPackage>

  fun <T : Any> selectAll(mapper: (
    lastupdate: Long?,
    package_id: String?,
    formpackage_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?
  ) -> T): Query<T>

  fun selectByUUID(formpackage_id: String?): Query<SQLMDFormPackage>

  fun <T : Any> selectByUUID(formpackage_id: String?, mapper: (
    lastupdate: Long?,
    package_id: String?,
    formpackage_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?
  ) -> T): Query<T>

  /**
   * Returns SQLMDPackageValue rows for a package_id, not form package rows, so its mapper takes
   * those eight value columns.
   */
  fun selectValues(package_id: String?): Query<SQLMDPackageValue>

  fun <T : Any> selectValues(package_id: String?, mapper: (
    lastupdate: Long?,
    value_uuid: String?,
    package_id: String?,
    form_id: Long?,
    element_id: Long?,
    stringvalue: String?,
    doublevalue: Double?,
    datevalue: Long?
  ) -> T): Query<T>

  fun insert(
    lastupdate: Long?,
    package_id: String?,
    formpackage_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?
  )

  /**
   * Takes formpackage_id last, unlike insert, so calls can't reuse insert's argument order.
   */
  fun updateFormPackage(
    lastupdate: Long?,
    package_id: String?,
    form_id: Long?,
    extraform: Long?,
    connect_to_formpackage: String?,
    formpackage_id: String?
  )

  fun DeleteFormPackage(formpackage_id: String?)
}
