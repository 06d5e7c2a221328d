/*
 * Declares an empty class with no members, state or behaviour.
 */
package se.dormerex.assa.screens.main.fragments.messages

class MessageFragmentKt
