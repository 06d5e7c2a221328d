package se.dormerex.assa.screens.main.fragments.messages

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.dormerex.assa.extension.makeListDialog
import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.MDMessage

class MessageFragment : Fragment() {
    companion object {
        fun newInstance(message: MDMessage): MessageFragment {
            return MessageFragment().apply {
                this.message = message
                arguments = bundleOf(MESSAGE_KEY to Json.encodeToString(message))
            }
        }
        private const val MESSAGE_KEY = "message"
    }
    /**
     * Set by newInstance, or from the arguments in onCreate when the system recreates the
     * fragment, before onCreateView reads it.
     */
    private lateinit var message: MDMessage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::message.isInitialized) message = Json.decodeFromString(requireArguments().getString(MESSAGE_KEY)!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val layout = inflater.inflate(R.layout.fragment_message, container, false)

        message.title?.let{
            layout.findViewById<TextView>(R.id.subjectText).text = it
        }

        message.messagedate?.let {
            	// Expects a trailing Z, e.g. "2021-03-04T10:15:00Z", a UTC time, which is then shown
            	// as the locale's medium date followed by its time format.
            	val dateformat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            	dateformat.timeZone = TimeZone.getTimeZone("UTC")
                val parsedDate = dateformat.parse(it)
                val messageDate = "${DateFormat.getMediumDateFormat(activity).format(parsedDate)} ${DateFormat.getTimeFormat(activity).format(parsedDate)}"
                layout.findViewById<TextView>(R.id.dateText).text = messageDate
        }

        message.message?.let {
            // Pads the body with one blank line above and below.
            layout.findViewById<TextView>(R.id.messageTextField).text = "\n$it\n"
        }
        // A null list counts as zero, so the attachment header stays hidden when there are neither
        // PDFs nor links.
        val numberOfPdfs = if(message.pdfs != null) message.pdfs!!.size else 0
        val numberOfLinks = if(message.links != null) message.links!!.size else 0

        layout.findViewById<TextView>(R.id.attachmentTitle).visibility = if(numberOfPdfs+numberOfLinks > 0) View.VISIBLE else View.GONE

        // If there are PDFs, show them as a "PDF" button
        if (numberOfPdfs > 0) {
            layout.findViewById<Button>(R.id.pdfButton).let {
                it.visibility = View.VISIBLE
                // Only the count goes here, e.g. three PDFs give " (3)".
                it.text = " ($numberOfPdfs)"
                it.setOnClickListener( onPdfClick )
            }
        }

        // If there are Links, show them as a "Link" button
        if (numberOfLinks > 0) {
            layout.findViewById<Button>(R.id.linkButton).let {
                it.visibility = View.VISIBLE
                it.text = " ($numberOfLinks)"
                it.setOnClickListener( onLinkClick )
            }
        }

        // Register backbutton
        layout.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            (activity as MainActivity).removeFragment()
        }

        // Lets the text view scroll its own content.
        layout.findViewById<TextView>(R.id.messageTextField).movementMethod = ScrollingMovementMethod()

        return layout
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment starts, but a request is sent only while read is false; a
        // null read sends nothing.
        setRead()
    }

    // If the message is unread, set it to read.
    private fun setRead(){
        if(message.read == false){
            // The server's reply is ignored; the callback discards both arguments.
            GlobalScope.launch(Dispatchers.IO) {
                // No request is made when messageid is null.
                message.messageid?.toString()?.let {
                    MDAPI().makeCall("/api/readMessage",
                        mapOf(Pair("messageid", it)),
                        { _, _ -> }
                    )
                }
            }
        }
    }

    // Show the message's PDFs in a list to choose from.
    private val onPdfClick: (View) -> Unit = { _: View ->
        val list = message.pdfs?.map { entry -> Pair(entry.key, entry.value) } ?: emptyList()

        context?.makeListDialog(resources.getString(R.string.pdf), list.map { it.first }.toTypedArray(), true) { _, idx ->
            loadAttachment(list[idx].second)
        }?.show()
    }

    // Show the message's links in a list to choose from.
    private val onLinkClick: (View) -> Unit = { _: View ->
        val list = message.links?.map { entry -> Pair(entry.key, entry.value) } ?: emptyList()

        context?.makeListDialog(resources.getString(R.string.link), list.map { it.first }.toTypedArray(), true) { _, idx ->
            loadAttachment(list[idx].second)
        }?.show()
    }

    // Launch intent to view the link
    fun loadAttachment(link: String) {
        val source = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val intent = Intent.createChooser(source, getString(R.string.chooser_title)).apply {
            // Starts the chosen app in a new task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }
}
