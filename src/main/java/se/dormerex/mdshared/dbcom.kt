/*
 * getdb caches its single MyDatabase in db_instance, while dbcom.cdb is filled only through
 * setupDB.
 */
package se.dormerex.mdshared

import se.dormerex.mdshared.sqldelight.MyDatabase

var db_instance : MyDatabase? = null

object dbcom {
    var cdb : MyDatabase? = null
    fun setupDB (db : MyDatabase) {
        cdb = db
    }

    fun getForm () {
    }
}
