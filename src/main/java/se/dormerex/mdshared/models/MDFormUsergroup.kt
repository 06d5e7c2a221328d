package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.getdb

@Serializable
class MDFormUsergroup {
    var usergroup_id: Long? = null

    fun save(formId: Long?) {
        // Inserts the form/usergroup pair only when absent, so saving twice adds no duplicate.
        if(getdb().sQLMDFormUsergroupQueries.selectById(this.usergroup_id, formId).executeAsOneOrNull() == null) {
            getdb().sQLMDFormUsergroupQueries.insert(getTimestampNow(), formId, this.usergroup_id)
        }
    }
}
