/*
 * Runs the main screen, where a bottom navigation switches a package list between ongoing and
 * archived projects or lays message and document fragments over it. MainViewModel owns the list
 * and its mode, and setUpObservers pushes each new list into ProjectRecyclerAdapter along with the
 * current mode. The adapter's header, form and search lambdas lead back here, into dialogs,
 * fragments and view-model calls, so setUpListeners has to run before setUpList builds the
 * adapter. A link in the launching intent is decoded and added as a project once, with urladded
 * surviving recreation. The activity also checks permissions and gives callers of getGPSPos a
 * single location.
 */
package se.dormerex.assa.screens.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.URLDecoder
import kotlinx.android.synthetic.main.activity_main.*
import se.dormerex.assa.extension.hideKeyboard
import se.dormerex.assa.extension.makeListDialog
import se.dormerex.assa.screens.main.fragments.documents.DocumentFragment
import se.dormerex.assa.screens.main.fragments.formpackage.FormFragment
import se.dormerex.assa.screens.main.fragments.messages.ListMessageFragment
import se.dormerex.assa.screens.main.fragments.partsend.PartSendFragment
import se.dormerex.assa.screens.main.fragments.selectform.SelectFormFragment
import se.dormerex.assa.screens.profile.ProfileActivity
import se.dormerex.assa.screens.qr.QRActivity
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.makeLog
import se.dormerex.mdshared.setAppContext
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage

class MainActivity : AppCompatActivity(), SwipeController.SwipeControllerActions {

    /**
     * Holds the decoded link that was last turned into a project, and is empty until one is.
     * onStart compares against it, so the same intent seen again on later starts adds nothing.
     */
    var urladded = ""


    // region Init -------------------------------------------------------------------------------

