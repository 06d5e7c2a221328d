/*
 * Chooses which packages the main list shows: unsubmitted, submitted, or title-filtered.
 */
package se.dormerex.assa.screens.main

sealed class ListMode {
    object Projects : ListMode()
    object Archived: ListMode()
    class Filtered(val filter: String, val projects: Boolean = true) : ListMode()
}
