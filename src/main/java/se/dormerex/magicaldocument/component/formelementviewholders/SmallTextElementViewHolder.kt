/*
 * Shows a form element's name as plain text; it reads and saves no value.
 */
package se.dormerex.magicaldocument.component.formelementviewholders

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class SmallTextElementViewHolder(itemView: View): BaseElementTableViewHolder(itemView) {

    /**
     * create does not assign this, so holders built there keep it null.
     */
    override var requiredView: View? = null
    private var text: TextView? = null

    override fun bind(
        currpack: MDPackage,
        pack: MDFormPackage,
        position: Int,
        editable: Boolean,
        delegate: (Int, MDFormElement?, MDPackageValue?) -> Unit
    ) {
        super.bind(currpack, pack, position, editable, delegate)
        // Only the name is shown; the base bind still receives the package, position and delegate.
        text?.text = this.formElement?.elementName
    }

    companion object {
        /**
         * Looks up only the text view; no other view or id is needed.
         */
        fun create(
            view: View, @IdRes idText: Int
        ): SmallTextElementViewHolder {
            return SmallTextElementViewHolder(view).also {
                it.text = view.findViewById(idText)
            }
        }
    }

}
