/*
 * Single list entry that generateFromDB fills from a database row and save writes back by an
 * upsert keyed on itemId.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.getTimestampNow

@Serializable
class MDListItem {
    var list_id: Long? = null
    var itemId: Long? = null
    var itemName: String? = null

    fun generateFromDB(i_list_id: Long?,  i_itemId: Long?, i_itemName: String?) {

        this.list_id = i_list_id
        this.itemId = i_itemId
        this.itemName = i_itemName

    }

    /**
     * The list id passed in, not the stored list_id, is written. A row found by itemId is updated;
     * otherwise one is inserted, and both paths use the current timestamp.
     */
    fun save(i_list_id: Long?) {
        val eListItemQuery = getdb().sQLMDListItemQueries
        val eListItem = eListItemQuery.selectById(this.itemId).executeAsOneOrNull()
        if (eListItem == null)
            eListItemQuery.insert(getTimestampNow(), list_id = i_list_id, itemId = this.itemId, itemName = this.itemName)
        else
            eListItemQuery.updateListitem(getTimestampNow(), list_id = i_list_id, itemName = this.itemName, itemId = this.itemId)
    }
}