    private lateinit var vm: MainViewModel
    /**
     * Built in setUpList and used from the observer, the swipe handlers and resetSwipe, so none of
     * these may run before onCreate has reached setUpList.
     */
    private lateinit var adapter: ProjectRecyclerAdapter
    /**
     * Nullable so that the item decoration and resetSwipe can use a safe call on it. It is
     * assigned once in setUpList.
     */
    private var swipeController: SwipeController? = null
    /**
     * These three lambdas are assigned in setUpListeners and passed to the adapter in setUpList.
     * Reading one before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var onHeaderClick: (MDPackage, HeaderChoice) -> Unit
    private lateinit var onFormClick: (MDPackage, MDFormPackage) -> Unit
    private lateinit var onSearch: (String?) -> Unit

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the first MDAPI call in this method.
        setAppContext(applicationContext)
        urladded = savedInstanceState?.getString("urladded") ?: ""

        setContentView(R.layout.activity_main)
        vm = ViewModelProviders.of(this).get(MainViewModel::class.java)

        // The order matters: setUpListeners assigns the lambdas that setUpList passes to the
        // adapter, and setUpObservers comes last because its observer calls adapter.updateList.
        setUpNavigation()
        setUpListeners()
        setUpList()
        setUpObservers()
        vm.mode = ListMode.Projects
        // While this view is visible, the add and profile buttons return early, so nothing can be
        // created until the forms have loaded and the callback hides it again.
        loadingView.visibility = View.VISIBLE
        MDAPI().loadForms { _ ->
            // The answer comes on a background thread; views change only on the main thread.
            runOnUiThread {
                loadingView.visibility = View.INVISIBLE
                vm.refresh()
            }
        }

        checkUserPermissions()
        // The action is only logged. Nothing below branches on it.
        val action: String? = intent?.action



        Log.i("acmedebug", "MAIN ONCREATE")




        if (action != null) {


            Log.i("acmedebug", "ACTION IS")

            Log.i("acmedebug", action)
        }



        // Popup GDPR info
        val prefs = getSharedPreferences("assaprefs", Context.MODE_PRIVATE)
        // The flag is written before the dialog is shown, so the notice appears on the first
        // launch only, even if the dialog is never confirmed. apply persists it asynchronously.
        if (!prefs.contains("seenGDPR")) {
            val prefeditor = prefs.edit()
            prefeditor.putBoolean("seenGDPR", true)
            prefeditor.apply()
            val builder = AlertDialog.Builder(this)
            val msg = "· Do not write personal remarks in the free text fields\n" +
                    "· Do not take pictures of people when you document the product.\n" +
                    "· If you have further questions how we protect individual users in relation to GDPR, please contact your Acme Locks contact in the Sales Company."
            builder.setMessage(msg)
            builder.setPositiveButton(R.string.ok) { dialogInterface, i ->
                dialogInterface.dismiss()
            }
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A recreated instance must not add the project of its link again
        outState.putString("urladded", urladded)
    }

    override fun onResume() {
        super.onResume()
        // After returning from another activity, onStart also runs just before this, so the list
        // is refreshed and the swipe reset twice.
        vm.refresh()
        resetSwipe()



    }

    override fun onStart() {
        super.onStart()

        vm.refresh()
        resetSwipe()

        // This ends in the mode of the selected tab: Archived, or else Projects. Assigning Archived
        // first makes the final assignment a change from a different value in the Projects case.
        vm.mode = ListMode.Archived
        vm.mode = if (navigation.selectedItemId == R.id.navigation_archived) ListMode.Archived else ListMode.Projects




        // Check for url-add
        val data: Uri? = intent?.data

        if (data != null) {
            val dataStr = data.toString()
            // Percent escapes and '+' are decoded, so "a%20b+c" becomes "a b c". A malformed
            // escape such as "%zz" makes decode throw IllegalArgumentException.
            val decoded = URLDecoder.decode(dataStr, "UTF-8")

            if (urladded != decoded) {
                urladded = decoded
                vm.addProjectFromUrl(decoded)
            }
        }


    }


    // See if we got the permissions we need, if not we inform the user.
    private fun checkUserPermissions() {

        // The check passes only if both storage and camera are granted. If either is missing, the
        // user is either sent toward the app's settings page or asked for both again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {  // permission not granted

            // The rationale flag is true when the user has refused before without choosing never
            // to be asked. In that case a dialog offers the system app-details screen instead of a
            // new request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {  // permission denied previously
                val builder = AlertDialog.Builder(this)
                with(builder) {
                    setTitle(R.string.permission_request_title)
                    setMessage(R.string.permission_request_message)
                    setPositiveButton(R.string.ok) { _, _ ->
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)))
                    }
                    setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    create().show()
                }
            } else {
                // Both permissions are requested under code 99. onRequestPermissionsResult acts
                // only on the location request code.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), PERMISSIONS_REQUEST)
            }

        }
    }


    private fun setUpNavigation() {
        // The items' icons keep their own colours
        navigation.itemIconTintList = null
        // The projects and archived tabs remove every fragment and switch the list mode. The
        // messages and folder tabs remove only the top fragment and add their own. Returning true
        // marks the item as selected, and false for any other id keeps the previous selection.
        navigation
            .setOnNavigationItemSelectedListener {
                resetSwipe()
                when (it.itemId) {
                    R.id.navigation_projects -> {
                        titleText.text = resources.getText(R.string.title_projects)
                        addPackageButton.visibility = View.VISIBLE
                        removeAllFragments()
                        vm.mode = ListMode.Projects
                        return@setOnNavigationItemSelectedListener true
                    }
                    R.id.navigation_messages -> {
                        removeFragment()
                        loadMessages()
                        return@setOnNavigationItemSelectedListener true
                    }
                    R.id.navigation_archived -> {
                        titleText.text = resources.getText(R.string.title_archived)
                        addPackageButton.visibility = View.GONE
                        removeAllFragments()
                        vm.mode = ListMode.Archived
                        return@setOnNavigationItemSelectedListener true
                    }
                    R.id.navigation_folder -> {
                        removeFragment()
                        loadDocuments()
                        return@setOnNavigationItemSelectedListener true
                    }
                }
                false
            }
    }

    private fun setUpList() {
        adapter = ProjectRecyclerAdapter(onHeaderClick, onFormClick, onSearch)
        // Tells the RecyclerView that item changes do not alter its own size, which saves a full
        // layout pass on updates.
        packageList.setHasFixedSize(true)
        packageList.layoutManager = LinearLayoutManager(this)
        packageList.adapter = adapter

        // The activity is passed both as the context and as the actions target, so swipe events
        // come back through deleteClicked and formSwiped.
        swipeController = SwipeController(this, this)
        val itemTouchHelper = ItemTouchHelper(swipeController!!)
        itemTouchHelper.attachToRecyclerView(packageList)
        // ItemDecoration.onDraw paints before the item views on each frame of the list. This lets
        // the controller draw on the list's canvas behind the rows.
        packageList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                swipeController?.onDraw(c)
            }
        })

    }

    @SuppressLint("FragmentLiveDataObserve")
    private fun setUpObservers() {
        // The observer is tied to this activity's lifecycle. Each list is passed with vm.mode as
        // it stands at delivery, which may differ from the mode that produced the list.
        vm.packageList.observe(this, Observer {
            Log.i("devtest", "PACKAGE LIST IS UPDATED")
            adapter.updateList(it, vm.mode)
        })
    }

    private fun setUpListeners() {
        // Project, add and QR open screens for the package. SETTINGS shows a menu whose indexes
        // must match the order of the string array: ongoing 0 submit, 1 partial send, 2 delete;
        // archived 0 submit, 1 delete. In Filtered mode SETTINGS shows nothing.
        onHeaderClick = { pack, choice ->
            resetSwipe()
            when (choice) {
                HeaderChoice.PRODUCT -> openFormSelection(false, pack)
                HeaderChoice.ADD -> openFormSelection(true, pack)
                HeaderChoice.QR -> openQR(pack)
                HeaderChoice.SETTINGS -> {
                    if (vm.mode == ListMode.Projects) {
                        val dialog = makeListDialog(resources.getString(R.string.project_dialog), resources.getStringArray(R.array.project_dialog_ongoing_array), true) { _, i ->
                            when (i) {
                                0 -> confirmSubmit(pack)
                                1 -> openPartSendFragment(pack)
                                2 -> confirmDelete(pack)
                            }
                        }
                        dialog.show()
                    } else if (vm.mode == ListMode.Archived) {
                        val dialog = makeListDialog(resources.getString(R.string.project_dialog), resources.getStringArray(R.array.project_dialog_archived_array), true) { _, i ->
                            when (i) {
                                0 -> confirmSubmit(pack)
                                1 -> confirmDelete(pack)
                            }
                        }
                        dialog.show()
                    }
                }
            }
        }

        onFormClick = { currentProject, formpackage ->
            resetSwipe()
            loadForm(formpackage, currentProject)
        }

        // A null query becomes "". The flag is true only when the projects tab is selected, so a
        // search from any other tab passes false.
        onSearch = {
            resetSwipe()
            vm.mode = ListMode.Filtered(it ?: "", navigation.selectedItemId == R.id.navigation_projects)
            hideKeyboard()
        }

        // vm.addProject returns the new package. If it already holds a form package, the first one
        // opens at once; otherwise the list is only refreshed so the new project shows.
        addPackageButton.setOnClickListener {
            if (loadingView.visibility == View.VISIBLE) return@setOnClickListener
            resetSwipe()
            val mdp = vm.addProject()
            // Brutal hack for adding blank forms
            val mdfp = mdp.get_formpackages().firstOrNull()
            if (mdfp != null) {
                loadForm(mdfp, mdp)

            } else {
                vm.refresh()
            }
        }
        profileButton.setOnClickListener {
            if (loadingView.visibility == View.VISIBLE) return@setOnClickListener
            resetSwipe()
            ProfileActivity.start(this)
        }
    }

    /**
     * The swipe controller may report nulls, and then nothing is removed.
     */
    override fun deleteClicked(mdPackage: MDPackage?, mdFormPackage: MDFormPackage?) {
        if (mdPackage == null || mdFormPackage == null) return
        vm.removeForm(mdPackage, mdFormPackage)
    }

