/*
 * Links a product to a usergroup; save inserts the pair only when no row for it exists, so saving
 * twice adds no duplicate.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.makeLog

@Serializable
class ASSAProductUsergroup {
    var product_id:Long? = null
    var usergroup_id:Long? = null


    fun save() {
        // The lookup takes usergroup_id before product_id, and an existing pair is left unchanged.
        if(getdb().sQLASSAProductUsergroupQueries.selectById(this.usergroup_id, this.product_id).executeAsOneOrNull() == null) {
            makeLog("FORMUSERGROUP save 2")
            getdb().sQLASSAProductUsergroupQueries.insert(getTimestampNow(), this.product_id, this.usergroup_id)
        }
    }
}
