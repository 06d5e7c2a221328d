@file:JvmName("MyDatabaseImplKt")

package se.dormerex.mdshared.sqldelight.SharedCode

import com.squareup.sqldelight.db.SqlDriver

import kotlin.reflect.KClass

import se.dormerex.mdshared.sqldelight.MyDatabase

/**
 * Lets callers reach the schema as MyDatabase::class.schema without touching the internal class.
 */
public val KClass<MyDatabase>.schema: SqlDriver.Schema
  get() = MyDatabaseImpl.Schema

/**
 * MyDatabase::class.newInstance(driver) returns a MyDatabaseImpl bound to that driver.
 */
public fun KClass<MyDatabase>.newInstance(driver: SqlDriver): MyDatabase = MyDatabaseImpl(driver)
