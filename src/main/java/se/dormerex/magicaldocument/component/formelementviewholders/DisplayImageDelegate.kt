/*
 * Lets a row pass a tapped image's file to code that shows it.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import java.io.File

interface DisplayImageDelegate {
    fun showImage(imageFile: File)
}
