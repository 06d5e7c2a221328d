/*
 * Sets up the end-of-protocol buttons and forwards their clicks to the EndProtocolDelegate given
 * to create. The delete button shows only in an editable form that is not a general form. The
 * sales-recommend button shows only for form type 5. The done button always gets its listener.
 * bind does not call super.bind.
 */
package se.dormerex.assa.components.viewholder

import android.view.View
import android.widget.Button

import se.dormerex.magicaldocument.R
import se.dormerex.magicaldocument.component.formelementviewholders.BaseElementTableViewHolder
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class EndProtocolElementViewHolder(itemView : View) : BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null

    private var endDelegate : EndProtocolDelegate? = null

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (packagePosition: Int, formElementChange: MDFormElement?, packageValueChange: MDPackageValue?) -> Unit
    ) {

        if (editable) {
            // A null or false generalform both count as not general, so the delete button shows.
            if (pack.form?.generalform != true) {
                itemView.findViewById<Button>(R.id.delete_protocol_button).visibility = View.VISIBLE
                itemView.findViewById<Button>(R.id.delete_protocol_button).setOnClickListener {

                    endDelegate?.deleteProtocol()

                }
            } else {

                itemView.findViewById<Button>(R.id.delete_protocol_button).visibility = View.GONE

            }
        } else {

            itemView.findViewById<Button>(R.id.delete_protocol_button).visibility = View.GONE

        }
        // Done is wired whatever the editable flag is.
        itemView.findViewById<Button>(R.id.done_protocol_button).setOnClickListener {
            endDelegate?.doneProtocol()
        }

        // pack.form must be non-null here. Only type 5 shows the sales-recommend button.
        when (pack.form!!.formtype) {
            5L -> {
                itemView.findViewById<Button>(R.id.sales_recommend_button).visibility = View.VISIBLE
            }
            else -> {
                itemView.findViewById<Button>(R.id.sales_recommend_button).visibility = View.GONE
            }
        }
        // The listener is set even when the button is GONE; a gone button takes no clicks.
        itemView.findViewById<Button>(R.id.sales_recommend_button).setOnClickListener {

            endDelegate?.salesRecommendProtocol()

        }



    }

    companion object {
        /**
         * endDelegate is only set here. Without it every click does nothing, because the calls are
         * null-safe.
         */
        fun create(view: View, endDelegate: EndProtocolDelegate): EndProtocolElementViewHolder {
            val holder = EndProtocolElementViewHolder(view)
            holder.endDelegate = endDelegate
            return holder
        }
    }
}
