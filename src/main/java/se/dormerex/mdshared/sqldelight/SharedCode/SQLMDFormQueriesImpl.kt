/*
 * Reads and writes rows of the SQLMDForm table through a SqlDriver, turning each result row into
 * an SQLMDForm or into a value built by a caller-supplied mapper. Each select returns a Query
 * object that runs its SQL again on every execute and sits in one of six listener lists while it
 * is observed. Insert, update and both deletes run their SQL and then call notifyQueries with all
 * six lists joined, so every observed select on this table is told to re-run after any write.
 * Nullable filter arguments switch the SQL between "=" and "IS", so a null argument matches rows
 * whose column is NULL.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLMDForm
import se.dormerex.mdshared.sqldelight.SQLMDFormQueries

/**
 * Owns the listener lists for its own selects, but notifies through database.sQLMDFormQueries;
 * TransacterImpl supplies notifyQueries and transactions on the same driver.
 */
internal class SQLMDFormQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLMDFormQueries {
  /**
   * Holds the selectAll queries that currently have listeners; being copy-on-write, the list can
   * be iterated during a notification while listeners are added or removed.
   */
  internal val selectAll: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Plays the same role for selectForms; the four lists below do the same for the select each is
   * named after.
   */
  internal val selectForms: MutableList<Query<*>> = copyOnWriteList()

  internal val selectStandardFormsOld: MutableList<Query<*>> = copyOnWriteList()

  internal val selectStandardForms: MutableList<Query<*>> = copyOnWriteList()

  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByFormtype: MutableList<Query<*>> = copyOnWriteList()

  /**
   * The mapper reads columns by position, so it relies on SELECT * returning lastupdate, uid,
   * formId, sorting, generalform, formtype, taskformId, taskform_property, formName, formImage in
   * that order. Columns 0, 1, 2 and 8 use !!, so a NULL in lastupdate, uid, formId or formName
   * throws NullPointerException while mapping; the other six stay nullable.
   */
  override fun <T : Any> selectAll(uid: Long?, mapper: (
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
  ) -> T): Query<T> = SelectAllQuery(uid) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * Passes the SQLMDForm constructor as the mapper; the lambda names its argument uid_ so it does
   * not shadow the uid parameter.
   */
  override fun selectAll(uid: Long?): Query<SQLMDForm> = selectAll(uid) { lastupdate, uid_, formId, sorting, generalform, formtype, taskformId, taskform_property, formName, formImage ->
    SQLMDForm(
      lastupdate,
      uid_,
      formId,
      sorting,
      generalform,
      formtype,
      taskformId,
      taskform_property,
      formName,
      formImage
    )
  }

  /**
   * Maps columns exactly as selectAll does; only the WHERE clause in SelectFormsQuery differs.
   */
  override fun <T : Any> selectForms(uid: Long?, mapper: (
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
  ) -> T): Query<T> = SelectFormsQuery(uid) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  override fun selectForms(uid: Long?): Query<SQLMDForm> = selectForms(uid) { lastupdate, uid_, formId, sorting, generalform, formtype, taskformId, taskform_property, formName, formImage ->
    SQLMDForm(
      lastupdate,
      uid_,
      formId,
      sorting,
      generalform,
      formtype,
      taskformId,
      taskform_property,
      formName,
      formImage
    )
  }

  /**
   * Maps columns exactly as selectAll does; the filter lives in SelectStandardFormsOldQuery.
   */
  override fun <T : Any> selectStandardFormsOld(uid: Long?, mapper: (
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
  ) -> T): Query<T> = SelectStandardFormsOldQuery(uid) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  override fun selectStandardFormsOld(uid: Long?): Query<SQLMDForm> = selectStandardFormsOld(uid) { lastupdate, uid_, formId, sorting, generalform, formtype, taskformId, taskform_property, formName, formImage ->
    SQLMDForm(
      lastupdate,
      uid_,
      formId,
      sorting,
      generalform,
      formtype,
      taskformId,
      taskform_property,
      formName,
      formImage
    )
  }

  /**
   * It takes no arguments, so its SQL text never changes; it builds a plain Query with a fixed
   * identifier instead of a private subclass. Unlike selectStandardFormsOld, it has no uid filter
   * and orders by formtype first, then by sorting.
   */
  override fun <T : Any> selectStandardForms(mapper: (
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
  ) -> T): Query<T> = Query(329654225, selectStandardForms, driver, "SQLMDForm.sq",
      "selectStandardForms", "SELECT *\nFROM SQLMDForm WHERE (generalform = 1 OR formtype = 1) ORDER BY formtype,sorting") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  override fun selectStandardForms(): Query<SQLMDForm> = selectStandardForms { lastupdate, uid, formId, sorting, generalform, formtype, taskformId, taskform_property, formName, formImage ->
    SQLMDForm(
      lastupdate,
      uid,
      formId,
      sorting,
      generalform,
      formtype,
      taskformId,
      taskform_property,
      formName,
      formImage
    )
  }

