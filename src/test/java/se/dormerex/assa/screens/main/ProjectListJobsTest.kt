/*
 * Drives MainActivity's project list with Robolectric, through top-level helpers that
 * SubmitJobsTest in the same package reuses. addProject, setValue and valuesOf work on the stored
 * MDPackage data through MDAPI. rows, formRow, clickHeader and pickListItem act on the bound
 * RecyclerView rows and on the latest dialog. Most steps end with idle(), so queued main-looper
 * work such as list reloads runs before the next read. The tests cover the bottom tabs, search,
 * new projects, project links, adding forms and products, QR scanning, swipe deletion and the GDPR
 * notice.
 */
package se.dormerex.assa.screens.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.dormerex.assa.screens.main.fragments.documents.DocumentFragment
import se.dormerex.assa.screens.main.fragments.formpackage.FormFragment
import se.dormerex.assa.screens.main.fragments.messages.ListMessageFragment
import se.dormerex.assa.screens.qr.QRActivity
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.loginAndSync
import se.dormerex.testsupport.screenText
import java.time.Duration

/**
 * Runs every main-looper task that is due now, without moving the clock, so tasks posted with a
 * delay stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The + button: a new project opened on its first form; Back closes the form. Returns the project. */
fun addProject(main: ActivityController<MainActivity>): MDPackage {
    main.get().findViewById<View>(R.id.addPackageButton).performClick()
    idle()
    // single() proves that + opened exactly one fragment, and that it is the form.
    assertTrue(main.get().supportFragmentManager.fragments.single() is FormFragment)
    // Back closes the form, so later clicks reach the list again.
    main.get().onBackPressed()
    idle()
    // The new project is taken as the last entry of get_packages(null), so this relies on that
    // list ending with the newest package.
    return MDAPI().get_packages(null).last()
}

/** Stores a value the way the form's view holders do: one MDPackageValue for the element in its form package. */
fun setValue(pack: MDPackage, elementId: Long, text: String) {
    // The target form package is the first whose form has this element id. If none has it, first
    // throws NoSuchElementException. If two forms shared the id, only the first would get the
    // value.
    val fp = pack.get_formpackages().first { fp -> fp.form?.formElements?.any { it.elementid == elementId } == true }
    MDPackageValue().apply {
        // package_uuid is set to the form package's id, not the project's, which ties the value to
        // that one form within the project.
        package_uuid = fp.formpackage_id
        element = fp.form!!.formElements!!.first { it.elementid == elementId }
        form = fp.form
        stringvalue = text
    }.packval_save()
}

/**
 * Picks the first form package whose form has this name, then keys its values by element_id. If
 * two values share an element, associateBy keeps the last one.
 */
fun valuesOf(pack: MDPackage, formName: String): Map<Long?, MDPackageValue> =
    pack.get_formpackages().first { it.form?.formName == formName }.get_packagevalues().associateBy { it.element_id }

/** The project list's rows that are bound on screen. */
fun rows(main: MainActivity): List<ProjectViewHolder> {
    val list = main.findViewById<RecyclerView>(R.id.packageList)
    // Only attached children are mapped, so rows scrolled off screen are missing. The cast fails
    // if the list ever binds a holder of another type.
    return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as ProjectViewHolder }
}

fun formRow(main: MainActivity, title: String) = rows(main).filterIsInstance<ProjectViewHolder.FormViewHolder>().first { it.form?.form?.formName == title }

/** The Projects tab, which also reloads the list. */
fun showProjects(main: MainActivity) {
    // Setting selectedItemId fires the same listener as a tap, which reloads the list. idle() lets
    // the reload bind before rows are read.
    main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_projects
    idle()
}

/** Clicks a header button of the project with [title]. */
fun clickHeader(main: MainActivity, title: String, button: Int) {
    // The header is matched on its exact title text. An empty title matches a project that has no
    // title value yet, which the submit tests rely on.
    rows(main).filterIsInstance<ProjectViewHolder.HeaderViewHolder>()
        .first { it.view.findViewById<TextView>(R.id.headerTitle).text == title }.view.findViewById<View>(button).performClick()
    idle()
}

/** Picks entry [index] of the list dialog that is showing (the settings dialog). */
fun pickListItem(index: Int) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // performItemClick needs a row view, so the adapter's own getView builds one for the position.
    // The id passed is simply the index.
    dialog.listView.performItemClick(dialog.listView.adapter.getView(index, null, dialog.listView), index, index.toLong())
    idle()
}

