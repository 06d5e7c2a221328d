/*
 * Supplies the semicolon-separated table that MDTranslate.transString splits into rows and
 * columns.
 */
package se.dormerex.mdshared

fun getFileString () : String {
    return ""
}
