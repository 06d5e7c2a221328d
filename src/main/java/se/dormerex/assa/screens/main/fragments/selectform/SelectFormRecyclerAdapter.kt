/*
 * Shows one title per row, for either forms or products. The fragment sets list or products, and
 * each setter redraws every row. Tapping a row hides the keyboard, then passes the row's item to
 * the matching callback from the constructor.
 */
package se.dormerex.assa.screens.main.fragments.selectform

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.models.ASSAProduct
import se.dormerex.mdshared.models.MDForm

class SelectFormRecyclerAdapter(val listener: (MDForm) -> Unit, val productlistener: (ASSAProduct) -> Unit) : RecyclerView.Adapter<SelectFormRecyclerAdapter.SelectFormViewHolder>() {
    /**
     * Assigning a new list always redraws every row, with no item diffing.
     */
    var list: List<MDForm>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var products: List<ASSAProduct>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectFormViewHolder {
        return SelectFormViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.select_form_item, parent, false))
    }

    override fun getItemCount(): Int {
        // list takes precedence over products; with neither set, the count is 0.
        if (list != null) {
            return list!!.count()
        }
        if (products != null) {
            return products!!.count()
        }
        return 0
    }

    /**
     * When only one of list and products is set, only that branch binds, using the same position
     * the count was based on.
     */
    override fun onBindViewHolder(holder: SelectFormViewHolder, position: Int) {
        if (list != null) {
            holder.bind(list!![position], listener)
        }
        if (products != null) {
            holder.bindproduct(products!![position], productlistener)
        }

    }

    class SelectFormViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The title and click listener are set on every bind because holders are reused; a
         * recycled row must not keep the previous item's listener.
         */
        fun bind(form: MDForm, listener: (MDForm) -> Unit) {
            view.findViewById<TextView>(R.id.formTitle).text = form.formName
            view.setOnClickListener {
                val imm = it.context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                imm.hideSoftInputFromWindow(it.windowToken, 0);
                listener(form)
            }
        }

        /**
         * Same as bind, but shows the product name and passes the product to the callback.
         */
        fun bindproduct(product: ASSAProduct, listener: (ASSAProduct) -> Unit) {
            view.findViewById<TextView>(R.id.formTitle).text = product.productname
            view.setOnClickListener {
                val imm = it.context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                imm.hideSoftInputFromWindow(it.windowToken, 0);
                listener(product)
            }
        }
    }
}
