/*
 * Defines the database entry point and its SQL schema. MyDatabaseImpl bundles one query object per
 * table, all built over the same driver and all given this instance as their transacter. The
 * nested Schema object creates the version-7 tables on a new database and upgrades older ones step
 * by step. Outside callers reach both through the KClass extensions, because the implementation
 * class is internal. The create statements and the migrate blocks must describe the same final
 * table shapes.
 */
package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

import kotlin.reflect.KClass

import se.dormerex.mdshared.sqldelight.MyDatabase

/**
 * Exposes the schema through MyDatabase::class, so a driver can be given it when opening a
 * database without naming the internal implementation.
 */
public val KClass<MyDatabase>.schema: SqlDriver.Schema
  get() = MyDatabaseImpl.Schema

/**
 * Builds the database over an already opened driver; every query object below shares that driver.
 */
public fun KClass<MyDatabase>.newInstance(driver: SqlDriver): MyDatabase = MyDatabaseImpl(driver)

/**
 * Inherits transaction handling from TransacterImpl and hands itself to each query object below,
 * along with the driver.
 */
internal class MyDatabaseImpl(
  driver: SqlDriver
) : TransacterImpl(driver), MyDatabase {
  // Query objects are created eagerly, in declaration order, when the database is constructed;
  // each receives this instance and the same driver.
  public override val playerQueries: PlayerQueriesImpl = PlayerQueriesImpl(this, driver)

  public override val sQLASSADocumentQueries: SQLASSADocumentQueriesImpl =
      SQLASSADocumentQueriesImpl(this, driver)

  public override val sQLASSAProductQueries: SQLASSAProductQueriesImpl =
      SQLASSAProductQueriesImpl(this, driver)

  public override val sQLASSAProductUsergroupQueries: SQLASSAProductUsergroupQueriesImpl =
      SQLASSAProductUsergroupQueriesImpl(this, driver)

  public override val sQLMDFormQueries: SQLMDFormQueriesImpl = SQLMDFormQueriesImpl(this, driver)

  public override val sQLMDFormElementQueries: SQLMDFormElementQueriesImpl =
      SQLMDFormElementQueriesImpl(this, driver)

  public override val sQLMDFormPackageQueries: SQLMDFormPackageQueriesImpl =
      SQLMDFormPackageQueriesImpl(this, driver)

  public override val sQLMDFormUsergroupQueries: SQLMDFormUsergroupQueriesImpl =
      SQLMDFormUsergroupQueriesImpl(this, driver)

  public override val sQLMDListQueries: SQLMDListQueriesImpl = SQLMDListQueriesImpl(this, driver)

  public override val sQLMDListItemQueries: SQLMDListItemQueriesImpl =
      SQLMDListItemQueriesImpl(this, driver)

  public override val sQLMDMessageQueries: SQLMDMessageQueriesImpl =
      SQLMDMessageQueriesImpl(this, driver)

  public override val sQLMDPackageQueries: SQLMDPackageQueriesImpl =
      SQLMDPackageQueriesImpl(this, driver)

  public override val sQLMDPackageValueQueries: SQLMDPackageValueQueriesImpl =
      SQLMDPackageValueQueriesImpl(this, driver)

  public override val sQLMDProjectQueries: SQLMDProjectQueriesImpl =
      SQLMDProjectQueriesImpl(this, driver)

  public override val sQLMDUserQueries: SQLMDUserQueriesImpl = SQLMDUserQueriesImpl(this, driver)

  public override val sQLMDUserUsergroupQueries: SQLMDUserUsergroupQueriesImpl =
      SQLMDUserUsergroupQueriesImpl(this, driver)

  // Holds the version and DDL for the whole database: create builds the final shape in one pass,
  // and migrate replays only the changes between two versions.
  public object Schema : SqlDriver.Schema {
    // Must be one more than the highest step guarded in migrate. Adding a table or column means a
    // new migrate block plus raising this number, or existing installs never receive the change.
    public override val version: Int
      get() = 7

    // Builds every table in its current version-7 form, so columns that migrate adds later, such
    // as maxchars, usergroup and parentgroup, are already present here and must not be migrated
    // again on a fresh database.
    public override fun create(driver: SqlDriver): Unit {
      // Passing null as identifier leaves the statement uncached, and 0 says no parameters are
      // bound. None of these tables has a primary key, and every column outside hockeyPlayer
      // accepts null.
      driver.execute(null, """
          |CREATE TABLE SQLMDFormElement (
          |  lastupdate INTEGER,
          |  form_id INTEGER,
          |  sorting INTEGER,
          |  elementid INTEGER,
          |  elementName TEXT,
          |  elementType INTEGER,
          |  elementUnit TEXT,
          |  maxchars INTEGER,
          |  elementList_id INTEGER,
          |  elementSubform_id INTEGER,
          |  elementDisplayimage TEXT,
          |  elementTagname TEXT,
          |  element_show INTEGER,
          |  elementOptionalValue INTEGER,
          |  elementEditableValue INTEGER,
          |  elementProperties TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLASSADocument (
          |  lastupdate INTEGER,
          |  uid INTEGER,
          |  document_id INTEGER,
          |  title TEXT,
          |  type INTEGER,
          |  url TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDFormUsergroup (
          |  lastupdate INTEGER,
          |  form_id INTEGER,
          |  group_id INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDUser (
          |  lastupdate INTEGER,
          |  uid INTEGER,
          |  email TEXT,
          |  name TEXT,
          |  useraccess INTEGER,
          |  stateboxdefaulton INTEGER,
          |  submitcustomer INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDList (
          |  lastupdate INTEGER,
          |  listId INTEGER,
          |  listName TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDuserUsergroup (
          |  lastupdate INTEGER,
          |  user_uid INTEGER,
          |  groupid INTEGER,
          |  groupname TEXT,
          |  parentgroup INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDPackage (
          |  lastupdate INTEGER,
          |  uid INTEGER,
          |  package_uuid TEXT,
          |  packageCount INTEGER,
          |  project_id INTEGER,
          |  submitted INTEGER,
          |  submitdate INTEGER,
          |  sendtoemail TEXT,
          |  usergroup INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDPackageValue (
          |  lastupdate INTEGER,
          |  value_uuid TEXT,
          |  package_id TEXT,
          |  form_id INTEGER,
          |  element_id INTEGER,
          |  stringvalue TEXT,
          |  doublevalue REAL,
          |  datevalue INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLASSAProductUsergroup (
          |  lastupdate INTEGER,
          |  product_id INTEGER,
          |  group_id INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDMessage (
          |  lastupdate INTEGER,
          |  uid INTEGER,
          |  messageid INTEGER,
          |  messagedate INTEGER,
          |  title TEXT,
          |  pushText TEXT,
          |  message TEXT,
          |  read INTEGER,
          |  links TEXT,
          |  pdfs TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLASSAProduct (
          |  lastupdate INTEGER,
          |  uid INTEGER,
          |  product_id INTEGER,
          |  productname TEXT,
          |  productidentifier TEXT,
          |  form_id INTEGER,
          |  dopform_id INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDFormPackage (
          |  lastupdate INTEGER,
          |  package_id TEXT,
          |  formpackage_id TEXT,
          |  form_id INTEGER,
          |  extraform INTEGER,
          |  connect_to_formpackage TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDListItem (
          |  lastupdate INTEGER,
          |  list_id INTEGER,
          |  itemId INTEGER,
          |  itemName TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE hockeyPlayer (
          |  player_number INTEGER NOT NULL,
          |  full_name TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDForm (
          |  lastupdate INTEGER,
          |  uid INTEGER,
          |  formId INTEGER,
          |  sorting INTEGER,
          |  generalform INTEGER,
          |  formtype INTEGER,
          |  taskformId INTEGER,
          |  taskform_property INTEGER,
          |  formName TEXT,
          |  formImage TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SQLMDProject (
          |  lastupdate INTEGER,
          |  uid INTEGER,
          |  projectId INTEGER,
          |  projectTask INTEGER,
          |  title TEXT,
          |  submitCount INTEGER,
          |  expireDate INTEGER
          |)
          """.trimMargin(), 0)
      // The index speeds lookups by full_name in hockeyPlayer; it is created only here, since
      // migrate never touches this table.
      driver.execute(null, """
          |CREATE INDEX hockeyPlayer_full_name ON hockeyPlayer(full_name)
          """.trimMargin(), 0)
      // Seeds one row only when the database is created from scratch; databases reached through
      // migrate get no such row.
      driver.execute(null, """
          |INSERT INTO hockeyPlayer (player_number, full_name)
          |VALUES (15, 'Ryan Getzlaf')
          """.trimMargin(), 0)
    }

    // Each block applies one version step when the range from oldVersion to newVersion crosses it.
    // For example, oldVersion 3 and newVersion 7 skips the first block and runs the four steps for
    // versions 3 to 6 in order.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ): Unit {
      // This step from version 2 adds SQLMDFormUsergroup, which databases at version 2 or lower
      // lack.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE SQLMDFormUsergroup (
            |  lastupdate INTEGER,
            |  form_id INTEGER,
            |  group_id INTEGER
            |)
            """.trimMargin(), 0)
      }
      // ALTER TABLE ADD appends the column with null in every existing row, matching the nullable
      // declaration in create.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """
            |ALTER TABLE SQLMDPackage ADD usergroup INTEGER
            """.trimMargin(), 0)
      }
      // Rows already stored get a null parentgroup until rewritten, so readers must handle null
      // there.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """
            |ALTER TABLE SQLMDuserUsergroup ADD parentgroup INTEGER
            """.trimMargin(), 0)
      }
      // Uses the same columns as the create statement for SQLASSAProductUsergroup; the two copies
      // must stay identical.
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, """
            |CREATE TABLE SQLASSAProductUsergroup (
            |  lastupdate INTEGER,
            |  product_id INTEGER,
            |  group_id INTEGER
            |)
            """.trimMargin(), 0)
      }
      // This is the last step, bringing a version 6 database to version 7; it runs before any
      // newer step appended below.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, """
            |ALTER TABLE SQLMDFormElement ADD maxchars INTEGER
            """.trimMargin(), 0)
      }
    }
  }
}
