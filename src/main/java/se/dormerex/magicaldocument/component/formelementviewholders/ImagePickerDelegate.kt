/*
 * Asks outside code to pick an image for an element, returning the file through `func`.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import java.io.File

import se.dormerex.mdshared.models.MDFormElement

interface ImagePickerDelegate {
    fun pickImage(formele: MDFormElement, func: (File) -> Unit)
}
