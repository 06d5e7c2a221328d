/*
 * Holds the search text shared by every search row; it is null when cleared.
 */
package se.dormerex.assa.screens.main

object SearchField {
    var text: String?  = null
}
