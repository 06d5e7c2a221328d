/*
 * Mirrors the storage functions' signatures; these bodies keep nothing, and loading returns null.
 */
package se.dormerex.mdshared

class AndroidHelper {
    fun saveValue(savekey: String, savevalue:String) {

    }
    fun loadValue(loadkey:String) : String? {
        return null
    }
    fun deleteValue(deletekey: String) {

    }
}
