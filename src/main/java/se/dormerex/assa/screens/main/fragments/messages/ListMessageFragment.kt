package se.dormerex.assa.screens.main.fragments.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.MDMessage

class ListMessageFragment : Fragment(), ListMessageAdapter.MessageClickListener, CoroutineScope {

    // region coroutine scope

    private val job = Job()

    /**
     * Coroutines launched from this fragment run on the main thread and are all cancelled through
     * job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    // endregion

    companion object {
        fun newInstance() = ListMessageFragment()
    }

    val adapter = ListMessageAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_list_message, container, false)

        val messagesListView = view.findViewById<RecyclerView>(R.id.messagesListView)
        // Item changes never resize the RecyclerView itself.
        messagesListView.setHasFixedSize (true)
        messagesListView.layoutManager = LinearLayoutManager(messagesListView.context)
        messagesListView.adapter = adapter

        return view
    }
    /**
     * Called on every start, so returning to this screen reloads the list.
     */
    override fun onStart() {
        super.onStart()

        loadMessages()
    }
    private fun loadMessages() {
        MDAPI().get_messages { messages ->

            if (messages == null) {
                showError()
            } else {
                // The list is assigned on the main thread because the adapter notifies the
                // RecyclerView.
                launch(Dispatchers.Main) {
                    adapter.list = messages
                }
            }

            // The progress bar is hidden whether or not messages arrived, on the main thread like the list.
            launch(Dispatchers.Main) { view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE }
        }
        MDAPI().makeCall("/api/getMessages", null) { result, error ->
            if (error == null) {
                launch(Dispatchers.Main) {
                    showError()
                }
            }
        }
    }

    /**
     * The host activity must be MainActivity; any other host makes this cast throw.
     */
    override fun openMessage(message: MDMessage) {
        (activity as MainActivity).changeFragment(MessageFragment.newInstance(message))
    }

    override fun onDestroyView() {
        // Cancels pending launches so they cannot update a view that no longer exists.
        job.cancel()
        super.onDestroyView()
    }

    // Currently does nothing
    internal fun showError() {

    }

    data class Result(
            val messages: List<MDMessage>?
    )
}
