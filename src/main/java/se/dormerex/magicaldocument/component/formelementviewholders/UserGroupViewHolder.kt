/*
 * Binds a form element to a spinner of user groups and stores the chosen group's id as the
 * element's double value. The group list and a fallback index are fixed in create. On each bind
 * the holder sets the label, rebuilds the adapter from that list, restores the selection, and then
 * enables or disables the spinner according to editable. The base class bind runs first so that
 * formElement and the stored value belong to the current position.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.IdRes

import se.dormerex.magicaldocument.extensions.setOnItemSelectedListener
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue
import se.dormerex.mdshared.models.MDUserUsergroup

class UserGroupViewHolder(itemView: View) : BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null

    private var spinner: Spinner? = null

    private var description: TextView? = null

    /**
     * This is the position selected when no stored value matches a group. It is passed straight to
     * setSelection as an index into list.
     */
    private var selected: Int = 0

    private var list: List<MDUserUsergroup> = emptyList()

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit
    ) {
        super.bind(currpack, pack, position, editable, delegate)

        description?.text = formElement?.elementName

        setUpSpinner()

        // These are set after setUpSpinner on every bind, so a recycled row always takes the
        // current editable flag.
        spinner?.isClickable = editable
        spinner?.isEnabled = editable
    }

    private fun setUpSpinner() {
        val ctx = itemView.context
        // A new adapter is built on every bind from the group names in list order, so spinner
        // position i always refers to list[i].
        val arrayAdapter = ArrayAdapter(
            ctx,
            android.R.layout.simple_spinner_item,
            list.map { it.groupname }
        )
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.adapter = arrayAdapter
        // A chosen position is saved as that group's groupid converted to Double, so groupid 7 is
        // saved as 7.0. A null position saves null.
        spinner?.setOnItemSelectedListener { position ->
            if (position == null) {
                saveDoubleValue(null)
            } else {
                saveDoubleValue(list[position].groupid!!.toDouble())
            }
        }

        arrayAdapter.notifyDataSetChanged()

        // Select the group stored in the element value, otherwise fall back to the default selection
        getElementDoubleValue()?.also { selectedGroupId ->
            for (i in list.indices) {
                val groupId = list[i].groupid
                if (groupId != null && groupId == selectedGroupId.toLong()) {
                    spinner?.setSelection(i)
                    return
                }
            }
        }
        // This line is reached only when there is no stored value or when no groupid equals it.
        spinner?.setSelection(selected)
    }

    companion object {
        fun create(
            view: View,
            @IdRes required: Int,
            @IdRes description: Int,
            @IdRes spinner: Int,
            list: List<MDUserUsergroup>,
            selected: Int
        ): UserGroupViewHolder {
            return UserGroupViewHolder(view).apply {
                requiredView = view.findViewById(required)
                this.description = view.findViewById(description)
                this.spinner = view.findViewById(spinner)
                this.list = list
                this.selected = selected
            }
        }
    }
}
