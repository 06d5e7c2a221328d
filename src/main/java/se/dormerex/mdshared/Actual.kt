/*
 * Android versions of shared helpers: logging under one tag, random UUIDs, key-value storage,
 * second-based time, file reading and the platform name. The three storage functions share one
 * private preferences file through appContext. That means setAppContext must run before any of
 * them, or the lateinit access throws. Times travel as whole seconds: getTimestampNow divides
 * milliseconds by 1000, and dateStringFromLong multiplies by 1000 again before formatting.
 */
package se.dormerex.mdshared

import android.content.Context
import android.util.Log
import se.dormerex.mdshared.sqldelight.MyDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val ApplicationDispatcher: CoroutineDispatcher = Dispatchers.Default
fun makeLog (mess:String ) { Log.i("MDDEBUG", mess) }
fun generateUUID(): String = UUID.randomUUID().toString()

fun saveValue(savekey:String, savevalue:String) {
    val sharedPreferences = appContext.getSharedPreferences("se.dormerex.assa", Context.MODE_PRIVATE)
    var editor = sharedPreferences.edit()
    editor.putString(savekey, savevalue);
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // following loadValue already sees the value.
    editor.apply();
}

fun loadValue(loadkey:String):String? {
    val sharedPreferences = appContext.getSharedPreferences("se.dormerex.assa", Context.MODE_PRIVATE)
    return sharedPreferences.getString(loadkey,null)
}
fun deleteValue(deletekey:String) {
    val sharedPreferences = appContext.getSharedPreferences("se.dormerex.assa", Context.MODE_PRIVATE)
    var editor = sharedPreferences.edit()
    editor.remove(deletekey)
    editor.apply()
}

/**
 * Returns the current instant in whole seconds.
 */
fun getTimestampNow():Long {
    val instance = Calendar.getInstance()
    return (instance.time.time) / 1000
}

fun dateStringFromLong(datelong : Long?, dateformat : String):String? {
    if (datelong != null) {
        val sdf = SimpleDateFormat(dateformat)
        // Seconds back to milliseconds, for example 90 becomes 90000.
        val date = Date(datelong * 1000)

        return sdf.format(date)
    } else {
        return null
    }
}

fun getLocalImage(imagename: String): ByteArray? {
    // Get content of file in directory
    val myFile = File(imagename)
    // A missing path yields null instead of throwing.
    return if (!myFile.exists()) {
        null
    } else myFile.readBytes()
}

fun createDb () : MyDatabase? {
    return null
}

fun platformName(): String {
    return "Android"
}
