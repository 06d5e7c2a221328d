/*
 * Defines the three row kinds the adapter shows and binds each to its data. Each bind looks its
 * views up again and replaces their click listeners, so a recycled view keeps no listener from its
 * earlier item. Header and form rows change what they show by ListMode. The search row reads and
 * writes the shared SearchField text before it calls the search callback.
 */
package se.dormerex.assa.screens.main

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage

sealed class ProjectViewHolder(itemView: View ) : RecyclerView.ViewHolder(itemView) {

    // Header
    class HeaderViewHolder(val view: View ) : ProjectViewHolder(view) {

        fun bind(pack: MDPackage, call: (MDPackage, HeaderChoice) -> Unit, mode: ListMode) {
            view.findViewById<TextView>(R.id.headerTitle).text = pack.getProjectTitle()

            // The clicked view is matched against each button by identity; any other view is
            // reported as SETTINGS.
            val onClick = { clicked: View ->
                call(pack, when(clicked) {
                    view.findViewById<ImageButton>(R.id.addProductButton) -> HeaderChoice.PRODUCT
                    view.findViewById<ImageButton>(R.id.addFormButton) -> HeaderChoice.ADD
                    view.findViewById<ImageButton>(R.id.qrButton) -> HeaderChoice.QR
                    view.findViewById<ImageButton>(R.id.settingsButton) -> HeaderChoice.SETTINGS

                    else -> HeaderChoice.SETTINGS
                })
            }
            view.findViewById<ImageButton>(R.id.addFormButton).setOnClickListener(onClick)
            view.findViewById<ImageButton>(R.id.addProductButton).setOnClickListener(onClick)
            view.findViewById<ImageButton>(R.id.qrButton).setOnClickListener(onClick)
            view.findViewById<ImageButton>(R.id.settingsButton).setOnClickListener(onClick)

            // Only Projects and Archived set visibility, so under any other mode the buttons keep
            // whatever a recycled view last had; the settings button is never hidden here.
            if (mode == ListMode.Projects) {
                view.findViewById<ImageButton>(R.id.addProductButton).visibility = View.VISIBLE
                view.findViewById<ImageButton>(R.id.addFormButton).visibility = View.VISIBLE
                view.findViewById<ImageButton>(R.id.qrButton).visibility = View.VISIBLE
            } else if (mode == ListMode.Archived) {
                view.findViewById<ImageButton>(R.id.addProductButton).visibility = View.GONE
                view.findViewById<ImageButton>(R.id.addFormButton).visibility = View.GONE
                view.findViewById<ImageButton>(R.id.qrButton).visibility = View.GONE
            }
        }
    }

    // Form
    class FormViewHolder(val view: View) : ProjectViewHolder(view) {


        /**
         * The adapter's formSwiped reads form from here when this row is swiped.
         */
        var pack : MDPackage? = null
        var form : MDFormPackage ?= null

        var removable = false

        fun bind(form: MDFormPackage, pack: MDPackage, mode: ListMode,  call: (MDPackage, MDFormPackage) ->Unit) {

            // Reset first so a recycled holder never keeps an earlier true. It becomes true only
            // in Projects mode when generalform is exactly false and formtype is not 1, so a null
            // form stays not removable.
            removable = false
            if (mode == ListMode.Projects) {
                if (form.form?.generalform == false && form.form?.formtype != 1L) {
                    removable = true
                }
            }


            this.pack = pack
            this.form = form
            view.findViewById<TextView>(R.id.titleText).text = form.form?.formName

            // Referens
            view.findViewById<TextView>(R.id.referenceText).text = ""
            view.findViewById<TextView>(R.id.referenceText).visibility = View.GONE

            // The reference is cleared and hidden first, then shown for any value tagged
            // customerreference; if several match, the last one wins, and a null tag name never
            // matches.
            form.get_packagevalues().forEach {
                if (it.element?.elementTagname.equals("customerreference")) {
                    view.findViewById<TextView>(R.id.referenceText).text = it.stringvalue
                    view.findViewById<TextView>(R.id.referenceText).visibility = View.VISIBLE
                }
            }


            // Start Time Image
            val image = view.findViewById<ImageView>(R.id.startImage)
            // Completed forms get a green check and the rest a gray edit icon; the tint comes
            // after setImageResource because it acts on the drawable that call loaded.
            if (form.isComplete()) {
                image.setImageResource(R.drawable.ic_true_green_24dp)
                DrawableCompat.setTint(image.drawable, ContextCompat.getColor(itemView.context, R.color.trueGreen))
            } else {
                image.setImageResource(R.drawable.ic_edit_solid)
                DrawableCompat.setTint(image.drawable, ContextCompat.getColor(itemView.context, R.color.gray))
            }


            // Form clicks
            view.findViewById<ConstraintLayout>(R.id.formButton).setOnClickListener {
                // Passes the package and form captured at this bind.
                call(pack, form)
            }
        }

    }

    // Seach field
    class SearchViewHolder(val view: View) : ProjectViewHolder(view) {

        fun bind(search: (String?) -> Unit) {
            // Restoring the text from SearchField keeps the typed query when this row is rebound.
            view.findViewById<EditText>(R.id.searchText).setText(SearchField.text)
            view.findViewById<EditText>(R.id.searchText).setOnEditorActionListener { v, actionId, event ->
                view.findViewById<ImageButton>(R.id.clearSearchButton).visibility = View.VISIBLE
                // Any editor action stores the text, shows the clear button and runs the search;
                // returning true marks the action as handled.
                SearchField.text = v.text.toString()
                search(SearchField.text)
                return@setOnEditorActionListener true
            }
            view.findViewById<ImageButton>(R.id.clearSearchButton).setOnClickListener {
                it.visibility = View.GONE
                // Clearing passes null, not an empty string, to the search callback.
                SearchField.text = null
                search(SearchField.text)
            }
        }
    }
}