  /**
   * Both keys are nullable; passing null for formId matches rows where formId IS NULL, not every
   * form.
   */
  override fun <T : Any> selectById(
    formId: Long?,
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
  ): Query<T> = SelectByIdQuery(formId, uid) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * The lambda renames formId and uid with a trailing underscore so they do not shadow this
   * method's own parameters.
   */
  override fun selectById(formId: Long?, uid: Long?): Query<SQLMDForm> = selectById(formId, uid) { lastupdate, uid_, formId_, sorting, generalform, formtype, taskformId, taskform_property, formName, formImage ->
    SQLMDForm(
      lastupdate,
      uid_,
      formId_,
      sorting,
      generalform,
      formtype,
      taskformId,
      taskform_property,
      formName,
      formImage
    )
  }

  override fun <T : Any> selectByFormtype(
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
  ): Query<T> = SelectByFormtypeQuery(formtype, uid) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  override fun selectByFormtype(formtype: Long?, uid: Long?): Query<SQLMDForm> = selectByFormtype(formtype, uid) { lastupdate, uid_, formId, sorting, generalform, formtype_, taskformId, taskform_property, formName, formImage ->
    SQLMDForm(
      lastupdate,
      uid_,
      formId,
      sorting,
      generalform,
      formtype_,
      taskformId,
      taskform_property,
      formName,
      formImage
    )
  }

  /**
   * The parameter order here, with sorting before generalform, matches the explicit column list in
   * the INSERT.
   */
  override fun insert(
    lastupdate: Long?,
    uid: Long?,
    formId: Long?,
    sorting: Long?,
    generalform: Long?,
    formtype: Long?,
    taskformId: Long?,
    taskform_property: Long?,
    formName: String?,
    formImage: String?
  ) {
    // The SQL text is constant, so a fixed identifier names one reusable statement; 10 is the
    // number of placeholders bound below.
    driver.execute(-1832753442, """
        |INSERT INTO SQLMDForm(lastupdate,
        |                        uid,
        |                        formId,
        |                        sorting,
        |                        generalform,
        |                        formtype,
        |                        taskformId,
        |                        taskform_property,
        |                        formName,
        |                        formImage)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Bind indexes start at 1 and follow the VALUES placeholders; a null Long or String
          // binds SQL NULL.
          bindLong(1, lastupdate)
          bindLong(2, uid)
          bindLong(3, formId)
          bindLong(4, sorting)
          bindLong(5, generalform)
          bindLong(6, formtype)
          bindLong(7, taskformId)
          bindLong(8, taskform_property)
          bindString(9, formName)
          bindString(10, formImage)
        }
    // notifyQueries calls this lambda to get the joined list; all six lists are included because a
    // new row can show up in any of the selects.
    notifyQueries(-1832753442, {database.sQLMDFormQueries.selectStandardFormsOld +
        database.sQLMDFormQueries.selectByFormtype +
        database.sQLMDFormQueries.selectStandardForms + database.sQLMDFormQueries.selectAll +
        database.sQLMDFormQueries.selectById + database.sQLMDFormQueries.selectForms})
  }

  /**
   * Parameters follow the placeholder order, with the eight SET values first and the two WHERE
   * keys last, not the INSERT column order.
   */
  override fun updateForm(
    lastupdate: Long?,
    sorting: Long?,
    generalform: Long?,
    formtype: Long?,
    taskformId: Long?,
    taskform_property: Long?,
    formName: String?,
    formImage: String?,
    formId: Long?,
    uid: Long?
  ) {
    // The identifier is null because the text takes four forms, one for each null/non-null mix of
    // formId and uid. Example: formId = 5, uid = null gives WHERE formId = ? AND uid IS ?, which
    // binds 5 and NULL.
    driver.execute(null, """
    |UPDATE SQLMDForm SET lastupdate = ?,
    |                       sorting = ?,
    |                       generalform = ?,
    |                       formtype = ?,
    |                       taskformId = ?,
    |                       taskform_property = ?,
    |                       formName = ?,
    |                       formImage = ? WHERE formId ${ if (formId == null) "IS" else "=" } ? AND uid ${ if (uid != null) "=" else "IS" } ?
    """.trimMargin(), 10) {
          bindLong(1, lastupdate)
          bindLong(2, sorting)
          bindLong(3, generalform)
          bindLong(4, formtype)
          bindLong(5, taskformId)
          bindLong(6, taskform_property)
          bindString(7, formName)
          bindString(8, formImage)
          // Positions 9 and 10 fill the WHERE placeholders; a null here binds NULL, which pairs
          // with the IS chosen above.
          bindLong(9, formId)
          bindLong(10, uid)
        }
    // An update can move a row into or out of any select's filter on generalform, formtype or uid,
    // so every list is notified.
    notifyQueries(-1069599022, {database.sQLMDFormQueries.selectStandardFormsOld +
        database.sQLMDFormQueries.selectByFormtype +
        database.sQLMDFormQueries.selectStandardForms + database.sQLMDFormQueries.selectAll +
        database.sQLMDFormQueries.selectById + database.sQLMDFormQueries.selectForms})
  }

  /**
   * Deletes the rows that match both keys; null arguments delete rows whose key is NULL, and when
   * no row matches, nothing is removed.
   */
  override fun DeleteForm(formId: Long?, uid: Long?) {
    // Uses the same null-to-IS switching as updateForm, hence the null identifier; formId = null,
    // uid = 3 gives WHERE formId IS ? AND uid = ?.
    driver.execute(null, """DELETE FROM SQLMDForm WHERE formId ${ if (formId == null) "IS" else "=" } ? AND uid ${ if (uid != null) "=" else "IS" } ?""",
        2) {
          bindLong(1, formId)
          bindLong(2, uid)
        }
    notifyQueries(-1310581036, {database.sQLMDFormQueries.selectStandardFormsOld +
        database.sQLMDFormQueries.selectByFormtype +
        database.sQLMDFormQueries.selectStandardForms + database.sQLMDFormQueries.selectAll +
        database.sQLMDFormQueries.selectById + database.sQLMDFormQueries.selectForms})
  }

  /**
   * Empties the whole table; the SQL has no parameters and never varies, so it uses a fixed
   * identifier.
   */
  override fun deleteAllForms() {
    driver.execute(-1310581037, "DELETE FROM SQLMDForm", 0)
    notifyQueries(-1310581037, {database.sQLMDFormQueries.selectStandardFormsOld +
        database.sQLMDFormQueries.selectByFormtype +
        database.sQLMDFormQueries.selectStandardForms + database.sQLMDFormQueries.selectAll +
        database.sQLMDFormQueries.selectById + database.sQLMDFormQueries.selectForms})
  }

  /**
   * An inner class, so it reads driver from the enclosing instance; it keeps the uid given at
   * creation and rebinds it each time it executes.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectAll, mapper) {
    /**
     * With a null uid the filter becomes uid IS ?, so selectAll(null) returns rows whose uid is
     * NULL, not every row.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDForm WHERE uid ${ if (uid == null) "IS" else "=" } ? ORDER BY sorting
    """.trimMargin(), 1) {
          bindLong(1, uid)
        }

    /**
     * The text is the .sq file name and the query label, which identifies the query in logs.
     */
    override fun toString(): String = "SQLMDForm.sq:selectAll"
  }

