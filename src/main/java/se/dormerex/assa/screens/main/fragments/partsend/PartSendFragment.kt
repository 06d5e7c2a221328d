package se.dormerex.assa.screens.main.fragments.partsend

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.MDASSASubmitter
import se.dormerex.mdshared.models.MDPackage

/**
 * Key of the string set of saved addresses in the per-user preferences.
 */
private const val CONTACTS_KEY = "contacts"
/**
 * Key of the package's uuid in the arguments, so a recreated fragment finds its package again.
 */
private const val PACK_KEY = "package_uuid"

/**
 * A simple [Fragment] subclass.
 * Use the [PartSendFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PartSendFragment : Fragment(), View.OnClickListener {

    // Preferences are kept per signed-in user
    val preferencesName: String
        get() = "se.dormerex.assa_abloy.sharedpreference_key" + MDAPI().getCurrentUser()?.email
    /**
     * Throws if the fragment is not attached to an activity.
     */
    val preferences: SharedPreferences
        get() = activity!!.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)!!


    private val adapter = ContactsListAdapter()

    private lateinit var pack : MDPackage

    /**
     * Compares against views looked up again from the current layout, by reference.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<ImageButton>(R.id.addButton)) {
            addContact()
        } else if (v == requireView().findViewById<ImageButton>(R.id.deleteButton)) {
            adapter.deleteActive = !adapter.deleteActive
        } else if (v == requireView().findViewById<Button>(R.id.sendButton)) {
            sendPackage()
        } else if (v == requireView().findViewById<ImageButton>(R.id.closeButton)) {
            (activity as? MainActivity)?.removeFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(PACK_KEY)?.let { uuid -> pack = MDAPI().get_packages(null).first { it.package_uuid == uuid } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_part_send, container, false).apply {
            // setup RecyclerView
            findViewById<RecyclerView>(R.id.contactsList).apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this.context)
                adapter = this@PartSendFragment.adapter
            }
            // setup listeners
            findViewById<ImageButton>(R.id.addButton).setOnClickListener(this@PartSendFragment)
            findViewById<ImageButton>(R.id.deleteButton).setOnClickListener(this@PartSendFragment)
            findViewById<ImageButton>(R.id.closeButton).setOnClickListener(this@PartSendFragment)
            findViewById<Button>(R.id.sendButton).setOnClickListener(this@PartSendFragment)
        }
    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start, so the list shows what onStop last saved.
        loadContacts()
    }

    private fun loadContacts() {
        preferences.run {
            // A string set has no order, so rows follow the set's iteration order.
            val contacts = getStringSet(CONTACTS_KEY, emptySet())?.toList() ?: return@run
            // Dims the delete toggle when there are no contacts. The button stays clickable.
            requireView().findViewById<ImageButton>(R.id.deleteButton).alpha = if (contacts.any()) 1f else 0.2f
            adapter.setContactList(contacts)
        }
    }

    private fun addContact() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.add_contact)

        val input = EditText(requireContext())
        input.run {
            setHint(R.string.email_address)
            requestFocus()
            background = resources.getDrawable(R.drawable.lined_stroked_rounded_less_padding_background, null)
            setSingleLine(true)
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            builder.setView(this)
        }

        builder.setPositiveButton(R.string.add) { dialog, which ->
            //append new address to current stringset
            val contacts = preferences.getStringSet(CONTACTS_KEY, emptySet())?.toMutableSet()
            contacts?.add(input.text.toString())
            //save new stringset to sharedpreference
            if (preferences.edit()?.putStringSet(CONTACTS_KEY, contacts)?.commit() == true) {
                loadContacts()
            }
        }
        builder.setNegativeButton(R.string.cancel){ dialog, which -> dialog.dismiss() }

        builder.create().show()
    }

    private fun sendPackage() {
        // Recipients are the checked contacts plus the typed address if it is not blank. For
        // example, two checked contacts and one typed address give three recipients. The typed
        // address is not saved as a contact.
        val addresses = adapter.getCheckedContacts().toMutableList()

        requireView().findViewById<EditText>(R.id.emailEditText).text.takeIf{!it.isBlank()}?.run {
            addresses.add(requireView().findViewById<EditText>(R.id.emailEditText).text.toString())
        }

        if( addresses.isEmpty() ) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(R.string.no_recipients_added)
            builder.setMessage(R.string.partsend_edit_hint)
            builder.setPositiveButton(R.string.ok){ dialog, which -> dialog.dismiss() }
            builder.create().show()
        } else {

            // The fragment is removed right after this launch. The result toast therefore goes
            // through the application context.
            GlobalScope.launch {
                val context: Context? = activity?.applicationContext

                // Toast and fragment removal are moved to the main dispatcher. success chooses the
                // success or failure message.
                MDASSASubmitter().ASSAsubmitPackage(null, pack, addresses) { success ->
                    // The outer coroutine has ended by the time the answer comes, so this one
                    // cannot be its child; the fragment may be detached already.
                    GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(context!!, context.getText(if (success) R.string.submit_success_part else R.string.submit_fail), Toast.LENGTH_LONG).show()
                        (activity as? MainActivity)?.removeFragment()
                    }
                }

            }
            (activity as MainActivity).removeFragment()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PartSendFragment.
         */
        fun newInstance(pack: MDPackage) =
            PartSendFragment().apply {
                // pack is lateinit; a fragment that the system recreates reads it back in onCreate.
                this.pack = pack
                arguments = bundleOf(PACK_KEY to pack.package_uuid)
            }
    }

    override fun onStop() {
        // Writes the adapter's list back, so deletions persist. As a set, it keeps no order and no
        // duplicates.
        preferences.edit()?.putStringSet(CONTACTS_KEY, adapter.getContactList().toSet())?.apply()
        super.onStop()
    }


}
