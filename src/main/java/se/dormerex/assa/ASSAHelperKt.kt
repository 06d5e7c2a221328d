@file:JvmName("ASSAHelperKt")

package se.dormerex.assa

import se.dormerex.mdshared.models.MDFormElement

fun String?.getCleanedFileName(): String? {
   return this?.split('/')?.last()
}

fun MDFormElement?.isImageValue(): Boolean {
    val isSignature = (this?.elementType?.equals(MDFormElement.FormElementType.SIGNATURE.elemtype) == true)
    val isImage = (this?.elementType?.equals(MDFormElement.FormElementType.IMAGE.elemtype) == true)
    return (isSignature || isImage)
}
