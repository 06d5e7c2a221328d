/*
 * An empty class with no members or behavior.
 */
package se.dormerex.assa.screens.main.fragments.partsend

class ContactsListAdapterKt {
}
