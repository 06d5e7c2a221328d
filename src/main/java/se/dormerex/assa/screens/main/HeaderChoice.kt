/*
 * Enumerates four header options: QR, PRODUCT, ADD and SETTINGS.
 */
package se.dormerex.assa.screens.main

enum class HeaderChoice {
    QR,
    PRODUCT,
    ADD,
    SETTINGS
}
