/*
 * Holds a placeholder row that shows no required marker, created through a factory that just wraps
 * the given view.
 */
package se.dormerex.assa.screens.main.fragments.formpackage

import android.view.View

import se.dormerex.magicaldocument.component.formelementviewholders.BaseElementTableViewHolder

class HiddenViewHolder(itemView: View) : BaseElementTableViewHolder(itemView) {

    override var requiredView: View? = null


    companion object {
        fun create(view: View) : HiddenViewHolder {
            return HiddenViewHolder(view)
        }
    }
}