class ProjectListJobsTest : AppTest() {

    @Test
    fun projectsAndArchivedTabsListPackagesWithTheirFormsAndOtherTabsOpenTheirFragments() {
        val main = loginAndSync()
        addProject(main)
        val archived = addProject(main)
        setValue(archived, 10002, "Kontor Syd")
        // Marking the project submitted and saving it moves it from Projects to Archived. The
        // check below shows its title, set through element 10002, missing from Projects.
        archived.submitted = true
        archived.save()
        showProjects(main.get())
        val projects = screenText(main.get())
        assertTrue(projects.contains("Projektinformation") && !projects.contains("Kontor Syd"))
        // createdFromResId gives the resource the row's startImage drawable was made from, so each
        // form's icon is compared by resource id. Only the unarchived project is listed here, so
        // formRow finds its forms.
        val tick = { title: String -> shadowOf(formRow(main.get(), title).view.findViewById<ImageView>(R.id.startImage).drawable).createdFromResId }
        assertEquals(R.drawable.ic_true_green_24dp, tick("Slutkontroll"))
        assertEquals(R.drawable.ic_edit_solid, tick("Projektinformation"))

        val nav = main.get().findViewById<BottomNavigationView>(R.id.navigation)
        nav.selectedItemId = R.id.navigation_archived
        idle()
        assertTrue(screenText(main.get()).contains("Kontor Syd"))
        // Exactly one header: only the submitted project is listed under Archived.
        assertEquals(1, rows(main.get()).count { it is ProjectViewHolder.HeaderViewHolder })

        nav.selectedItemId = R.id.navigation_messages
        idle()
        // last() rather than single(), since other fragments may still be attached when the tab
        // switches.
        assertTrue(main.get().supportFragmentManager.fragments.last() is ListMessageFragment)
        nav.selectedItemId = R.id.navigation_folder
        idle()
        assertTrue(main.get().supportFragmentManager.fragments.last() is DocumentFragment)
    }

