/*
 * Exercises each kind of form element in FormFragment through the helpers of FormScreenTest. Each
 * test creates a project, opens a form package by tapping its row, acts on the row views of chosen
 * element ids and reads the saved package values back. Values are checked twice, in storage
 * through value and on screen after open has closed and reopened the form, so a test covers both
 * saving and binding. Some tests feed in extra input on the way, such as location fixes, camera
 * results, dialog clicks and a recreated activity, through Robolectric shadows.
 */
package se.dormerex.assa.screens.main.fragments.formpackage

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import se.dormerex.assa.ASSAHelper
import se.dormerex.assa.components.view.DrawingView
import se.dormerex.magicaldocument.R
import se.dormerex.magicaldocument.component.formelementviewholders.BaseElementTableViewHolder
import se.dormerex.magicaldocument.extensions.toFormatString
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.MDFormElement.FormElementType
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.saveValue
import se.dormerex.testsupport.StandIn
import se.dormerex.testsupport.loginAndSync
import java.io.File
import java.util.Date

/** Filling forms in MainActivity's FormFragment against the stand-in's forms. */
class FormJobsTest : FormScreenTest() {
    @Test
    fun everyElementTypeWithAHolderIsBoundWithItsTitle() {
        newProject()
        val seen = mutableSetOf<FormElementType>()
        // Forms 100 and 101 come with the project and form 200 is added, so that together they
        // cover the element types counted at the end.
        for (formpackage in listOf(fp(100), fp(101), addForm(200))) {
            open(formpackage)
            for (element in elements()) {
                val h = holder(element.elementid!!)
                val type = element.getFormElementType()!!
                // Property display has no holder; 20006 waits for the list 20005
                if (type == FormElementType.SHOWVALUESFORPROPERTY || element.element_show != null) { assertTrue(h is HiddenViewHolder); continue }
                seen.add(type)
                // SUBFORM and SIGNATURE rows are only checked for having a holder; for every other
                // type some shown text must begin with the element name.
                if (type !in listOf(FormElementType.SUBFORM, FormElementType.SIGNATURE)) assertTrue(element.elementName, texts(h.itemView).any { it.startsWith(element.elementName!!) })
            }
        }
        // The set comparison fails both on a type that was never bound and on an extra one;
        // SHOWVALUESFORPROPERTY is the one type expected to have no holder.
        assertEquals(FormElementType.values().toSet() - FormElementType.SHOWVALUESFORPROPERTY, seen)
    }

    @Test
    fun textFieldsSaveOnDoneAndOnFocusLossAndShowAgain() {
        newProject()
        // Element 10002 gets 70 characters to hit the 60 character cap; the other texts are short
        // enough to be kept whole.
        val inputs = mapOf(fp(100) to mapOf(10002L to "x".repeat(70), 10003L to "A-17"), fp(101) to mapOf(10104L to "Glapp i dörren"),
            addForm(200) to mapOf(20003L to "900", 20004L to "1500", 20010L to "K1"))
        for ((formpackage, fields) in inputs) {
            open(formpackage)
            if (10002L in fields) assertTrue(texts(holder(10002).itemView).contains("Projektnamn (max 60 chars)"))
            // 10002 is saved through the keyboard's Done action and every other field through
            // focus loss, so both save paths are exercised.
            fields.forEach { (id, text) ->
                if (id == 10002L) type(id, text) else edit(id).apply { requestFocus(); setText(text); clearFocus() }
            }
        }
        // The second pass reopens each form, so the values shown come from storage and not from
        // the views just typed into.
        for ((formpackage, fields) in inputs) {
            open(formpackage)
            fields.forEach { (id, text) ->
                val kept = text.take(60)
                // take(60) changes only the 70 character name, which must come back as exactly 60
                // x's both stored and shown.
                assertEquals(kept, value(formpackage, id)?.stringvalue)
                assertEquals(kept, edit(id).text.toString())
            }
        }
    }

