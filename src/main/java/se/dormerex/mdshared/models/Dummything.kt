/*
 * Serializable holder of an optional title and amount, with a decorated title.
 */
package se.dormerex.mdshared.models

import kotlinx.serialization.Serializable

@Serializable
class Dummything () {
    public var title: String? = null
    public var amount: Int? = null

    public fun prettyTitle(): String {
        // A null title concatenates as "null", giving "** null **".
        return "** " + title + " **"
    }
}