    @Test
    fun searchFiltersByTheShownTitleAndClearShowsAll() {
        val main = loginAndSync()
        // Two titled projects, so the search below has one match and one miss.
        setValue(addProject(main), 10002, "Villa Ek")
        setValue(addProject(main), 10002, "Kontor Syd")
        showProjects(main.get())
        val search = rows(main.get()).filterIsInstance<ProjectViewHolder.SearchViewHolder>().single().view
        // onEditorAction with IME_ACTION_SEARCH starts the search the way the keyboard's search
        // key does. Lowercase "villa" still finds "Villa Ek", so matching ignores case.
        search.findViewById<EditText>(R.id.searchText).apply { setText("villa") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        assertTrue(screenText(main.get()).contains("Villa Ek"))
        assertFalse(screenText(main.get()).contains("Kontor Syd"))
        // The search row is fetched again because the list was rebound by the search.
        rows(main.get()).filterIsInstance<ProjectViewHolder.SearchViewHolder>().single().view.findViewById<View>(R.id.clearSearchButton).performClick()
        idle()
        assertTrue(screenText(main.get()).contains("Villa Ek") && screenText(main.get()).contains("Kontor Syd"))
    }

    @Test
    fun addProjectHasTheGroupsStandardFormsPrefilledAndOpensTheFirst() {
        val main = loginAndSync()
        // Clicks + directly instead of calling addProject, so the form is still open and the
        // package can be inspected before Back.
        main.get().findViewById<View>(R.id.addPackageButton).performClick()
        idle()
        assertTrue(main.get().supportFragmentManager.fragments.single() is FormFragment)
        val pack = MDAPI().get_packages(null).single()
        assertEquals(10L, pack.usergroup)
        assertEquals(listOf("Projektinformation", "Slutkontroll"), pack.get_formpackages().map { it.form?.formName })
        // Element 10007 already holds a value although nothing was set, so a new project arrives
        // with prefilled values.
        assertEquals("Anna Andersson", valuesOf(pack, "Projektinformation")[10007L]?.stringvalue)
    }

    @Test
    fun aProjectLinkOpensMainActivityAndAddsTheProjectOnce() {
        loginAndSync()
        // The trailing name parameter has no value. %20 decodes to a space, giving the two-word
        // title.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("fieldapp://project?projectname=Villa%20Ek&ordernumber=4711&projectplace=Lund&name"))
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // resolveActivity checks that the manifest routes this VIEW link to MainActivity.
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        // The same intent survives a stop and restart and then a recreate. single() below proves
        // the project was added once, not once per resume or creation.
        main.pause().stop().restart().resume()
        idle()
        main.recreate()
        idle()
        val pack = MDAPI().get_packages(null).single()
        // projectname becomes the title, ordernumber goes to element 10003 and projectplace to
        // element 10005.
        assertEquals("Villa Ek", pack.getProjectTitle())
        val values = valuesOf(pack, "Projektinformation")
        assertEquals("4711", values[10003L]?.stringvalue)
        assertEquals("Lund", values[10005L]?.stringvalue)
    }

    @Test
    fun addFormAndAddProductListSearchAndAddPrefilledForms() {
        val main = loginAndSync()
        val pack = addProject(main)
        setValue(pack, 10002, "Villa Ek")
        showProjects(main.get())

        clickHeader(main.get(), "Villa Ek", R.id.addFormButton)
        val select = main.get().supportFragmentManager.fragments.single().requireView()
        // Each screenText line that mentions formTitle is cut after its first ": ", which leaves
        // the titles in the order the selection list shows them.
        val listed = { screenText(main.get()).lines().filter { it.contains("formTitle") }.map { it.substringAfter(": ") } }
        assertEquals(listOf("Dörrmiljö", "Servicebesök", "Försäljning dörrautomatik"), listed())
        // Setting the text alone filters, with no editor action, unlike the project search.
        // "service" finds "Servicebesök" regardless of case.
        select.findViewById<EditText>(R.id.select_form_search_editText).setText("service")
        idle()
        assertEquals(listOf("Servicebesök"), listed())
        // Child 0 is the only remaining match. Picking it closes the selection fragment and adds
        // the form to the project.
        select.findViewById<RecyclerView>(R.id.selectListView).getChildAt(0).performClick()
        idle()
        assertTrue(main.get().supportFragmentManager.fragments.isEmpty())
        assertTrue(screenText(main.get()).contains("Servicebesök"))

        clickHeader(main.get(), "Villa Ek", R.id.addProductButton)
        // The product selection must survive recreation, and single() then finds the restored
        // fragment.
        main.recreate()
        idle()
        val products = main.get().supportFragmentManager.fragments.single().requireView()
        assertEquals(listOf("Slagdörrsautomatik SA2000", "Skjutdörrsautomatik SL500", "Skjutdörrsautomatik SL500 Duo"), listed())
        // "sl500" matches both SL500 entries, and child 0, the first listed, is the plain SL500.
        products.findViewById<EditText>(R.id.select_form_search_editText).setText("sl500")
        idle()
        products.findViewById<RecyclerView>(R.id.selectListView).getChildAt(0).performClick()
        idle()
        assertTrue(screenText(main.get()).contains("Montageprotokoll dörrautomatik") && screenText(main.get()).contains("Prestandadeklaration (DoP)"))
        val added = valuesOf(pack, "Montageprotokoll dörrautomatik")
        // The added forms come prefilled: 2.0 as a double at 50001, the project title at 50004 and
        // the user's name at 50006.
        assertEquals(2.0, added[50001L]?.doublevalue)
        assertEquals("Villa Ek", added[50004L]?.stringvalue)
        assertEquals("Anna Andersson", added[50006L]?.stringvalue)
    }

    @Test
    fun scanningAProductCodeAddsItsFormsWithTheSerialNumber() {
        val main = loginAndSync()
        val pack = addProject(main)
        setValue(pack, 10002, "Villa Ek")
        showProjects(main.get())
        clickHeader(main.get(), "Villa Ek", R.id.qrButton)
        // The QR button starts QRActivity. Its recorded intent is reused to build the scanner, and
        // main is paused as it would be while hidden behind it.
        val scan = shadowOf(main.get()).nextStartedActivity
        main.pause()
        val qr = Robolectric.buildActivity(QRActivity::class.java, scan).setup()
        // Decoded results are fed straight to handleResult. p1 carries the product code and the
        // serial number separated by ";". An unknown code only toasts and leaves the scanner open.
        qr.get().handleResult(Result("https://example.com/p?p1=NOPE;1", null, null, BarcodeFormat.QR_CODE))
        assertEquals(qr.get().getString(R.string.no_product_found), ShadowToast.getTextOfLatestToast())
        assertFalse(qr.get().isFinishing)
        qr.get().handleResult(Result("https://example.com/p?p1=SL500;SN-9", null, null, BarcodeFormat.QR_CODE))
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        // A code that matches two products asks with a list dialog showing both names. It is
        // dismissed here, and the next scan is unique.
        assertEquals(listOf("Skjutdörrsautomatik SL500", "Skjutdörrsautomatik SL500 Duo"), (0..1).map { choice.listView.adapter.getItem(it) })
        choice.dismiss()
        // A unique match finishes the scanner, and resuming main lets the list reload.
        qr.get().handleResult(Result("https://example.com/p?p1=SA2000;SN-77", null, null, BarcodeFormat.QR_CODE))
        assertTrue(qr.get().isFinishing)
        qr.pause().stop().destroy()
        main.resume()
        idle()
        // The serial SN-77 lands at element 50002 of one added form, and the product code at 50101
        // of the other.
        assertEquals("SN-77", valuesOf(pack, "Montageprotokoll dörrautomatik")[50002L]?.stringvalue)
        assertEquals("SA2000", valuesOf(pack, "Prestandadeklaration (DoP)")[50101L]?.stringvalue)
        assertTrue(screenText(main.get()).contains("Montageprotokoll dörrautomatik"))
        // A code with no serial number field
        val single = Robolectric.buildActivity(QRActivity::class.java, scan).setup()
        // A second scanner built from the same intent still finishes on a code with no ";" part,
        // so the serial number is optional.
        single.get().handleResult(Result("https://example.com/p?p1=SA2000", null, null, BarcodeFormat.QR_CODE))
        assertTrue(single.get().isFinishing)
    }

    @Test
    fun swipingAFormRowDeletesItAndTheSettingsDialogDeletesTheProject() {
        val main = loginAndSync()
        val pack = addProject(main)
        setValue(pack, 10002, "Villa Ek")
        showProjects(main.get())
        clickHeader(main.get(), "Villa Ek", R.id.addFormButton)
        // Child 1 of the unfiltered list is "Servicebesök", the second title listed in the
        // add-form test.
        main.get().supportFragmentManager.fragments.single().requireView().findViewById<RecyclerView>(R.id.selectListView).getChildAt(1).performClick()
        idle()
        val list = main.get().findViewById<RecyclerView>(R.id.packageList)
        val row = formRow(main.get(), "Servicebesök").itemView
        // Touches go through the list's dispatchTouchEvent at the row's vertical centre, so the
        // swipe is handled as a real gesture.
        val y = row.top + row.height / 2f
        // Drawing the list into an offscreen bitmap after each step lets the item animations and
        // swipe drawing run as they would frame by frame.
        val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.width, list.height, android.graphics.Bitmap.Config.ARGB_8888))
        fun touch(action: Int, x: Float, t: Long) = list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, t, action, x, y, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, row.width - 10f, 0)
        // Ten moves of a tenth of the row width, starting 10 px inside the right edge and 10 ms
        // apart. With a 1000 px row, x runs 890, 790 and so on down to -10.
        for (i in 1..10) { touch(android.view.MotionEvent.ACTION_MOVE, row.width - 10f - i * row.width / 10f, i * 10L); list.draw(frame) }
        touch(android.view.MotionEvent.ACTION_UP, 0f, 120)
        // 20 steps of 50 ms make 1 s of looper time, with a draw after each step, so the swipe
        // animation can settle.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); list.draw(frame) }
        // A tap at the row's middle, at 1000 and 1050 ms, follows the settled swipe. After it,
        // only the project's first two forms remain.
        touch(android.view.MotionEvent.ACTION_DOWN, row.width / 2f, 1000)
        touch(android.view.MotionEvent.ACTION_UP, row.width / 2f, 1050)
        idle()
        assertEquals(listOf("Projektinformation", "Slutkontroll"), pack.get_formpackages().map { it.form?.formName })

        clickHeader(main.get(), "Villa Ek", R.id.settingsButton)
        // Entry 2 of the settings list. The alert that follows is answered with BUTTON_NEGATIVE,
        // after which the package is gone from storage and from the list.
        pickListItem(2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(MDAPI().get_packages(null).isEmpty())
        assertFalse(screenText(main.get()).contains("Villa Ek"))
    }

    @Test
    fun theGdprNoticeShowsOnTheFirstStartOnly() {
        loginAndSync()
        // After the first start, the notice is the latest alert and is still showing. It is
        // accepted and the record reset, so a second MainActivity can prove that no new alert
        // appears.
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(notice.isShowing && shadowOf(notice).message.contains("personal remarks"))
        notice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowAlertDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
