/*
 * Builds a greeting that embeds the platform name, for example Kotlin Runs on ***Android***.
 */
package se.dormerex.mdshared

fun createApplicationScreenMessage() : String {
    return "Kotlin Runs on ***" + platformName() + "***"
}
