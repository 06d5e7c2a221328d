package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

import se.dormerex.mdshared.sqldelight.SQLASSADocumentQueries

/**
 * Declares no statements; offers only transaction support through TransacterImpl.
 */
internal class SQLASSADocumentQueriesImpl(
  private val database: MyDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), SQLASSADocumentQueries
