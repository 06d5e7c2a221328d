/*
 * Drives the app from its first screen with Robolectric. login() fills the email and password
 * fields, clicks the button and returns at once, so each test then uses AppTest's waitUntil for
 * the result that arrives asynchronously. A good login finishes LoginActivity. A MainActivity
 * built afterwards is polled until its loading view is no longer visible. The failure cases are
 * told apart only by toast text: a wrong password, a blank field, and a socket that accepts
 * connections but never replies.
 */
package se.dormerex.assa

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.dormerex.assa.screens.login.LoginActivity
import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.R
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.screenText
import java.net.ServerSocket
import java.time.Duration

/** The app from its launcher: the login screen, then the project list after a login (README's start command). */
class AppStartTest : AppTest() {
    /**
     * Each call builds and sets up a new LoginActivity, so every call leaves its own activity
     * behind. Nothing is awaited here, so callers must wait for the outcome themselves.
     */
    private fun login(email: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_email_input).setText(email)
        login.findViewById<EditText>(R.id.login_password_input).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        return login
    }

    @Test
    fun startsOnLoginAndLogsIntoTheProjectList() {
        val login = login("anna@example.com", "anna1234")
        println("== LoginActivity ==\n" + screenText(login))
        // Either a started next activity or the login finishing ends the wait, so it does not
        // depend on which of the two happens first.
        waitUntil { shadowOf(login).nextStartedActivity != null || login.isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The loading view leaving VISIBLE is taken as the end of the list load, so the screen
        // text printed and checked below is the loaded list.
        waitUntil { main.findViewById<android.view.View>(R.id.loadingView).visibility != android.view.View.VISIBLE }
        println("== MainActivity ==\n" + screenText(main))
        assertTrue(login.isFinishing)
        assertTrue(screenText(main).contains("Projects"))
    }

    @Test
    fun wrongPasswordAndBlankFieldShowTheirMessages() {
        val wrong = login("anna@example.com", "wrong")
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(wrong.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
        // Checked without any wait, so this relies on the missing_input toast being shown during
        // the click itself.
        login("", "x")
        assertEquals(wrong.getString(R.string.missing_input), ShadowToast.getTextOfLatestToast())
        // A server that takes the connection and never answers: after 5 s the login gives up
        ServerSocket(0).use { silent ->
            System.setProperty("mdapi.baseurl", "https://127.0.0.1:${silent.localPort}")
            // ServerSocket(0) binds a free port picked by the OS and never accepts. The
            // mdapi.baseurl property set just above is how this login reaches that port, and no
            // answer ever comes back.
            val hung = login("anna@example.com", "anna1234")
            // Advances the main looper's clock by 6 s, one second past the 5 s limit, so delayed
            // main-thread work such as a timeout runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            // The progress bar reaching GONE marks the attempt as over. The toast must then read
            // the same login_failed text as a wrong password.
            waitUntil { hung.findViewById<View>(R.id.progressBar).visibility == View.GONE }
            assertEquals(wrong.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
        }
    }
}
