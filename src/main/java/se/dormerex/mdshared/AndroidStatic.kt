/*
 * Process-wide holder for one optional AndroidHelper, null until some code assigns it.
 */
package se.dormerex.mdshared

object AndroidStatic {

    var thehelper : AndroidHelper? = null

}