  private inner class SelectFormsQuery<out T : Any>(
    public val uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectForms, mapper) {
    /**
     * generalform = 0 also drops rows whose generalform is NULL, since NULL = 0 is never true.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDForm WHERE generalform = 0 AND uid ${ if (uid == null) "IS" else "=" } ? ORDER BY sorting
    """.trimMargin(), 1) {
          bindLong(1, uid)
        }

    override fun toString(): String = "SQLMDForm.sq:selectForms"
  }

  private inner class SelectStandardFormsOldQuery<out T : Any>(
    public val uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectStandardFormsOld, mapper) {
    /**
     * A row qualifies when either flag equals 1; a NULL in one flag does not drop the row if the
     * other is 1.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDForm WHERE (generalform = 1 OR formtype = 1) AND uid ${ if (uid == null) "IS" else "=" } ? ORDER BY sorting
    """.trimMargin(), 1) {
          bindLong(1, uid)
        }

    override fun toString(): String = "SQLMDForm.sq:selectStandardFormsOld"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val formId: Long?,
    public val uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    /**
     * Uses the same predicate as updateForm and DeleteForm, so a lookup finds the rows those
     * writes would touch.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDForm WHERE formId ${ if (formId == null) "IS" else "=" } ? AND uid ${ if (uid != null) "=" else "IS" } ?
    """.trimMargin(), 2) {
          bindLong(1, formId)
          bindLong(2, uid)
        }

    override fun toString(): String = "SQLMDForm.sq:selectById"
  }

  private inner class SelectByFormtypeQuery<out T : Any>(
    public val formtype: Long?,
    public val uid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByFormtype, mapper) {
    /**
     * A null formtype argument finds rows whose formtype is NULL; results are ordered by sorting
     * within the chosen formtype.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM SQLMDForm WHERE formtype ${ if (formtype == null) "IS" else "=" } ? AND uid ${ if (uid != null) "=" else "IS" } ? ORDER BY sorting
    """.trimMargin(), 2) {
          bindLong(1, formtype)
          bindLong(2, uid)
        }

    override fun toString(): String = "SQLMDForm.sq:selectByFormtype"
  }
}
