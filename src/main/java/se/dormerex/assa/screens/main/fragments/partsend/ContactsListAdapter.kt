/*
 * Shows contact email addresses in a RecyclerView with two modes set by deleteActive: normally,
 * tapping a row toggles its check mark; in delete mode, each row shows a delete button that
 * removes it. setContactList loads addresses with every contact unchecked. getCheckedContacts and
 * getContactList read the addresses back. Replacing the list or switching modes rebinds all rows,
 * while toggling a check rebinds only that row.
 */
package se.dormerex.assa.screens.main.fragments.partsend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.dormerex.magicaldocument.R

class ContactsListAdapter : RecyclerView.Adapter<ContactsListAdapter.ContactViewHolder>() {

    data class Contact(val email: String, var checked: Boolean)

    private var list: List<Contact> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var deleteActive : Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Removes the first element equal to the contact. Contact is a data class, so equality
     * compares both email and checked, and of two identical entries only the first goes. Assigning
     * the new list runs the setter, which refreshes all rows.
     */
    private val deleteContact : (Contact) -> Unit = {
        list = list.toMutableList().apply { this.remove(it) }
    }

    /**
     * Flips checked in place on the mutable Contact and redraws only that position, which the
     * holder passes in.
     */
    private val changeChecked : (Int) -> Unit = {
        list[it].checked = !list[it].checked
        notifyItemChanged(it)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        return ContactViewHolder(layoutInflater.inflate(R.layout.contact_list_item, parent, false))

    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(list[position], deleteActive, deleteContact, changeChecked)

    }

    class ContactViewHolder(private val inflatedView: View) : RecyclerView.ViewHolder(inflatedView) {

        fun bind(contact: Contact, deleteActive : Boolean, deleteContact : (Contact) -> Unit, checkedCallback : (Int) -> Unit) {
            inflatedView.findViewById<TextView>(R.id.contactText).text = contact.email
            if (deleteActive) {
                inflatedView.findViewById<ImageButton>(R.id.deleteButton).run {
                    visibility = View.VISIBLE
                    setOnClickListener{
                        deleteContact(contact)
                    }
                }
                inflatedView.findViewById<ImageView>(R.id.checkedImage).visibility = View.GONE
                // Rows are recycled, so the click listener from an earlier normal-mode bind is
                // cleared here. Otherwise a tap in delete mode would still toggle checks.
                inflatedView.setOnClickListener(null)
            } else {
                inflatedView.findViewById<ImageView>(R.id.checkedImage).visibility = if (contact.checked) View.VISIBLE else View.GONE
                inflatedView.findViewById<ImageButton>(R.id.deleteButton).visibility = View.GONE
                inflatedView.setOnClickListener{
                    // The position is read when the click happens, not at bind time, so it follows
                    // the row if it has moved since binding.
                    checkedCallback(adapterPosition)
                }
            }
        }
    }

    fun setContactList(list: List<String>) {
        this.list = list.map { Contact(it, false) }
    }

    fun getCheckedContacts() = list.filter { it.checked }.map { it.email }
    fun getContactList() = list.map { it.email }
}
