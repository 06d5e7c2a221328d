package se.dormerex.magicaldocument.component.formelementviewholders.recycleradapter

import androidx.recyclerview.widget.RecyclerView

import se.dormerex.magicaldocument.component.formelementviewholders.BaseElementTableViewHolder
import se.dormerex.magicaldocument.viewhandler.FormInputDelegate
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage

/**
 * One row per element of the form package's form. Each row's view type is its element's type, or
 * HIDDEN_ID for an element that has no holder or that is hidden by element_show. Subclasses
 * create the holders.
 */
abstract class BaseFormElementRecyclerAdapter(
    val currpack: MDPackage,
    var pack: MDFormPackage,
    val editable: Boolean,
    val delegate: FormInputDelegate
) : RecyclerView.Adapter<BaseElementTableViewHolder>() {

    fun updatePack(pack: MDFormPackage) {
        this.pack = pack
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        val element = pack.form?.formElements?.getOrNull(position) ?: return HIDDEN_ID
        val type = element.getFormElementType()
        // SHOWVALUESFORPROPERTY has no holder
        if (type == null || type == MDFormElement.FormElementType.SHOWVALUESFORPROPERTY) return HIDDEN_ID
        // element_show names the element of this form that must hold a value before this one shows
        val shownBy = pack.form?.formElements?.firstOrNull { it !== element && it.elementid != null && it.elementid == element.element_show }
        if (shownBy != null && pack.get_packagevalues().none { it.element_id == shownBy.elementid && it.hasValue() }) return HIDDEN_ID
        return type.elemtype.toInt()
    }

    override fun getItemCount(): Int = pack.form?.formElements?.size ?: 0

    override fun onBindViewHolder(holder: BaseElementTableViewHolder, position: Int) {
        holder.bind(currpack, pack, position, editable) { _, element, _ ->
            // Rows bound after a change read the stored values anew
            pack.clear_cache()
            delegate.inputValueChanged()
            // Rows that wait for this element's value show or hide again
            if (pack.form?.formElements?.any { element?.elementid != null && it.element_show == element.elementid } == true) notifyDataSetChanged()
        }
    }

    companion object {
        // The same value as FormRecyclerViewAdapter's HIDDEN_ID
        private const val HIDDEN_ID = 123
    }
}
