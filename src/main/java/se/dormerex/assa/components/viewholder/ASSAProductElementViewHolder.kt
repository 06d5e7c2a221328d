/*
 * Shows a form element as a spinner of products and stores the chosen product's id as the
 * element's double value. Each bind fetches the product list and puts a blank entry at index 0, so
 * spinner positions match list positions. It then restores the saved choice and sets whether the
 * spinner can be used. The views are only set through create; on a holder built with the bare
 * constructor, the null-safe calls skip them.
 */
package se.dormerex.assa.components.viewholder

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import se.dormerex.magicaldocument.component.formelementviewholders.BaseElementTableViewHolder
import se.dormerex.magicaldocument.extensions.setOnItemSelectedListener
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.ASSAProduct
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class ASSAProductElementViewHolder(itemView : View) : BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null

    private var description : TextView? = null
    private var spinner : Spinner? = null

    private var list : MutableList<ASSAProduct> = mutableListOf()

    var itemEditable : Boolean = true

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (packagePosition: Int, formElementChange: MDFormElement?, packageValueChange: MDPackageValue?) -> Unit
    ) {
        super.bind(currpack, pack, position, editable, delegate)

        description?.let { it.text = formElement?.elementName }

        // The list is fetched again on every bind. The empty ASSAProduct at index 0 is the "no
        // choice" entry.
        list = MDAPI().get_assa_products(null).toMutableList()
        list.add(0, ASSAProduct())

        // There is one name per list entry in the same order, and a null productname shows as an
        // empty string.
        val adapter: ArrayAdapter<String?> =
            ArrayAdapter(
                itemView.context,
                com.google.android.material.R.layout.support_simple_spinner_dropdown_item,
                list.map{ it.productname  ?: ""}
            )

        // Set the ArrayAdapter data on the
        // Spinner which binds data to spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.adapter = adapter

        // Set the on item selected listener on the spinner
        spinner?.setOnItemSelectedListener { selectedPosition ->
            if (selectedPosition == null || selectedPosition == 0)  {
                saveDoubleValue(null)
            } else {
                saveDoubleValue(list[selectedPosition].product_id?.toDouble())
            }
        }

        adapter.notifyDataSetChanged()

        // The saved double is compared with each product_id converted to a double to find which
        // position to select.
        getElementDoubleValue()?.let { d ->

            spinner?.setSelection(list.indexOfFirst { it.product_id?.toDouble() == d })

        }

        // Editable only in an editable form, in a holder made for editing, and unless the form
        // element says otherwise
        val elementEditable = editable && itemEditable && (formElement!!.elementEditableValue ?: true)
        spinner?.isEnabled = elementEditable
        spinner?.isClickable = elementEditable

    }

    companion object {
        fun create(
            view: View,
            required: Int,
            description: Int,
            spinner: Int,
            itemedit: Boolean
        ): ASSAProductElementViewHolder {
            val holder = ASSAProductElementViewHolder(view)
            // Each Int is a view id looked up in view. itemedit is combined with the form's
            // editable flag in bind.
            holder.requiredView = view.findViewById(required)
            holder.description = view.findViewById(description)
            holder.spinner = view.findViewById(spinner)

            holder.itemEditable = itemedit

            return holder
        }
    }

}
