/*
 * Lets the user pick a form or a product and attaches it to a package. newInstance stores the
 * package's position in MDAPI().get_packages(null) and a mode flag, and onCreate reads both back.
 * In form mode, doSearch fills the adapter with matching forms; otherwise it fills it with ASSA
 * products. A tapped row goes through onClick or onClickProduct to addFormToPackage, which saves
 * an MDFormPackage with some values prefilled and then closes the fragment through MainActivity.
 * doSearch reads the search field from the fragment's view, so it runs only once that view exists:
 * from onResume and from the search listeners.
 */
package se.dormerex.assa.screens.main.fragments.selectform

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.ASSAProduct
import se.dormerex.mdshared.models.MDForm
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class SelectFormFragment : Fragment() {
    private var pack: MDPackage? = null
    private var addForm = true
    /**
     * Form row tap: attaches the form with no product, so ASSAPRODUCT elements get no value. It
     * then closes the fragment, casting activity to MainActivity without a check.
     */
    private val onClick = { item: MDForm ->
        addFormToPackage(item, null)
        (activity as MainActivity).removeFragment()
    }

    /**
     * Product row tap: one pass over the cached forms finds the forms matching form_id and
     * dopform_id. Each match is attached with the product, so a tap adds zero, one or two form
     * packages. If several forms share an id, the last one in the list is used.
     */
    private val onClickProduct = { item: ASSAProduct ->
        val api = MDAPI()
        var form: MDForm? = null
        var dopform: MDForm? = null
        api.get_forms(null).forEach {
            if (it.formId == item.form_id) {
                form = it
            }
            if (it.formId == item.dopform_id) {
                dopform = it
            }
        }
        if (form != null) {
            addFormToPackage(form, item)
        }
        if (dopform != null) {
            addFormToPackage(dopform, item)
        }

        (activity as MainActivity).removeFragment()
    }

    /**
     * Built once with both callbacks; doSearch later sets either its list or its products,
     * depending on addForm.
     */
    internal var adapter: SelectFormRecyclerAdapter = SelectFormRecyclerAdapter(onClick, onClickProduct)

    /**
     * Needs pack, which only onCreate sets from the arguments, or pack!! throws. Each prefilled
     * MDPackageValue is keyed by mdfp.formpackage_id and saved as soon as its element is seen.
     */
    fun addFormToPackage(form: MDForm, product: ASSAProduct?) {
        val mdfp = MDFormPackage()
        mdfp.form = form
        mdfp.package_id = pack!!.package_uuid
        mdfp.form?.formElements?.let { elements ->
            elements.forEach { element ->
                if (element.elementType == MDFormElement.FormElementType.STATEBOX.elemtype) {
                    // A STATEBOX starts at 2.0 only when the current user has stateboxdefaulton
                    // true; a missing user or a false flag leaves it unset.
                    val user = MDAPI().getCurrentUser()
                    if (user?.stateboxdefaulton == true) {
                        val pv = MDPackageValue()
                        pv.package_uuid = mdfp.formpackage_id
                        pv.element = element
                        pv.form = mdfp.form
                        pv.doublevalue = 2.0
                        pv.packval_save()
                    }
                }
                // An ASSAPRODUCT element stores the product's id as a double, for example
                // product_id 17 becomes 17.0; product_id must not be null.
                if (element.elementType == MDFormElement.FormElementType.ASSAPRODUCT.elemtype) {
                    if (product != null) {
                        val pv = MDPackageValue()
                        pv.package_uuid = mdfp.formpackage_id
                        pv.element = element
                        pv.form = mdfp.form
                        pv.doublevalue = product.product_id!!.toDouble()
                        pv.packval_save()
                    }
                }
                // Only these five tags are prefilled; any other tag falls to the empty branch.
                when (element.elementTagname) {
                    "ordernumber", "projectname", "projectaddress", "name", "projectplace" -> {
                        when (element.elementTagname) {
                            "name" -> {
                                // "name" takes the current user's name rather than a package value
                                // and is skipped when there is no user.
                                val user = MDAPI().getCurrentUser()
                                if (user != null) {
                                    val pv = MDPackageValue()
                                    pv.package_uuid = mdfp.formpackage_id
                                    pv.element = element
                                    pv.form = mdfp.form
                                    pv.stringvalue = user.name
                                    pv.packval_save()
                                }
                            }
                            else -> {
                                // Other tags copy the first value the package holds for that tag;
                                // an empty result leaves the element unset.
                                val value = pack!!.getValueFromTag(element.elementTagname!!)
                                if (value.isNotEmpty()) {
                                    val pv = MDPackageValue()
                                    pv.package_uuid = mdfp.formpackage_id
                                    pv.element = element
                                    pv.form = mdfp.form
                                    pv.stringvalue = value.first()
                                    pv.packval_save()
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
        // The form package itself is saved only after all its prefilled values.
        mdfp.save()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // PACK_KEY holds a position, not the package, so the lookup expects get_packages(null)
            // to be in the same order as when newInstance ran.
            pack = MDAPI().get_packages(null).get(it.get(PACK_KEY) as Int)
            // With no ADD_FORM_KEY, the fragment defaults to form mode.
            addForm = it.getBoolean(ADD_FORM_KEY, true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_select_form, container, false)

        val list: RecyclerView? = rootView.findViewById(R.id.selectListView)
        if (list != null) {
            with(list) {
                layoutManager = LinearLayoutManager(context)
                adapter = this@SelectFormFragment.adapter
            }
        }
        rootView.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            if (activity is MainActivity) {
                (activity as MainActivity).removeFragment()
            }
        }

        // Each keystroke reruns doSearch, which rebuilds the whole list.
        rootView.findViewById<EditText>(R.id.select_form_search_editText).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {
                doSearch()
            }
        })
        rootView.findViewById<EditText>(R.id.select_form_search_editText).setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            when {
                // Enter on key-up only hides the keyboard and consumes the event; the text watcher
                // has already run the search.
                keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP -> {

                    val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                    imm.hideSoftInputFromWindow(v.windowToken, 0);
                    return@OnKeyListener true
                }
                else -> false
            }
        })
        // The button searches again, then hides the keyboard.
        rootView.findViewById<Button>(R.id.select_form_search_button).setOnClickListener {
            doSearch()

            val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
            imm.hideSoftInputFromWindow(it.windowToken, 0);
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Fills the list on first display and refreshes it when the user returns.
        doSearch()
    }

    /**
     * view!! means this may only run while the fragment has a view.
     */
    fun doSearch() {
        val searchString = view!!.findViewById<EditText>(R.id.select_form_search_editText).text.toString()
        if (addForm) {
            var formsList = mutableListOf<MDForm>()
            MDAPI().get_forms(null).forEach {
                // Only forms that are not general and have formtype 4 or 5 qualify. The name match
                // ignores case, so "door" matches "Front Door" but not "Window".
                if (it.generalform == false && (it.formtype == 4L || it.formtype == 5L)) {
                    if (searchString == "") {
                        formsList.add(it)
                    } else if (it.formName!!.contains(searchString, true)) {
                        formsList.add(it)
                    }
                }
            }
            // With no cached forms, they are loaded first. The list is then rebuilt with the same
            // filter.
            if (MDAPI().get_forms(null).isEmpty()) {
                MDAPI().loadForms { status ->
                    if (status) {
                        formsList = mutableListOf()
                        MDAPI().get_forms(null).forEach {
                            // Without the empty-string branch, an empty search still keeps every
                            // qualifying form, because contains("") is true. A false status leaves
                            // the adapter unchanged.
                            if (it.generalform == false && (it.formtype == 4L || it.formtype == 5L) && it.formName!!.contains(searchString, true)) {
                                formsList.add(it)
                            }
                        }
                        adapter.list = formsList
                    }
                }
            } else {
                adapter.list = formsList
            }

        } else {
            var products = mutableListOf<ASSAProduct>()
            // Products match on name or identifier, ignoring case; an empty search shows all
            // products.
            if (searchString != "") {
                MDAPI().get_assa_products(null).forEach {
                    if (it.productname!!.contains(searchString, true) || it.productidentifier!!.contains(searchString, true)) {
                        products.add(it)
                    }
                }
            } else {
                products = MDAPI().get_assa_products(null).toMutableList()
            }
            adapter.products = products
        }
    }

    companion object {
        private const val PACK_KEY = "ASSA.ABLOY.PACK_KEY"
        private const val ADD_FORM_KEY = "ASSA.ABLOY.ADD_FORM_KEY"

        /**
         * addForm is also set directly, and onCreate sets it again from the arguments. indexOfLast
         * gives -1 when no package has that uuid.
         */
        fun newInstance(doAddForm: Boolean, pack: MDPackage) =
                SelectFormFragment().apply {
                    Log.i("mdlog", "FRAG ADD FORM " + doAddForm)
                    arguments = bundleOf(PACK_KEY to MDAPI().get_packages(null).indexOfLast { it.package_uuid == pack.package_uuid },
                        ADD_FORM_KEY to doAddForm)
                    this.addForm = doAddForm
                }
    }
}
