/*
 * Shows the document list and opens a tapped entry: web links go to a browser chooser, and PDFs
 * are downloaded once into a shared Documents subfolder and then handed to a PDF viewer. The
 * fragment is its own coroutine scope on the IO dispatcher. onResume creates a fresh job and loads
 * the list, and onPause cancels that job, which stops a running download and any UI update not yet
 * started. Work that touches views is launched on Dispatchers.Main from the IO coroutines.
 * loadDocuments fills the adapter, and the adapter reports taps back through mOnItemClick.
 */
package se.dormerex.assa.screens.main.fragments.documents

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.ASSADocument

/**
 * A fragment representing a list of Items.
 */
class DocumentFragment : Fragment(), CoroutineScope {

    /**
     * Replaced in onResume because a cancelled job cannot be reused; anything launched on it after
     * cancel never starts.
     */
    var job: CompletableJob = Job()
    /**
     * Every launch in this class runs on IO unless it names Dispatchers.Main itself.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.IO + job

    companion object {
        fun newInstance() =
            DocumentFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installs a process-wide VM policy built from an empty builder, so no VM checks are
        // enabled while it stands; it outlives this fragment.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_document_list, container, false)

        // Set the adapter
        if (root.findViewById<RecyclerView>(R.id.list) != null) {
            with(root.findViewById<RecyclerView>(R.id.list)) {
                layoutManager = LinearLayoutManager(context)
                // The adapter is lazy, so first reaching it here builds it with mOnItemClick,
                // which is already set once the constructor has run.
                adapter = this@DocumentFragment.adapter
            }
        }
        return root
    }

    override fun onResume() {
        super.onResume()

        job = Job()
        // The list is reloaded every time the screen comes back to the foreground.
        loadDocuments()
    }

    override fun onPause() {
        super.onPause()

        // A download in progress then throws from ensureActive, and its partial file is deleted in
        // the catch.
        job.cancel()
    }

    private fun openWebLink(document : ASSADocument){
        val openURL = document.url
        var intent = Intent.createChooser(
            Intent(Intent.ACTION_VIEW, Uri.parse(openURL)),
            getString(R.string.chooser_title)

        )

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun openPDF(document: ASSADocument){
        launch{

            val filename = document.filename
            // Each document keeps the same name here, so a second tap opens the stored file
            // without downloading again.
            val path = File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS ), "ASSADocuments")
            val file = File(path, filename)

            // Refuses names that resolve outside the folder: "a.pdf" becomes
            // .../ASSADocuments/a.pdf and passes, while "../a.pdf" resolves to .../Documents/a.pdf
            // and is refused.
            if (!file.canonicalPath.startsWith(path.canonicalPath + File.separator)) {
                Log.e("Document", "Document id: " + document.document_id + " has an invalid filename")
                return@launch
            }

            // Already downloaded: open the cached copy
            if(file.exists()){
                launch(Dispatchers.Main){
                    openPdfFile(file)
                }
                return@launch
            }

            launch(Dispatchers.Main){
                view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }


            try {
                val url = URL(document.url)
                // The cast fails for any non-https URL, and the ClassCastException is logged by
                // the catch below.
                val connection : HttpsURLConnection =  url.openConnection() as HttpsURLConnection
                connection.connect()
                val input = BufferedInputStream(connection.inputStream, 8192)
                // Created only after the connection succeeds, so a failed connection creates no
                // folder.
                if(!path.exists()){
                    path.mkdirs()
                }
                val output = FileOutputStream(file)

                input.use { output.use {
                    val buf = ByteArray(1024)
                    var bytesRead =  input.read(buf)
                    // read returns -1 at end of stream, and each pass writes only the bytesRead bytes actually
                    // read. Leaving the screen stops it.
                    while(bytesRead != -1 ){
                        ensureActive()
                        output.write(buf, 0, bytesRead)
                        bytesRead = input.read(buf)
                    }
                    output.flush()
                } }
            } catch (exception: Exception) {
                // A failed or stopped download leaves no part-written file to pass for the cached copy
                Log.e("Document", "Document id: " + document.document_id + " " + exception)
                file.delete()
                // view may already be gone here, so both calls are null-safe.
                activity?.runOnUiThread { view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE }
                return@launch
            }

            // Opens the file only if it is present after the copy.
            if(file.exists()){
                launch(Dispatchers.Main){
                    view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    openPdfFile(file)
                }

            }

        }
    }

    /**
     * Starts the chooser only if some app handles the PDF type; otherwise the tap does nothing.
     * The check queries a type-only intent, not the intent carrying the file.
     */
    internal fun openPdfFile(file: File){
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.fromFile(file), "application/pdf")


        val pm = requireContext().packageManager
        val pdfTypeIntent = Intent(Intent.ACTION_VIEW)
        pdfTypeIntent.type = "application/pdf"

        val title = "Choose"
        val chooser = Intent.createChooser(intent, title)
        val resInfo = pm.queryIntentActivities(pdfTypeIntent, 0)
        if (resInfo.size > 0)
            requireContext().startActivity(chooser)
    }

    private val adapter : DocumentRecyclerViewAdapter by lazy{
        DocumentRecyclerViewAdapter(mOnItemClick)
    }

    // Type 0 is a web link, type 1 a PDF document
    private val mOnItemClick: (ASSADocument) -> Unit = { document ->
        if (document.type == null) {
            // Entries without a type or URL are only logged, and a type other than 0 or 1 is
            // ignored without a message.
            Log.e("Document", "Document id: " + document.document_id + " contains no Type")
        } else if (document.url == null) {
            Log.e("Documenbt", "Document id: " + document.document_id + " contains no URL")
        } else if (document.type == 0) {
            openWebLink(document)
        } else if (document.type == 1) {

            openPDF(document)

        }
    }

    /**
     * A null result is treated as a connection error. The handler is launched in this scope, so a
     * result arriving after onPause cancelled the job is dropped.
     */
    private fun loadDocuments(){

        val api = MDAPI()

        api.get_documents{
            results ->
            launch(Dispatchers.Main){
                if(results != null){
                    view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Assigning mValues makes the adapter redraw the whole list.
                    adapter.mValues = results
                }else{
                    view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    Snackbar.make(view!!.findViewById(R.id.progressBar), R.string.connection_error, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

}
