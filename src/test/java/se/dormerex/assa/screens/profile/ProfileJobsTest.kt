/*
 * Checks the profile screen started from MainActivity's profile button: what it shows, how its
 * group and sub-group spinners are stored, and its report and sign-out buttons. ProfileActivity is
 * built from the intent MainActivity records as started, since Robolectric does not launch it. A
 * changed group is then seen back in MainActivity after a restart, through the projects, products
 * and forms it offers.
 */
package se.dormerex.assa.screens.profile

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import se.dormerex.assa.screens.login.LoginActivity
import se.dormerex.assa.screens.main.addProject
import se.dormerex.assa.screens.main.clickHeader
import se.dormerex.assa.screens.main.idle
import se.dormerex.assa.screens.main.showProjects
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.loadValue
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.loginAndSync
import se.dormerex.testsupport.screenText

class ProfileJobsTest : AppTest() {

    @Test
    fun profileShowsTheUserAndTheChosenGroupDecidesFormsProductsAndProjects() {
        val main = loginAndSync()
        addProject(main)
        main.get().findViewById<View>(R.id.profileButton).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        val text = screenText(profile)
        assertTrue(text.contains("anna@example.com") && text.contains(profile.getString(R.string.admin)) && text.contains("Version: 1.0 (1)"))
        // A lambda, so the sub-group list is read again after each selection.
        val subgroups = { profile.findViewById<Spinner>(R.id.userSubGroupSpinner).adapter.let { a -> (0 until a.count).map { a.getItem(it) } } }
        assertEquals(listOf("Stockholm Nord", "Stockholm Syd"), subgroups())
        profile.findViewById<Spinner>(R.id.userSubGroupSpinner).setSelection(1)
        idle()
        // The sub-group at index 1 is stored as 12 under subgroupid.
        assertEquals("12", loadValue("subgroupid"))
        profile.findViewById<Spinner>(R.id.userGroupSpinner).setSelection(1)
        idle()
        // Choosing the group at index 1 leaves no sub-groups and stores 20 under groupid.
        assertEquals(emptyList<Any>(), subgroups())
        assertEquals("20", loadValue("groupid"))
        profile.finish()

        // Göteborg: the Stockholm project is gone, a new one gets Göteborg's forms and products.
        main.pause().stop().restart().resume()
        // After the restart the project made under the former group is expected to be gone.
        showProjects(main.get())
        assertTrue(MDAPI().get_packages(null).isEmpty())
        addProject(main)
        showProjects(main.get())
        // clickHeader with an empty title reaches the add-product button; the titles listed are
        // the products of the new group.
        clickHeader(main.get(), "", R.id.addProductButton)
        assertEquals(listOf("Slagdörrsautomatik SA2000", "Pendeldörrsautomatik SW150"), titles(main.get()))
        main.get().supportFragmentManager.fragments.single().requireView().findViewById<View>(R.id.backButton).performClick()
        idle()
        clickHeader(main.get(), "", R.id.addFormButton)
        assertEquals(listOf("Dörrmiljö", "Försäljning dörrautomatik"), titles(main.get()))
    }

    /**
     * Keeps the lines of screenText that contain formTitle and takes the text after the first
     * colon and space.
     */
    private fun titles(activity: android.app.Activity) = screenText(activity).lines().filter { it.contains("formTitle") }.map { it.substringAfter(": ") }

    @Test
    fun signOutReturnsToLoginAndReportProblemOpensTheBrowser() {
        val main = loginAndSync()
        main.get().findViewById<View>(R.id.profileButton).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        profile.findViewById<View>(R.id.reportProblemButton).performClick()
        val browser = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The report link is only required to open over https.
        assertTrue(browser.data!!.scheme == "https")

        profile.findViewById<View>(R.id.signOutButton).performClick()
        // Sign-out is confirmed with BUTTON_NEGATIVE; the login screen is then started with
        // CLEAR_TASK and the session value is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        val login = shadowOf(profile).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(loadValue("session"))
        // Logging in again after sign-out brings back the project list.
        val again = loginAndSync()
        assertTrue(screenText(again.get()).contains("Projects"))
    }
}
