package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

import se.dormerex.mdshared.sqldelight.SQLMDFormElement
import se.dormerex.mdshared.sqldelight.SQLMDFormElementQueries

internal class SQLMDFormElementQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLMDFormElementQueries {
  internal val selectById: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByFormId: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are named, not read with SELECT *, because an upgraded database holds maxchars as its
   * last column while a new one holds it after elementUnit.
   */
  private val columns = """lastupdate, form_id, sorting, elementid, elementName, elementType,
    |elementUnit, maxchars, elementList_id, elementSubform_id, elementDisplayimage, elementTagname,
    |element_show, elementOptionalValue, elementEditableValue, elementProperties""".trimMargin()

  private val rowMapper: (SqlCursor) -> SQLMDFormElement = { cursor ->
    SQLMDFormElement(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getString(15)
    )
  }

  override fun selectById(elementid: Long?): Query<SQLMDFormElement> = SelectByIdQuery(elementid, rowMapper)

  override fun selectByFormId(form_id: Long?): Query<SQLMDFormElement> = SelectByFormIdQuery(form_id, rowMapper)

  override fun insert(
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
  ) {
    // Binds follow the column list, where form_id comes before sorting.
    driver.execute(-1254372613, """
        |INSERT INTO SQLMDFormElement($columns)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          bindLong(1, timestamp)
          bindLong(2, form_id)
          bindLong(3, sorting)
          bindLong(4, elementid)
          bindString(5, elementName)
          bindLong(6, elementType)
          bindString(7, elementUnit)
          bindLong(8, maxchars)
          bindLong(9, elementList_id)
          bindLong(10, elementSubform_id)
          bindString(11, elementDisplayimage)
          bindString(12, elementTagname)
          bindLong(13, element_show)
          bindLong(14, elementOptionalValue)
          bindLong(15, elementEditableValue)
          bindString(16, elementProperties)
        }
    notifyQueries(-1254372613, {database.sQLMDFormElementQueries.selectById +
        database.sQLMDFormElementQueries.selectByFormId})
  }

  override fun updateFormelement(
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
  ) {
    driver.execute(null, """
    |UPDATE SQLMDFormElement SET lastupdate = ?,
    |                       sorting = ?,
    |                       form_id = ?,
    |                       elementName = ?,
    |                       elementType = ?,
    |                       elementUnit = ?,
    |                       maxchars = ?,
    |                       elementList_id = ?,
    |                       elementSubform_id = ?,
    |                       elementDisplayimage = ?,
    |                       elementTagname = ?,
    |                       element_show = ?,
    |                       elementOptionalValue = ?,
    |                       elementEditableValue = ?,
    |                       elementProperties = ? WHERE elementid ${ if (elementid == null) "IS" else "=" } ?
    """.trimMargin(), 16) {
          bindLong(1, timestamp)
          bindLong(2, sorting)
          bindLong(3, form_id)
          bindString(4, elementName)
          bindLong(5, elementType)
          bindString(6, elementUnit)
          bindLong(7, maxchars)
          bindLong(8, elementList_id)
          bindLong(9, elementSubform_id)
          bindString(10, elementDisplayimage)
          bindString(11, elementTagname)
          bindLong(12, element_show)
          bindLong(13, elementOptionalValue)
          bindLong(14, elementEditableValue)
          bindString(15, elementProperties)
          bindLong(16, elementid)
        }
    notifyQueries(1606094123, {database.sQLMDFormElementQueries.selectById +
        database.sQLMDFormElementQueries.selectByFormId})
  }

  override fun DeleteFormelement(elementid: Long?) {
    driver.execute(null, """DELETE FROM SQLMDFormElement WHERE elementid ${ if (elementid == null) "IS" else "=" } ?""", 1) {
          bindLong(1, elementid)
        }
    notifyQueries(-447618843, {database.sQLMDFormElementQueries.selectById +
        database.sQLMDFormElementQueries.selectByFormId})
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val elementid: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectById, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT $columns
    |FROM SQLMDFormElement WHERE elementid ${ if (elementid == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
          bindLong(1, elementid)
        }

    override fun toString(): String = "SQLMDFormElement.sq:selectById"
  }

  private inner class SelectByFormIdQuery<out T : Any>(
    public val form_id: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByFormId, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT $columns
    |FROM SQLMDFormElement WHERE form_id ${ if (form_id == null) "IS" else "=" } ? ORDER BY sorting
    """.trimMargin(), 1) {
          bindLong(1, form_id)
        }

    override fun toString(): String = "SQLMDFormElement.sq:selectByFormId"
  }
}
