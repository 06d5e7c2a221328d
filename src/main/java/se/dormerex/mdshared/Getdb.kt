package se.dormerex.mdshared

import android.content.Context
import com.squareup.sqldelight.android.AndroidSqliteDriver
import se.dormerex.mdshared.sqldelight.MyDatabase

/**
 * This must be set before getdb or any preference call, or lateinit access throws.
 */
lateinit var appContext: Context

// Renamed on the JVM only: the property's own setter already takes setAppContext there.
@JvmName("initAppContext")
fun setAppContext(context: Context) {
    appContext = context
}
/**
 * Creates "md.db" on first call and returns that same instance afterwards.
 */
fun getdb () : MyDatabase {
    if (db_instance != null) return db_instance!!

    val driver = AndroidSqliteDriver(MyDatabase.Schema, appContext, "md.db")

    db_instance = MyDatabase(driver)
    return db_instance!!
}
