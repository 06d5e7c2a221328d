/*
 * Declares two private string keys for stored login data.
 */
package se.dormerex.assa.extension

private const val PREF_KEY = "se.dormerex.assa_magicaldocuments"
private const val LAST_USER_KEY = "se.dormerex.assa_magicaldocuments.USER_KEY"
