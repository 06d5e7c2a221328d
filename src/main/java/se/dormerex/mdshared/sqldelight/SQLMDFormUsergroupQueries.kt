/*
 * Declares the form-usergroup queries. Each select comes in two forms: one takes a mapper that
 * builds any non-null T from the three columns, and the other returns SQLMDFormUsergroup rows.
 * Transacter lets callers group inserts and deletes into one transaction.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface SQLMDFormUsergroupQueries : Transacter {
  /**
   * group_id comes before form_id here, which is the reverse of the mapper's column order.
   */
  fun <T : Any> selectById(
    group_id: Long?,
    form_id: Long?,
    mapper: (lastupdate: Long?, form_id: Long?, group_id: Long?) -> T
  ): Query<T>

  fun selectById(group_id: Long?, form_id: Long?): Query<SQLMDFormUsergroup>

  fun <T : Any> selectByFormId(form_id: Long?, mapper: (lastupdate: Long?, form_id: Long?,
      group_id: Long?) -> T): Query<T>

  fun selectByFormId(form_id: Long?): Query<SQLMDFormUsergroup>

  fun <T : Any> selectAll(mapper: (lastupdate: Long?, form_id: Long?, group_id: Long?) -> T):
      Query<T>

  fun selectAll(): Query<SQLMDFormUsergroup>

  fun DeleteFormUsergroup(group_id: Long?, form_id: Long?)

  fun insert(lastupdate: Long?, form_id: Long?, group_id: Long?)
}
