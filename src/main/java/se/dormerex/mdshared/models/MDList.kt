/*
 * Serializable list model that loads itself and its items from the SQLDelight database and writes
 * them back. generateFromDB copies id and name from a row, then queries item rows by that id and
 * builds one MDListItem per row; save upserts the list row, then saves each item under the same
 * list id.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.makeLog
import se.dormerex.mdshared.sqldelight.SQLMDList
import se.dormerex.mdshared.getTimestampNow

@Serializable
class MDList  {
    var listId: Long? = null
    var listName: String? = null
    var listItems: MutableList<MDListItem>? = null

    fun generateFromDB(db_f: SQLMDList) {

        this.listId = db_f.listId
        this.listName = db_f.listName

        // This must run after listId is set, because the item query filters on it.
        val lstItems = getdb().sQLMDListItemQueries.selectByListId(list_id = this.listId).executeAsList()


        makeLog("GENERATE LIST ITEMS "+lstItems.size)

        var nuItems = arrayListOf<MDListItem>()
        for (item in lstItems) {

            val itemId = item.itemId
            val itemName = item.itemName

            print (itemName)
            val mdlistitem = MDListItem()
            mdlistitem.generateFromDB(this.listId, itemId, itemName)

            nuItems.add(mdlistitem)
        }
        this.listItems =nuItems

    }

    fun save() {

        val eListQuery = getdb().sQLMDListQueries

        val eList = eListQuery.selectById(listId).executeAsOneOrNull()
        // Upsert: if no row matches listId, one is inserted; otherwise it is updated. Either way
        // it gets the current timestamp.
        if (eList == null)
            eListQuery.insert(getTimestampNow(), listId = listId, listName = this.listName)
        else
            eListQuery.updateList(getTimestampNow(), listName = this.listName, listId = listId)


        // A null listItems skips item saving. Each item is saved under this list's id rather than
        // its own list_id field.
        this.listItems?.forEach { item ->
            makeLog("SAVE LISTITEM " + item.itemName)
            item.save(i_list_id = this.listId)

        }


    }
}
