/*
 * Drives the Messages and Folder tabs of a logged-in MainActivity under Robolectric and checks
 * what they show and which activities they start. openTab drains the activities already queued at
 * start, switches the bottom navigation and waits for three rows. nextViewIntent unwraps the
 * chooser the app starts to reach the VIEW intent inside it, and chooseInLatestListDialog picks an
 * entry in the latest list dialog. The messages test moves the default time zone, so zoneAsBefore
 * puts back the zone captured when the test instance was created.
 */
package se.dormerex.assa.screens.main.fragments

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.R
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.StandIn
import se.dormerex.testsupport.loginAndSync
import se.dormerex.testsupport.screenText
import java.io.File
import java.time.Instant
import java.util.Date
import java.util.TimeZone
import se.dormerex.assa.screens.main.fragments.documents.DocumentRecyclerViewAdapter
import se.dormerex.assa.screens.main.idle
import se.dormerex.mdshared.models.ASSADocument

/** The Messages and Folder tabs against the stand-in. */
class MessagesDocumentsTest : AppTest() {

    private fun openTab(main: MainActivity, item: Int, list: Int): RecyclerView {
        // Every activity already queued on the shadow is read off here, so the next
        // nextStartedActivity a test reads is one its own clicks caused.
        while (shadowOf(main).nextStartedActivity != null) Unit // the permission request of the start
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = item
        // The tests reach rows by index 0 to 2, so all three rows must be bound before the list is
        // returned.
        waitUntil { main.findViewById<RecyclerView>(list)?.childCount == 3 }
        return main.findViewById(list)
    }

    /** The chooser the app starts: the VIEW intent inside it. */
    private fun nextViewIntent(main: MainActivity): Intent {
        var started: Intent? = null
        // Reading nextStartedActivity takes the intent off the queue, so the first non-null one is
        // kept in started rather than read a second time.
        waitUntil { shadowOf(main).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // The VIEW intent travels as EXTRA_INTENT of the chooser; its presence and its action are
        // both asserted before it is returned.
        return (started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!).also { assertEquals(Intent.ACTION_VIEW, it.action) }
    }

    private fun chooseInLatestListDialog(index: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The click is given by position and id only, with no row view passed.
        dialog.listView.performItemClick(null, index, index.toLong())
    }

    /**
     * Captured when the instance is created, before a test changes the default zone, so the After
     * method can restore it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun zoneAsBefore() = TimeZone.setDefault(zone)

    @Test
    fun messagesListOpenMarkReadAndAttachments() {
        // A device in New York
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val screen = loginAndSync()
        val main = screen.get()
        val list = openTab(main, R.id.navigation_messages, R.id.messagesListView)
        assertTrue(screenText(main).contains("Välkommen"))
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.readImage).visibility)
        // The message's UTC time, shown in the device's zone
        val sent = Date.from(Instant.parse("2024-05-02T08:30:00Z"))
        // The expected text is built with the same Android date and time formats the screen uses,
        // so only the zone, not the locale's format, decides the check.
        val shown = "${DateFormat.getMediumDateFormat(main).format(sent)} ${DateFormat.getTimeFormat(main).format(sent)}"
        assertEquals(shown, list.getChildAt(0).findViewById<TextView>(R.id.dateText).text.toString())

        list.getChildAt(0).performClick()
        // Opening the message reports it as read; StandIn's reads array must end up with exactly
        // one entry, for message id 1.
        waitUntil { StandIn.state()["reads"]!!.jsonArray.isNotEmpty() }
        assertEquals("1", StandIn.state()["reads"]!!.jsonArray.single().jsonObject["messageid"]!!.jsonPrimitive.content)
        assertTrue(screenText(main).contains("Här hittar du protokoll"))
        assertTrue(screenText(main).contains(shown))

        // Each attachment button opens a list dialog, and entry 0 leads to a chooser whose VIEW
        // intent ends with that attachment's path.
        main.findViewById<Button>(R.id.pdfButton).performClick()
        chooseInLatestListDialog(0)
        assertTrue(nextViewIntent(main).data.toString().endsWith("/files/manual.pdf"))
        main.findViewById<Button>(R.id.linkButton).performClick()
        chooseInLatestListDialog(0)
        assertTrue(nextViewIntent(main).data.toString().endsWith("/files/guide.html"))
        // Turned, the screen shows the message again
        screen.recreate()
        // After recreate the old activity is gone, so the text is read from screen.get() again.
        waitUntil { screenText(screen.get()).contains("Här hittar du protokoll") }
    }

    @Test
    fun documentsOpenALinkAndDownloadAndOpenAPdf() {
        val main = loginAndSync().get()
        // The device's PDF viewer.
        val viewer = ComponentName("com.example.pdf", "com.example.pdf.Viewer")
        shadowOf(main.packageManager).addActivityIfNotPresent(viewer)
        // With this filter the viewer resolves for VIEW with type application/pdf.
        shadowOf(main.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/pdf") })
        val list = openTab(main, R.id.navigation_folder, R.id.list)

        // Row 2 is a link, so its tap goes straight to a VIEW of the URL with no download.
        list.getChildAt(2).performClick()
        assertTrue(nextViewIntent(main).data.toString().endsWith("/files/guide.html"))

        list.getChildAt(0).performClick()
        // Row 0 is a PDF; its intent carries the MIME type and a local file that already begins
        // with the PDF header, so the download finished before the chooser was started.
        val pdf = nextViewIntent(main)
        assertEquals("application/pdf", pdf.type)
        assertTrue(File(pdf.data!!.path!!).readText().startsWith("%PDF"))

        // A document that the server fails to send leaves no file, and the others still open
        val missing = ASSADocument().apply { document_id = 9; title = "Saknas"; type = 1; url = "${StandIn.url}/files/saknas" }
        (list.adapter as DocumentRecyclerViewAdapter).apply { mValues = listOf(missing) + mValues }
        // Putting a fourth document first moves the earlier rows down by one, so the PDF is now
        // row 1.
        waitUntil { list.childCount == 4 }
        list.getChildAt(0).performClick()
        // A failed download starts no intent to wait for, so the looper is run for about half a
        // second (20 × 25 ms) before the check.
        repeat(20) { Thread.sleep(25); idle() }
        // The file is looked for in the PDF's folder, under the name the missing document's
        // filename gives.
        assertFalse(File(File(pdf.data!!.path!!).parentFile, missing.filename).exists())
        list.getChildAt(1).performClick()
        // The PDF still opens, from the same file as before.
        assertEquals(pdf.data, nextViewIntent(main).data)
    }
}
