/*
 * Feeds a RecyclerView one flat list that mixes a search field, packages and their forms, and
 * picks each row's layout from the item's runtime type. updateList rebuilds the list and sets the
 * mode that binding hands to the holders. Clicks and searches leave through the constructor
 * callbacks. formSwiped records a swiped form, and resetSwipe later redraws that row.
 */
package se.dormerex.assa.screens.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage

class ProjectRecyclerAdapter(
    val headerListener: (MDPackage, HeaderChoice) -> Unit,
    val formListener: (MDPackage, MDFormPackage) -> Unit,
    val searchListener: (String?) -> Unit,

)
    : RecyclerView.Adapter<ProjectViewHolder>()  {

    /**
     * After updateList, index 0 is always SearchField, followed by each package and then that
     * package's forms.
     */
    var list: List<Any> = listOf()

    var mode: ListMode = ListMode.Projects

    /**
     * Set only by formSwiped, and only for form rows; resetSwipe clears it once it finds the form
     * in the list.
     */
    var formSwiped : MDFormPackage? = null



    /**
     * These codes must match getItemViewType, whose -1 for an unknown item falls to the else
     * branch and throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ProjectViewHolder {

        var view : View
        when (type) {
            0 -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_view_package_search, parent, false)
                return ProjectViewHolder.SearchViewHolder(view)
            }
            1 -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_view_package_header, parent, false)
                return ProjectViewHolder.HeaderViewHolder(
                    view
                )
            }
            2 -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.list_view_package_form, parent, false)
                return ProjectViewHolder.FormViewHolder(view)
            }
            else -> throw TypeNotPresentException("Not Valid type", null)
        }
    }

    override fun getItemCount(): Int {
        return list.count()
    }

    /**
     * The casts rely on getItemViewType having chosen the holder from this same item.
     */
    override fun onBindViewHolder(vh: ProjectViewHolder, position: Int) {
        when (vh) {
            is ProjectViewHolder.HeaderViewHolder -> {
                val pack = list[position] as MDPackage
                vh.bind(pack, headerListener, mode)
            }
            is ProjectViewHolder.FormViewHolder -> {
                val mdfp = list[position] as MDFormPackage
                vh.bind(mdfp, getPackageForForm(mdfp), mode, formListener)
            }
            is ProjectViewHolder.SearchViewHolder -> {
                vh.bind(searchListener)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        var obj = list[position]
        if (obj is SearchField) {
            return 0
        }
        if (obj is MDPackage) {
            return 1
        }
        if (obj is MDFormPackage) {
            return 2
        }
        return -1
    }





    /**
     * A null list changes nothing, not even mode. Example: P1 with forms A and B, and P2 with form
     * C, give [SearchField, P1, A, B, P2, C].
     */
    fun updateList(packages: List<MDPackage>?, mode: ListMode) {
        if (packages == null) {
            return
        }
        this.mode = mode
        val newlist: MutableList<Any> = mutableListOf()

        newlist.add(SearchField)

        packages.forEach {
            newlist.add(it)
            newlist.addAll(it.get_formpackages())
        }

        list = newlist

        notifyDataSetChanged()
    }

    /**
     * Returns the first package from MDAPI that holds a form with the same formpackage_id, or an
     * empty MDPackage() when none does, so the result is never null.
     */
    fun getPackageForForm(form: MDFormPackage) : MDPackage {

        val packages = MDAPI().get_packages(null)

        packages.forEach { pack ->
            pack.get_formpackages().forEach {
                if (it.formpackage_id == form.formpackage_id) {
                    return pack
                }
            }
        }
        return MDPackage()
    }

    fun remove(form: MDFormPackage?) {
        if (form == null) {
            return
        }
        var pos = list.indexOf(form)
        // Index 0 holds the search field and -1 means not found, so only positions from 1 up are
        // removed.
        if (pos > 0) {
            var newlist = list.toMutableList()
            newlist.removeAt(pos)
            list = newlist


            notifyItemRemoved(pos)
        }
    }

    fun formSwiped(viewHolder: RecyclerView.ViewHolder) {
        when (viewHolder) {
            is ProjectViewHolder.FormViewHolder -> {
                formSwiped = viewHolder.form
            }
        }
    }

    fun resetSwipe() {
        var pos = -1
        if (formSwiped != null) {
            pos = list.indexOf(formSwiped!!)
        }

        // Rebinding the row restores it after a swipe; if the form is no longer listed, nothing is
        // redrawn and formSwiped stays set.
        if (pos != -1) {
            notifyItemChanged(pos)
            formSwiped = null
        }

    }
}