    override fun formSwiped(viewHolder: RecyclerView.ViewHolder) {
        adapter.formSwiped(viewHolder)
    }

    /**
     * Called before almost every user action, so an item left swiped open is closed and the
     * adapter clears its own swipe state too.
     */
    fun resetSwipe() {
        swipeController?.reset()
        adapter.resetSwipe()
    }

    // endregion

    // region Confirm dialogs --------------------------------------------------------------------

    internal fun confirmSubmit(pack: MDPackage) {
        // A submittable package needs two confirmations when the current user has submitcustomer
        // set, otherwise one. getCurrentUser()!! throws if no user is logged in, and a null
        // submitcustomer counts as false.
        if (pack.isSubmitable()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.submit_project_dialog_message)
            builder.setPositiveButton(R.string.submit) { _, _ ->

                val user = MDAPI().getCurrentUser()!!
                if (user.submitcustomer == true) {

                    val copyBuilder = AlertDialog.Builder(this)



                    copyBuilder.setTitle("Send copy")
                    copyBuilder.setMessage("Enter email of customer to send a copy")

                    val input = EditText(this)
                    input.inputType = InputType.TYPE_CLASS_TEXT


                    copyBuilder.setView(input)

                    // "No copy" submits without touching sendtoemail. Dismissing this dialog in
                    // any other way submits nothing.
                    copyBuilder.setNeutralButton("No copy") { dialog, which ->
                        vm.submitProject(pack)
                    }
                    copyBuilder.setPositiveButton("Send copy") { dialog, which ->
                        pack.sendtoemail = input.text.toString()
                        pack.save()
                        vm.submitProject(pack)
                    }


                    copyBuilder.show()


                } else {
                    vm.submitProject(pack)
                }

            }
            builder.setNeutralButton(R.string.cancel) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            builder.create().show()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.not_submitable_project_dialog_message)
            builder.setPositiveButton(R.string.ok) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            builder.create().show()
        }
    }

    internal fun confirmDelete(pack: MDPackage) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.delete_project_dialog_title)
        builder.setMessage(R.string.delete_project_dialog_message)
        // Delete sits on the negative button so that it can be coloured red below. getButton is
        // called only after show, because the dialog's buttons exist only from then on.
        builder.setNegativeButton(R.string.delete) { _, _ -> vm.removeProject(pack) }
        builder.setNeutralButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
        val dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.red))
    }
    // endregion

    // region Open fragments ---------------------------------------------------------------------

    internal fun openPartSendFragment(pack: MDPackage) {
        changeFragment(PartSendFragment.newInstance(pack))
    }

    private fun openQR(pack: MDPackage) {
        QRActivity.start(this, pack)
    }

    private fun openFormSelection(addForm: Boolean, pack: MDPackage) {
        changeFragment(SelectFormFragment.newInstance(addForm, pack))
    }

    private fun loadForm(form: MDFormPackage, project: MDPackage) {
        // FormFragment gets positions, not objects, so the project is looked up by uuid in
        // get_packages(null) and its last match is used. For packages [A, B, C] and project B the
        // index is 1. A result of -1 means the project is gone, so the list is refreshed instead.
        val projIndex = MDAPI().get_packages(null).indexOfLast { it.package_uuid == project.package_uuid }
        if (projIndex == -1) {
            adapter.notifyDataSetChanged()
            vm.refresh()
            return
        }
        // Falls back to the first form when no match is found
        val formIndex = project.get_formpackages().indexOfLast { it.formpackage_id == form.formpackage_id }.coerceAtLeast(0)
        changeFragment(FormFragment.newInstance(formIndex, projIndex))
    }

    private fun loadMessages() {
        if (supportFragmentManager.fragments.size != 0) removeFragment()
        changeFragment(ListMessageFragment.newInstance())
    }

    private fun loadDocuments() {
        if (supportFragmentManager.fragments.size != 0)
            removeFragment()
        changeFragment(DocumentFragment.newInstance())
    }

    /**
     * Fragments are added, not replaced, so each one stacks over the list in fragmentRoot with the
     * same "FORM" tag. Nothing is put on the back stack, so the back key is handled by
     * onBackPressed.
     */
    fun changeFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.fragmentRoot, fragment, "FORM")
            .commit()
    }

    override fun onBackPressed() {
        // The activity closes only when no fragment is showing and the list is not archived. In
        // every other case the projects tab is selected instead.
        if (supportFragmentManager.fragments.size == 0 && vm.mode != ListMode.Archived) {
            super.onBackPressed()
        } else {
            navigation.selectedItemId = R.id.navigation_projects
        }
    }

    fun removeFragment() {
        // The refresh runs first so the list underneath is up to date when the fragment is gone.
        vm.refresh()
        val fragments = supportFragmentManager.fragments
        val f = fragments.lastOrNull()
        // Removes only the last fragment in the manager's list. The commit runs asynchronously.
        if (f != null) supportFragmentManager.beginTransaction().remove(f).commit()
    }

    private fun removeAllFragments() {
        vm.refresh()
        val fragments = supportFragmentManager.fragments
        // Each fragment gets its own transaction and commit.
        fragments.forEach {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }
    // endregion

    // region Get GPS ----------------------------------------------------------------------------

    var savedPosCallback: ((Location) -> Unit)? = null

    lateinit var locationManager: LocationManager
    /**
     * The callback gets the network provider's last known location at once when there is one.
     * Otherwise it waits for the first GPS fix. If neither fine nor coarse location is granted,
     * both are requested and the callback waits for the permission result.
     */
    fun getGPSPos(posCallback: (Location) -> Unit) {
        savedPosCallback = posCallback
        // Assigned on every call, before any branch, so onDestroy and the listener always have a
        // manager when gpsListener is set.
        locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        makeLog("GET GPS")
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    LOCATION_REQUEST_ACCESS)
            return
        } else {
            makeLog("GPS PERM OK")
            var loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (loc != null) {
                makeLog("LAST ${loc.latitude}")
                posCallback(loc)
            } else {
                makeLog("LAST KNOWN NULL")
                // Asks for GPS updates at most every 1000 ms with no minimum distance. The
                // listener unregisters itself after the first fix, so posCallback runs once, or
                // at onDestroy when no fix came.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, object:LocationListener{
                    override fun onLocationChanged(loc: Location) {
                        makeLog("LOC ${loc.latitude}")
                        posCallback(loc)
                        locationManager.removeUpdates(this)
                    }

                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                        makeLog("LOC STATUS CHANGE")
                    }

                    // super forwards each location in the batch to onLocationChanged(Location).
                    override fun onLocationChanged(locations: MutableList<Location>) {
                        super.onLocationChanged(locations)
                        makeLog("LOC MANY")

                    }

                    override fun onProviderEnabled(provider: String) {
                        super.onProviderEnabled(provider)
                        makeLog("PROV ENABLED")
                    }

                    override fun onProviderDisabled(provider: String) {
                        super.onProviderDisabled(provider)
                        makeLog("PROV DISABLED")
                    }
                }.also { gpsListener = it })
            }
        }
    }

    /**
     * Set only in the GPS branch, so it is non-null only after locationManager has been assigned.
     */
    private var gpsListener: LocationListener? = null

    override fun onDestroy() {
        // The lateinit locationManager is read only inside let, where gpsListener is non-null, so
        // an activity that never asked for a position is not affected.
        gpsListener?.let { locationManager.removeUpdates(it) }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST_ACCESS) {
            // The retry needs either permission, as getGPSPos does.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // savedPosCallback was set by the getGPSPos call that made this request. Calling
                // getGPSPos again repeats the permission check and then reads the location.
                getGPSPos(savedPosCallback!!)
            }
        }
    }
    // endregion

    companion object {
        /**
         * Each request code is distinct, so onRequestPermissionsResult can tell the storage and
         * camera request apart from the location request.
         */
        private const val PERMISSIONS_REQUEST = 99
        private const val LOCATION_REQUEST_ACCESS = 1
    }


}
