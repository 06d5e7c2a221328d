/*
 * Tests the two settings actions that send a project: a full submit and a part send. Both tests
 * use the package's helpers to create and title a project, open its settings list and pick an
 * entry, then answer the dialogs and wait for the success toast. What was sent is read back from
 * the submissions and uploads in StandIn.state(). The local package's submitted flag tells whether
 * the project moved to Archived. The private shadowOf at the end serves the framework AlertDialog
 * that this file imports.
 */
package se.dormerex.assa.screens.main

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import se.dormerex.assa.screens.main.fragments.partsend.PartSendFragment
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.StandIn
import se.dormerex.testsupport.loginAndSync
import se.dormerex.testsupport.screenText
import java.io.File
import java.util.UUID

class SubmitJobsTest : AppTest() {
    /**
     * Each recorded submission as a JSON object. Both tests expect exactly one.
     */
    private fun submissions() = StandIn.state()["submissions"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun submitUploadsImagesSendsTheProjectAndMovesItToArchived() {
        val main = loginAndSync()
        val pack = addProject(main)
        showProjects(main.get())
        // An empty title matches the still-untitled project. Entry 0 is refused on it with the
        // not_submitable_project_dialog_message alert.
        clickHeader(main.get(), "", R.id.settingsButton)
        pickListItem(0)
        assertEquals(main.get().getString(R.string.not_submitable_project_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // A photo and a signature, where the form's photo and signature holders keep them.
        val photo = File(main.get().externalCacheDir, "DATE-20240101-Foto-på-montage-VALUE-${UUID.randomUUID()}.png").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        // The two files get 300 and 200 bytes, so the upload sizes recorded later can be matched
        // to them. The UUIDs keep the names unique between runs.
        val signature = File(main.get().getDir("signatures", Context.MODE_PRIVATE), "${UUID.randomUUID()}.png").apply { writeBytes(ByteArray(200) { 7 }) }
        setValue(pack, 10002, "Villa Ek")
        // The photo and signature elements store the files' absolute paths as their string values.
        setValue(pack, 10105, photo.absolutePath)
        setValue(pack, 10106, signature.absolutePath)
        showProjects(main.get())
        clickHeader(main.get(), "Villa Ek", R.id.settingsButton)
        pickListItem(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // After the confirmation, a second alert appears whose view is an EditText. The address
        // typed there comes back as sendtoemail in the submitted JSON.
        val copy = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(copy).view as EditText).setText("kund@example.com")
        copy.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(main.get().getString(R.string.submit_success), ShadowToast.getTextOfLatestToast())

        val sent = submissions().single()
        assertEquals("kund@example.com", sent["submitJson"]!!.jsonObject["sendtoemail"]!!.jsonPrimitive.content)
        val images = sent["images"]!!.jsonArray.map { it.jsonObject }
        // Images are matched by file name as a set, so their order does not matter, and every one
        // must be flagged as uploaded.
        assertEquals(setOf(photo.name, signature.name), images.map { it["file"]!!.jsonPrimitive.content }.toSet())
        assertTrue(images.all { it["uploaded"]!!.jsonPrimitive.boolean })
        // Upload sizes are compared as a set of 300 and 200, the byte counts of the two files.
        assertEquals(setOf(300, 200), StandIn.state()["uploads"]!!.jsonArray.map { it.jsonObject["size"]!!.jsonPrimitive.int }.toSet())
        assertTrue(MDAPI().get_packages(null).single().submitted!!)
        // A submitted project leaves Projects and shows under Archived.
        assertFalse(screenText(main.get()).contains("Villa Ek"))
        main.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_archived
        idle()
        assertTrue(screenText(main.get()).contains("Villa Ek"))
    }

    @Test
    fun partSendGoesToTickedContactsAndTheTypedAddress() {
        val main = loginAndSync()
        setValue(addProject(main), 10002, "Villa Ek")
        showProjects(main.get())
        clickHeader(main.get(), "Villa Ek", R.id.settingsButton)
        // Entry 1 opens PartSendFragment. The recreate checks that it survives and is still the
        // single fragment.
        pickListItem(1)
        main.recreate()
        idle()
        val view = (main.get().supportFragmentManager.fragments.single() as PartSendFragment).requireView()
        view.findViewById<View>(R.id.sendButton).performClick()
        idle()
        // Sending with no recipient at all only shows an alert titled no_recipients_added.
        assertEquals(main.get().getString(R.string.no_recipients_added), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Each address goes in through the add dialog, whose view is an EditText.
        for (email in listOf("a@example.com", "b@example.com")) {
            view.findViewById<View>(R.id.addButton).performClick()
            val add = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(add).view as EditText).setText(email)
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        val contacts = view.findViewById<RecyclerView>(R.id.contactsList)
        val row = { email: String -> (0 until contacts.childCount).map { contacts.getChildAt(it) }.first { it.findViewById<TextView>(R.id.contactText).text == email } }
        row("a@example.com").performClick()
        view.findViewById<ImageButton>(R.id.deleteButton).performClick()
        idle()
        row("b@example.com").findViewById<ImageButton>(R.id.deleteButton).performClick()
        idle()
        view.findViewById<ImageButton>(R.id.deleteButton).performClick()
        idle()
        assertEquals(1, contacts.childCount)
        // An address typed into the field is sent together with the remaining contacts, without
        // going through the add dialog.
        view.findViewById<EditText>(R.id.emailEditText).setText("c@example.com")
        view.findViewById<View>(R.id.sendButton).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(main.get().getString(R.string.submit_success_part), ShadowToast.getTextOfLatestToast())

        val partsend = submissions().single()["submitJson"]!!.jsonObject["partsend"]!!.jsonArray.map { it.jsonPrimitive.content }
        // The remaining contact comes first and the typed address last.
        assertEquals(listOf("a@example.com", "c@example.com"), partsend)
        // A part send keeps MainActivity open, closes the fragment and leaves the project in
        // Projects, not submitted.
        assertFalse(main.get().isFinishing)
        assertTrue(main.get().supportFragmentManager.fragments.isEmpty())
        assertTrue(screenText(main.get()).contains("Villa Ek"))
        assertFalse(MDAPI().get_packages(null).single().submitted!!)
    }
}

/**
 * This file does not import Shadows.shadowOf, so every shadowOf call here resolves to this private
 * function and takes an android.app.AlertDialog.
 */
private fun shadowOf(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog)
