/*
 * Shows a list element as a spinner of item names, with an empty placeholder in the first
 * position. Each `bind` rebuilds `list` from the element's items, puts the placeholder in front,
 * and sets up a fresh adapter and selection listener. Picking an item saves its `itemId` as a
 * double, and picking the placeholder saves null. After that, the stored value selects its
 * matching entry. Spinner positions and `list` indexes line up because the adapter is built from
 * `list` after the placeholder is added.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import se.dormerex.magicaldocument.extensions.setOnItemSelectedListener
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDListItem
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class ListElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null
    private var description: TextView? = null
    private var spinner: Spinner? = null
    private var list: MutableList<MDListItem> = mutableListOf()

    override fun bind(currpack: MDPackage, pack: MDFormPackage, position: Int, editable: Boolean, delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit) {
        super.bind(currpack, pack, position, editable, delegate)

        description?.text = formElement?.elementName
        // A new mutable copy, so the placeholder added later does not change the element's own
        // item list.
        list = formElement?.elementList?.listItems?.toMutableList() ?: mutableListOf()
        setUpListSpinner()

        // A non-editable row still shows the stored selection but cannot be changed.
        spinner?.isClickable = editable
        spinner?.isEnabled = editable
    }

    private fun setUpListSpinner() {
        // Empty first entry stands for "nothing selected"
        val placeholderItem = MDListItem()
        // Inserting at 0 moves every item down by one. With items A (id 5) and B (id 7), `list`
        // becomes [placeholder, A, B], so spinner position 2 is B.
        list.add(0, placeholderItem)

        val adapter = ArrayAdapter(itemView.context, android.R.layout.simple_spinner_item, list.map { it.itemName ?: "" })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner?.adapter = adapter
        spinner?.setOnItemSelectedListener { position ->
            if (position == null || position == 0) {
                saveDoubleValue(null)
            } else {
                val selectedItem = list[position]
                // In the same example, picking position 2 saves 7.0; an item with no id saves
                // null.
                saveDoubleValue(selectedItem.itemId?.toDouble())
            }
        }
        adapter.notifyDataSetChanged()

        // With no stored value, the selection is left as the new adapter sets it.
        val optionId = getElementDoubleValue() ?: return
        val spinner = spinner ?: return
        // Ids are compared as doubles, the form in which they were saved. A stored 7.0 finds index
        // 2 in the example above.
        val position = list.indexOfFirst {
            it.itemId?.toDouble() == optionId
        }
        spinner.setSelection(position)
    }

    companion object {
        fun create(view: View, required: Int, description: Int, spinner: Int): ListElementViewHolder {
            val viewHolder = ListElementViewHolder(view)
            viewHolder.requiredView = view.findViewById(required)
            viewHolder.description = view.findViewById(description)
            viewHolder.spinner = view.findViewById(spinner)
            return viewHolder
        }
    }
}
