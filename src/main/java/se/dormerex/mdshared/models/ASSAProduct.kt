/*
 * Keeps a product in step with its row in the local SQLDelight database. generateFromDB copies a
 * row's columns into the fields. save inserts the row or updates it, marking it with the current
 * user's id and a timestamp, and then saves each attached usergroup link. delete removes the row
 * for the current user.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable
import se.dormerex.mdshared.getTimestampNow
import se.dormerex.mdshared.getdb
import se.dormerex.mdshared.loadValue
import se.dormerex.mdshared.sqldelight.SQLASSAProduct

@Serializable
class ASSAProduct {
    var product_id:Long? = null
    var productname:String? = null
    var productidentifier:String? = null
    var form_id:Long? = null
    var dopform_id:Long? = null

    var productUsergroups:List<ASSAProductUsergroup>? = null

    fun generateFromDB(db_p: SQLASSAProduct) {
        this.product_id = db_p.product_id
        this.productname = db_p.productname
        this.productidentifier = db_p.productidentifier
        this.form_id = db_p.form_id
        this.dopform_id = db_p.dopform_id
    }

    fun save()  {
        // Throws before any database write if no current user id is stored or the stored value is
        // not numeric.
        val forUser = loadValue("currentuser_uid")!!.toLong()

        // A row found for this product_id means update; a missing row means insert.
        if(getdb().sQLASSAProductQueries.selectById(this.product_id).executeAsOneOrNull() == null) {

            getdb().sQLASSAProductQueries.insert(getTimestampNow(), forUser, this.product_id, this.productname, this.productidentifier, this.form_id, this.dopform_id)
        } else {

            getdb().sQLASSAProductQueries.updateProduct(getTimestampNow(), this.productname, this.productidentifier, this.form_id, this.dopform_id, this.product_id, forUser)
        }

        // Links are saved only after the product row, and a null list saves none.
        productUsergroups?.forEach { c ->
            c.save()
        }
    }

    fun delete()  {
        val forUser = loadValue("currentuser_uid")!!.toLong()

            getdb().sQLASSAProductQueries.DeleteProduct(this.product_id, forUser)

    }
}
