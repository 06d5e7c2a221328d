/*
 * Tests the work that runs against the backend after a login. loginAndSync logs in and syncs. The
 * tests then read what MDAPI stored locally, or what StandIn.state() recorded, as JSON. The
 * password test drives ProfileActivity's change-password dialog twice, first with a wrong old
 * password and then with the right one. The push-token test hands FBMessService a token before
 * logging in, so the token must be kept and then sent with the session and later calls.
 */
package se.dormerex.assa

import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.dormerex.assa.screens.login.LoginActivity
import se.dormerex.assa.screens.profile.ProfileActivity
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.loadValue
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.StandIn
import se.dormerex.testsupport.loginAndSync
import se.dormerex.testsupport.screenText

/** Sync, change password and push token against the stand-in. */
class BackendJobsTest : AppTest() {

    @Test
    fun syncSavesTheUserFormsAndProductsThatTheScreensRead() {
        loginAndSync()
        val api = MDAPI()
        val user = api.getCurrentUser()!!
        assertEquals("anna@example.com", user.email)
        // Null group ids are dropped and the rest sorted, so the order in which the sync delivers
        // usergroups does not matter.
        assertEquals(listOf(10L, 11L, 12L, 20L), user.usergroups!!.mapNotNull { it.groupid }.sorted())
        // What "+", "add form", "add product" and the QR scan offer, with no group chosen in the profile yet.
        assertEquals(listOf(100L, 101L), api.get_standard_forms(null).map { it.formId })
        // containsAll rather than equality: the forms list may hold more than these four. The
        // standard forms just above are compared exactly and in order.
        assertTrue(api.get_forms(null).map { it.formId }.containsAll(listOf(200L, 210L, 300L, 500L)))
        // Sorted, so only which product ids arrived is checked, not their order.
        assertEquals(listOf(1L, 2L, 4L), api.get_assa_products(null).mapNotNull { it.product_id }.sorted())
    }

    /**
     * Opens the dialog from the profile and fills all three fields. The repeat field gets the same
     * text as the new one, so only the old password decides the outcome.
     */
    private fun changePassword(profile: ProfileActivity, old: String, new: String) {
        profile.findViewById<Button>(R.id.changePasswordButton).performClick()
        // Idling runs the pending fragment transaction, so the dialog exists and has a view before
        // it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The cast throws if no fragment carries this tag, so a dialog that never opened fails the
        // test here.
        val dialog = profile.supportFragmentManager.findFragmentByTag("change_password_dialog_tag") as DialogFragment
        val view = dialog.requireView()
        view.findViewById<EditText>(R.id.oldPassword).setText(old)
        view.findViewById<EditText>(R.id.newPassword).setText(new)
        view.findViewById<EditText>(R.id.repeatPassword).setText(new)
        view.findViewById<Button>(R.id.changepasswordButton).performClick()
    }

    @Test
    fun changePasswordSignsOutOnSuccessAndShowsTheFailureOtherwise() {
        loginAndSync()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        changePassword(profile, "wrong-old", "newpass1")
        // The failure text must appear on the profile screen, and password_changes must stay empty
        // afterwards: a wrong old password records no change.
        waitUntil { screenText(profile).contains(profile.getString(R.string.changing_password_fail)) }
        assertEquals(0, StandIn.state()["password_changes"]!!.jsonArray.size)

        changePassword(profile, "anna1234", "newpass1")
        // Success shows up as LoginActivity being started, and the stored session is cleared.
        waitUntil { shadowOf(profile).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertNull(loadValue("session"))
        // single() throws unless exactly one change was recorded, so it also proves the failed
        // attempt above added nothing. The change is for uid "1".
        assertEquals("1", StandIn.state()["password_changes"]!!.jsonArray.single().jsonObject["uid"]!!.jsonPrimitive.content)
    }

    @Test
    fun aNewPushTokenIsSentWithTheNextCalls() {
        // The token arrives before any login. This order is the point of the test: the session
        // created by loginAndSync must already carry it.
        Robolectric.buildService(FBMessService::class.java).create().get().onNewToken("token-42")
        loginAndSync()
        val state = StandIn.state()
        assertEquals("token-42", state["sessions"]!!.jsonArray.single().jsonObject["deviceToken"]!!.jsonPrimitive.content)
        // Takes the first recorded call to /api/getForms. first throws if the sync never made one.
        val forms = state["calls"]!!.jsonArray.map { it.jsonObject }.first { it["endpoint"]!!.jsonPrimitive.content == "/api/getForms" }
        assertEquals("token-42", forms["deviceToken"]!!.jsonPrimitive.content)
    }
}
