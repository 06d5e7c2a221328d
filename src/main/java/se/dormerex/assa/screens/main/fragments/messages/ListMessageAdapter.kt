package se.dormerex.assa.screens.main.fragments.messages

import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import se.dormerex.assa.screens.main.fragments.formpackage.inflate
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.models.MDMessage

class ListMessageAdapter(private val listener: MessageClickListener) : RecyclerView.Adapter<ListMessageAdapter.MessageViewHolder>() {

    var list: List<MDMessage> = emptyList()
        set(value) {
            // Assigning a new list always redraws every row; no per-item diff is done.
            field = value
            notifyDataSetChanged()
        }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(message: MDMessage, listener: MessageClickListener) {

            itemView.findViewById<TextView>(R.id.subjectText).text = message.title
            itemView.findViewById<TextView>(R.id.pushText).text = message.pushText
            // Rows are recycled, so the date is cleared first; otherwise a message without a date
            // would keep the previous row's date.
            itemView.findViewById<TextView>(R.id.dateText).text = ""

            if(message.messagedate != null) {
                // The 'Z' is matched as a literal character, not as a zone; it marks a UTC time.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                val timestamp: Date = simpleDateFormat.parse(message.messagedate!!)
                // Date then time, in the user's locale and 12/24-hour setting, joined by a space.
                val formatteddate = DateFormat.getMediumDateFormat(itemView.context).format(timestamp) + " " + DateFormat.getTimeFormat(itemView.context).format(timestamp)
                itemView.findViewById<TextView>(R.id.dateText).text = formatteddate
            }

            // The unread marker shows when read is false or null.
            itemView.findViewById<ImageView>(R.id.readImage).visibility = if(message.read == true){ View.GONE } else View.VISIBLE

            itemView.setOnClickListener {
                listener.openMessage(message)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val inflatedView = parent.inflate(R.layout.message_list_item)
        return MessageViewHolder(inflatedView)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(list[position], listener)
    }

    interface MessageClickListener {
        fun openMessage(message: MDMessage)
    }
}
