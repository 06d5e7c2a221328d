/*
 * Declares an empty class in the dialogs package, with no members or behavior.
 */
package se.dormerex.assa.components.dialogs

class ChangePasswordDialogKt
