/*
 * Serializable document record, and filename joins title and id, so a title of Manual with id 7
 * gives Manual7.pdf.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable

@Serializable
class ASSADocument {
    var document_id: Int? = null
    var title: String? = null
    var type: Int? = null
    var url: String? = null
    val filename : String
        get() = title + document_id + ".pdf"
}
