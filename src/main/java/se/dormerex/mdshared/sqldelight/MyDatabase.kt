/*
 * Single entry point to the database, exposing one query object per table through properties that
 * all share Transacter, so work across several tables can run in one transaction. The companion
 * supplies the schema and builds instances through MyDatabase(driver), and both hand the work to
 * SharedCode helpers on this interface's class.
 */
package se.dormerex.mdshared.sqldelight

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import se.dormerex.mdshared.sqldelight.SharedCode.newInstance
import se.dormerex.mdshared.sqldelight.SharedCode.schema

interface MyDatabase : Transacter {
  val playerQueries: PlayerQueries

  val sQLASSADocumentQueries: SQLASSADocumentQueries

  val sQLASSAProductQueries: SQLASSAProductQueries

  val sQLASSAProductUsergroupQueries: SQLASSAProductUsergroupQueries

  val sQLMDFormElementQueries: SQLMDFormElementQueries

  val sQLMDFormPackageQueries: SQLMDFormPackageQueries

  val sQLMDFormQueries: SQLMDFormQueries

  val sQLMDFormUsergroupQueries: SQLMDFormUsergroupQueries

  val sQLMDListItemQueries: SQLMDListItemQueries

  val sQLMDListQueries: SQLMDListQueries

  val sQLMDMessageQueries: SQLMDMessageQueries

  val sQLMDPackageQueries: SQLMDPackageQueries

  val sQLMDPackageValueQueries: SQLMDPackageValueQueries

  val sQLMDProjectQueries: SQLMDProjectQueries

  val sQLMDUserQueries: SQLMDUserQueries

  val sQLMDUserUsergroupQueries: SQLMDUserUsergroupQueries

  companion object {
    /**
     * Read through a getter on each access instead of being stored in the companion.
     */
    val Schema: SqlDriver.Schema
      get() = MyDatabase::class.schema

    operator fun invoke(driver: SqlDriver): MyDatabase = MyDatabase::class.newInstance(driver)
  }
}
