/*
 * Caches images fetched by URL in the app's private "images" directory, named after the last path
 * segment of the URL, and adds two small extensions for file names and form elements. getImage
 * passes an existing cached file straight to its completion. Otherwise it launches a coroutine on
 * the main dispatcher that downloads on the IO dispatcher and hands the file, or null, to the
 * completion on the main thread. All of these coroutines are children of the helper's single Job.
 */
package se.dormerex.assa

import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import se.dormerex.assa.extension.isNetworkConnected
import se.dormerex.mdshared.models.MDFormElement

class ASSAHelper: CoroutineScope {

    /**
     * Combined with Dispatchers.Main below, so a launch without its own dispatcher runs on the
     * main thread.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun getImage(context: Context, imageUrl: String, completion: (File?) -> Unit) {
        // For "a/b/photo.png" the name is "photo.png". A URL ending in '/' gives an empty name,
        // which returns null before any disk access.
        val fileName = imageUrl.split('/').last()
        if(fileName.isEmpty()) {
            completion(null)
            return
        }

        try {
            val cw = ContextWrapper(context.applicationContext)
            val directory = cw.getDir("images", Context.MODE_PRIVATE)
            val file = File(directory, fileName)

             // A hit completes synchronously on the caller's thread, with no coroutine started.
             if(file.exists() || file.isFile) {
                completion(file)
             } else {
                 launch(Dispatchers.Main) {
                     val downloadFile = async(Dispatchers.IO) {
                         // When offline, or when the check gives null, the block falls through and
                         // the completion receives null.
                         if (context.isNetworkConnected() == true) {
                             try {
                                 URL(imageUrl).openStream().use { input ->
                                     FileOutputStream(file).use { output ->
                                         input.copyTo(output)
                                     }
                                 }
                                 return@async file
                             } catch (exception: Exception) {
                                 // A part-written file would later pass for the cached image
                                 Log.e("GetImage", exception.toString())
                                 file.delete()
                             }
                         }
                         return@async null
                     }
                     // await suspends the main-thread coroutine without blocking it, so the
                     // completion always runs on the main thread.
                     completion(downloadFile.await())
                 }
             }
        } catch(exception: Exception) {
            // Failures from getDir or File creation are only logged here.
            Log.e("GetImage", exception.toString())
        }
    }
}

/**
 * Applies the same naming rule as getImage: "a/b.png" gives "b.png", and a null receiver gives
 * null.
 */
fun String?.getCleanedFileName(): String? {
   return this?.split('/')?.last()
}

/**
 * True only for SIGNATURE or IMAGE element types. A null receiver or a null elementType gives
 * false.
 */
fun MDFormElement?.isImageValue(): Boolean {
    val isSignature = (this?.elementType?.equals(MDFormElement.FormElementType.SIGNATURE.elemtype) == true)
    val isImage = (this?.elementType?.equals(MDFormElement.FormElementType.IMAGE.elemtype) == true)
    return (isSignature || isImage)
}
