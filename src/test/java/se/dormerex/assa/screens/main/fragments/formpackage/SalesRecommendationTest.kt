package se.dormerex.assa.screens.main.fragments.formpackage

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import se.dormerex.magicaldocument.R

/** The sales recommendation on type-5 form 300, answered the ways a seller can. */
class SalesRecommendationTest : FormScreenTest() {
    /** Taps Recommend and answers the dialog it shows with [button]; returns the dialog's message. */
    private fun recommend(button: Int? = null): String {
        endRow().findViewById<android.view.View>(R.id.sales_recommend_button).performClick(); idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        button?.let { dialog.getButton(it).performClick(); idle() }
        return shadowOf(dialog).message.toString()
    }

    @Test
    fun recommendationIsAnsweredNoThenAddedAnywayThenSelected() {
        newProject()
        val sales = addForm(300)
        open(sales)
        assertEquals("You need to fill out all mandatory fields", recommend(AlertDialog.BUTTON_POSITIVE))
        type(30002, "5000"); type(30004, "100"); type(30005, "2000")
        // VL fits first; a no stores 3.0 on its choice and the next Recommend passes it over
        assertEquals("Recommended form: Rekommendation VL has errors. Add anyway?", recommend(AlertDialog.BUTTON_NEGATIVE))
        assertEquals(3.0, value(sales, 30018)?.doublevalue)
        assertEquals("Recommended form: Rekommendation HL has errors. Add anyway?", recommend(AlertDialog.BUTTON_POSITIVE))
        assertEquals(2.0, value(sales, 30019)?.doublevalue)
        assertEquals(1.0, value(sales, 30027)?.doublevalue)
        // With the flagged remark written, HL can be selected: it joins the project with the copied measures
        type(30028, "Låg takhöjd")
        assertEquals("Recommended: Rekommendation HL", recommend(AlertDialog.BUTTON_POSITIVE))
        assertTrue(main.supportFragmentManager.fragments.isEmpty())
        val added = pack.get_formpackages().single { it.form?.formId == 401L }
        assertEquals(listOf("5000", "2000"), listOf(40103L, 40104L).map { value(added, it)?.stringvalue })
        open(sales)
        assertEquals("5000", edit(30002).text.toString())
        assertFalse(holder(30019) is HiddenViewHolder)
        assertTrue(holder(30020) is HiddenViewHolder)
    }
}
