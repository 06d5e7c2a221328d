/*
 * Serializable message record whose fields all default to null, so absent keys decode to null;
 * links and pdfs are string-to-string maps.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable

@Serializable
class MDMessage {
    var messageid:Int? = null
    var messagedate:String? = null
    var title:String? = null
    var pushText:String? = null
    var message:String? = null
    var read:Boolean? = null
    var links:MutableMap<String,String>? = null
    var pdfs:MutableMap<String,String>? = null
}
