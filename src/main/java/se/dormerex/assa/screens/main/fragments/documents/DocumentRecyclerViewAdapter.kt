/*
 * Binds each ASSADocument to a row showing its title and a link or PDF icon, and passes a tapped
 * row's document to the listener given at construction. The list is replaced as a whole through
 * mValues, whose setter refreshes every row. One click listener is shared by all rows; it reads
 * the tapped document from the view tag set during binding.
 */
package se.dormerex.assa.screens.main.fragments.documents

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.models.ASSADocument

class DocumentRecyclerViewAdapter(
    val listener: (ASSADocument) -> Unit
) : RecyclerView.Adapter<DocumentRecyclerViewAdapter.DocumentViewHolder>() {



    private val mOnClickListener: View.OnClickListener
    var mValues : List<ASSADocument> = listOf()
        set(value){
            field = value
            notifyDataSetChanged()
        }

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as ASSADocument
            // Notify the listener that a document has been selected.
            listener(item)
        }
        // Stable ids come from document_id; documents with a null id all get -1 and so share one
        // id.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return mValues[position].document_id?.toLong() ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_document_item, parent, false)
        return DocumentViewHolder(view)
    }

    override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
        val item = mValues[position]
        // A missing title shows "No Title", and a missing type shows the link icon.
        holder.title = item.title ?: "No Title"
        holder.setType(item.type ?: 0)

        with(holder.mView) {
            // The tag carries the bound document to mOnClickListener; rebinding a recycled row
            // overwrites it.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class DocumentViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        fun getType() : Int {
            return -1
        }

        /**
         * Reads and writes the TextView on every access; nothing is cached in the holder.
         */
        var title : String
            get() = mView.findViewById<TextView>(R.id.title).text.toString()
            set(value) { mView.findViewById<TextView>(R.id.title).text = value }


        // Type 0 is a web link, type 1 a PDF document
        fun setType(value: Int){
            // Values other than 0 and 1 leave the image as it was.
            if(value == 0){
                mView.findViewById<ImageView>(R.id.typeImage).setImageResource(R.drawable.ic_link_solid)
            }else if(value == 1){
                mView.findViewById<ImageView>(R.id.typeImage).setImageResource(R.drawable.ic_file_pdf_solid)
            }

        }

        override fun toString(): String {
            return super.toString() + " " + mView.tag
        }
    }
}