    @Test
    fun spinnersDateAndTimeSaveAndShowAgain() {
        saveValue("subgroupid", "11") // as the profile's sub-group spinner stores Stockholm Nord
        newProject()
        val f200 = addForm(200)
        // The product name is read from the synced data, so the spinner is matched by whatever
        // name product 2 carries.
        val sl500 = MDAPI().get_assa_products(null).first { it.product_id == 2L }.productname!!
        assertEquals("Stockholm Nord", row<Spinner>(10011, R.id.list_list).selectedItem)
        // Before any choice the spinner's initial selection is already stored, as 11.0.
        assertEquals(11.0, value(fp(100), 10011)?.doublevalue)
        choose(10011, "Stockholm Syd")
        // The date field starts at today's date in toFormatString's format.
        assertEquals(Date().toFormatString(), row<TextView>(10008, R.id.date_edit).text.toString())
        row<TextView>(10008, R.id.date_edit).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 2, 15); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        // Setting hour and minute on the picker is enough to store the time, which is kept
        // zero-padded: 9 and 5 give 09:05.
        row<TimePicker>(10009, R.id.timefield_picker).apply { hour = 9; minute = 5 }
        // Opening f200 closes form 100, so the choice, date and time made above must already be
        // stored when checked below.
        open(f200)
        choose(20005, "Skjutdörr")
        choose(20008, sl500)
        // Choosing Stockholm Syd has replaced the stored 11.0 with 12.0.
        assertEquals(12.0, value(fp(100), 10011)?.doublevalue)
        assertEquals("09:05", value(fp(100), 10009)?.stringvalue)
        // The spinners store an id, not the label: Skjutdörr saves 20102.0 and product 2 saves
        // 2.0.
        assertEquals(20102.0, value(f200, 20005)?.doublevalue)
        assertEquals(2.0, value(f200, 20008)?.doublevalue)
        open(f200)
        assertEquals("Skjutdörr", row<Spinner>(20005, R.id.list_list).selectedItem)
        assertEquals(sl500, row<Spinner>(20008, R.id.list_list).selectedItem)
        open(fp(100))
        assertEquals("Stockholm Syd", row<Spinner>(10011, R.id.list_list).selectedItem)
        // The month passed to updateDate as 2 reads back as 03, because DatePickerDialog months
        // are zero-based.
        assertEquals("2024-03-15", row<TextView>(10008, R.id.date_edit).text.toString())
        row<TimePicker>(10009, R.id.timefield_picker).let { assertEquals(9 to 5, it.hour to it.minute) }
    }

    @Test
    fun checkboxAndStateboxCycleAndTheErrorStateKeepsItsRemark() {
        newProject()
        open(fp(101))
        // Two taps on the checkbox row are expected to store 3.0, and three taps on the statebox
        // 4.0, the state in which its remark field shows.
        repeat(2) { holder(10102).itemView.performClick() }
        assertEquals(3.0, value(fp(101), 10102)?.doublevalue)
        repeat(3) { row<View>(10103, R.id.statebox_background).performClick() }
        assertEquals(4.0, value(fp(101), 10103)?.doublevalue)
        assertTrue(row<EditText>(10103, R.id.statebox_remark).isShown)
        // type writes into the first EditText of the row, here the remark, which is saved as
        // stringvalue beside the state's doublevalue.
        type(10103, "Fjädern saknas")
        assertEquals("Fjädern saknas", value(fp(101), 10103)?.stringvalue)
        open(fp(101))
        // The checkbox image is identified by the drawable resource it was created from.
        assertEquals(R.drawable.checkbox_false, shadowOf(row<ImageView>(10102, R.id.checkbox_box).drawable).createdFromResId)
        row<EditText>(10103, R.id.statebox_remark).apply { assertTrue(isShown); assertEquals("Fjädern saknas", text.toString()) }
        // A fourth tap brings the statebox back to 1.0 and hides the remark, though its text was
        // kept up to now.
        row<View>(10103, R.id.statebox_background).performClick()
        assertEquals(1.0, value(fp(101), 10103)?.doublevalue)
        assertFalse(row<EditText>(10103, R.id.statebox_remark).isShown)
    }

    @Test
    fun gpsButtonFillsThePositionFromTheLocationService() {
        newProject()
        // Both location permissions are granted before the tap, so the button can ask for updates
        // at once.
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        row<Button>(10010, R.id.get_gps_button).performClick()
        val lm = main.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // simulateLocation hands the fix to the registered listeners, and idle lets the save run
        // on the main looper.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.33; longitude = 18.06 }); idle()
        // Latitude and longitude are stored as one string joined by a semicolon and split into two
        // fields when shown.
        assertEquals("59.33;18.06", value(fp(100), 10010)?.stringvalue)
        open(fp(100))
        assertEquals("59.33", row<EditText>(10010, R.id.gpstextfield1).text.toString())
        assertEquals("18.06", row<EditText>(10010, R.id.gpstextfield2).text.toString())
    }

    @Test
    fun gpsGoesOnWithEitherPermissionAndStopsListeningWhenTheScreenCloses() {
        val screen = loginAndSync()
        val lm = screen.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var got: Location? = null
        // getGPSPos is called before any permission is granted, so the fix can only arrive after
        // onRequestPermissionsResult.
        screen.get().getGPSPos { got = it }
        // The user allows the approximate location only
        shadowOf(screen.get().application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Request code 1 with a grant of coarse location alone is enough to start listening.
        screen.get().onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.33; longitude = 18.06 }); idle()
        assertEquals(59.33, got!!.latitude, 0.0)
        // No fix comes before the screen closes
        screen.get().getGPSPos { }
        // The second request leaves exactly one listener registered.
        assertEquals(1, shadowOf(lm).locationUpdateListeners.size)
        screen.pause().stop().destroy()
        // Destroying the activity is expected to unregister that listener even though no fix came.
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
    }

    @Test
    fun aSubmittedProjectsFormsCannotBeChanged() {
        newProject()
        val f200 = addForm(200)
        // The pack is marked submitted and saved, and its forms are then opened from the archive
        // tab.
        pack.submitted = true
        pack.save()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_archived; idle()
        open(f200)
        // Disabled controls show the form cannot be changed: the product spinner in form 200 and
        // the GPS button in form 100.
        assertFalse(row<Spinner>(20008, R.id.list_list).isEnabled)
        open(fp(100))
        assertFalse(row<Button>(10010, R.id.get_gps_button).isEnabled)
    }

    @Test
    fun aRowShownAgainForAnotherElementKeepsNothingOfTheFormer() {
        newProject()
        // The project name's 60 character cap does not stay on the order number
        val capped = holder(10002) as BaseElementTableViewHolder
        (rows().adapter as FormRecyclerViewAdapter).onBindViewHolder(capped, elements().indexOfFirst { it.elementid == 10003L })
        // The holder bound for 10002 is rebound to order number 10003; 70 characters must stay 70
        // long, so no length cap is carried over.
        assertEquals(70, firstOf(capped.itemView, EditText::class.java)!!.apply { setText("x".repeat(70)) }.text.length)
        // A signed form's signature row, shown for the same form without a signature
        open(fp(101))
        // One touch down and a save sign form 101.
        holder(10106).itemView.performClick(); idle()
        val dialog = ShadowDialog.getLatestDialog()
        firstOf(dialog.window!!.decorView, DrawingView::class.java)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        dialog.findViewById<View>(R.id.signatureSaveButton).performClick(); idle()
        assertFalse(row<View>(10106, R.id.signature_text).isShown)
        // A new MDFormPackage for the same package and form has no signature value, and updatePack
        // rebinds the rows to it.
        val unsigned = MDFormPackage().apply { package_id = pack.package_uuid; form = fp(101).form; save() }
        (rows().adapter as FormRecyclerViewAdapter).updatePack(unsigned); idle()
        // The signature text shows again, so the row kept nothing of the signed state.
        assertTrue(row<View>(10106, R.id.signature_text).isShown)
    }

    /** A PNG the size of a phone photo, as the camera or gallery app would leave it. */
    private fun photo(): ByteArray = java.io.ByteArrayOutputStream().also {
        // A blank 1600 × 1200 image is written as PNG through javax.imageio on the JVM that runs
        // the tests.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Taps the image and chooses dialog entry item, used here as 0 camera, 1 gallery and 2 delete;
     * when no activity is started for a result, as with delete, an empty Intent is returned.
     */
    private fun pick(item: Int): Intent {
        row<ImageView>(10105, R.id.image_image).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); idle()
        return shadowOf(main).nextStartedActivityForResult?.intent ?: Intent()
    }

    @Test
    fun photoFromCameraAndGalleryIsScaledSavedShownAndDeleted() {
        newProject()
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        open(fp(101))
        val camera = pick(0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera intent names an output URI, and the photo is written to a file of that name
        // in the pictures folder, as a camera app would.
        File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(photo())
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null); idle()
        val first = value(fp(101), 10105)!!.stringvalue!!
        // The stored path points at a copy scaled from 1600 to 800 pixels wide.
        assertEquals(800, BitmapFactory.decodeFile(first).width)
        assertNotNull(row<ImageView>(10105, R.id.image_image).drawable)
        val gallery = pick(1)
        assertEquals(Intent.ACTION_PICK, gallery.action)
        val picked = File(main.cacheDir, "picked.png").apply { writeBytes(photo()) }
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))); idle()
        val second = value(fp(101), 10105)!!.stringvalue!!
        // The gallery pick is stored as a new file at a different path from the camera photo.
        assertTrue(second != first && File(second).isFile)
        open(fp(101))
        assertNotNull(row<ImageView>(10105, R.id.image_image).drawable)
        pick(2)
        // Delete clears the stored value and the shown image alike.
        assertNull(value(fp(101), 10105)?.stringvalue)
        assertNull(row<ImageView>(10105, R.id.image_image).drawable)

        // The system recreates the screen while the camera app is in front
        row<ImageView>(10105, R.id.image_image).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); idle()
        val again = shadowOf(main).nextStartedActivityForResult
        File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), again.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(photo())
        // Recreating replaces main, so the result goes to the new activity; the photo is only
        // found if the pending camera file survives the recreation.
        screen.recreate(); main = screen.get(); idle()
        // onActivityResult is called through reflection with the request code of the started
        // camera intent and a null data intent.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "onActivityResult", ClassParameter.from(Int::class.java, again.requestCode),
            ClassParameter.from(Int::class.java, Activity.RESULT_OK), ClassParameter.from(Intent::class.java, null)); idle()
        assertEquals(800, BitmapFactory.decodeFile(value(fp(101), 10105)!!.stringvalue!!).width)
    }

    @Test
    fun signatureIsDrawnSavedShownAndDeleted() {
        newProject()
        open(fp(101))
        // Opens the signature dialog, draws a stroke from 10,10 to 60,60 and presses the given
        // button.
        fun popup(button: Int) {
            holder(10106).itemView.performClick(); idle()
            val dialog = ShadowDialog.getLatestDialog()
            val drawing = firstOf(dialog.window!!.decorView, DrawingView::class.java)!!
            listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f)
                .forEach { (action, x) -> drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0)) }
            dialog.findViewById<View>(button).performClick(); idle()
        }
        popup(R.id.signatureSaveButton)
        // The signature is saved as a file whose path is the element's stringvalue.
        val file = File(value(fp(101), 10106)!!.stringvalue!!)
        assertTrue(file.isFile)
        open(fp(101))
        assertNotNull(row<ImageView>(10106, R.id.signature_image).drawable)
        assertFalse(row<View>(10106, R.id.signature_text).isShown)
        popup(R.id.signatureDeleteButton)
        // Delete removes the file as well as the stored path.
        assertFalse(file.exists())
        assertNull(value(fp(101), 10106)?.stringvalue)
    }

    @Test
    fun displayImageIsDownloadedAndAnElementWaitsForTheOneItNames() {
        newProject()
        open(addForm(200))
        val image = row<ImageView>(20002, R.id.display_image_image)
        // The display image is downloaded, so the test waits for a drawable and then finds the
        // file under its name in the images directory.
        waitUntil { image.drawable != null }
        assertTrue(File(main.getDir("images", Context.MODE_PRIVATE), "door.png").isFile)
        // An image that the server fails to send comes back as none
        var failed: File? = File("")
        ASSAHelper().getImage(main, "${StandIn.url}/files/gone.jpg") { failed = it }
        waitUntil { failed == null }
        // Tapping the image shows it again in an alert dialog.
        image.performClick(); idle()
        assertNotNull((shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ImageView).drawable)
        assertTrue(holder(20006) is HiddenViewHolder)
        // Choosing Pendeldörr in 20005 turns row 20006 from hidden into one that shows its title.
        choose(20005, "Pendeldörr")
        assertTrue(texts(holder(20006).itemView).contains("Beskriv dörren"))
    }

    @Test
    fun doneClosesTheFormAndDeleteRemovesAnAddedOne() {
        newProject()
        // A form that came with the project has no Delete button; only an added form shows one.
        assertFalse(endRow().findViewById<View>(R.id.delete_protocol_button).isShown)
        endRow().findViewById<View>(R.id.done_protocol_button).performClick(); idle()
        // Done closes the form, leaving no fragment in the manager.
        assertTrue(main.supportFragmentManager.fragments.isEmpty())
        val f200 = addForm(200)
        open(f200)
        endRow().findViewById<View>(R.id.delete_protocol_button).performClick()
        // The delete confirmation is taken through BUTTON_NEGATIVE, after which the form package
        // is gone from the pack.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(main.supportFragmentManager.fragments.isEmpty())
        assertTrue(pack.get_formpackages().none { it.formpackage_id == f200.formpackage_id })
    }
}
