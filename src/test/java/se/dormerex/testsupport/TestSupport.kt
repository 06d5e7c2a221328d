/*
 * Starts the Python backend once per JVM and reads its URL from the server's first output line.
 * AppTest runs before every test: it points the app at that URL, resets the server's state, drops
 * the kept db_instance and sets the application context. waitUntil pumps the Robolectric main
 * looper while background work finishes, and loginAndSync uses it to drive LoginActivity and then
 * MainActivity. screenText flattens the visible views into lines for assertions.
 */
package se.dormerex.testsupport

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.dormerex.mdshared.db_instance
import se.dormerex.mdshared.setAppContext
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** The stand-in backend (stubs/server), started once per test JVM on a free port. */
object StandIn {
    /**
     * lazy starts the process only on the first read and reuses it for all later tests in the same
     * JVM.
     */
    val url: String by lazy {
        // Deletes the unique temp file and recreates it as a directory, so each JVM gets its own
        // state folder.
        val state = File.createTempFile("standin", "").apply { delete(); mkdirs() }
        val process = ProcessBuilder("python3", "../stubs/server/server.py", "--port", "0", "--quiet", "--state", state.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the server prints its first line, then takes the second space-separated
        // word as the base URL.
        process.inputStream.bufferedReader().readLine().split(" ")[1]
    }

    fun state(): JsonObject = Json.parseToJsonElement(request("GET", "/test/state")).jsonObject

    fun reset() { request("POST", "/test/reset") }

    private fun request(method: String, path: String): String {
        // The cast requires an https URL; a plain http connection would throw ClassCastException.
        val connection = URL(url + path).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        // Reading the stream sends the request; a non-success status throws IOException here.
        return connection.inputStream.bufferedReader().readText()
    }
}

/** Each test starts with an empty database and preferences, against an empty stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetApp() {
        // This is set before the login code runs, so the app targets this server rather than a
        // default.
        System.setProperty("mdapi.baseurl", StandIn.url)
        StandIn.reset()
        db_instance = null
        setAppContext(ApplicationProvider.getApplicationContext())
    }

    /** Runs the main looper until [done] holds, while the app's background calls finish. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Runs the tasks queued on the main looper, which Robolectric otherwise leaves
            // pending.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException once 20 s have passed without done() holding.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}

/** The texts that the screen shows, one line a view, as a person would read them. */
fun screenText(activity: Activity): String {
    val lines = mutableListOf<String>()
    fun walk(view: View) {
        if (!view.isShown) return
        // Only positive ids are looked up, and ids without a resource entry give "".
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        // Shows the hint when the text is empty, so an empty input still appears with its
        // placeholder.
        if (view is TextView) lines.add("${view.javaClass.simpleName} $id: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return lines.joinToString("\n")
}

/** Logs in through LoginActivity, starts the MainActivity it asks for and runs it until the sync has ended. */
fun AppTest.loginAndSync(email: String = "anna@example.com", password: String = "anna1234"): org.robolectric.android.controller.ActivityController<se.dormerex.assa.screens.main.MainActivity> {
    val login = org.robolectric.Robolectric.buildActivity(se.dormerex.assa.screens.login.LoginActivity::class.java).setup().get()
    login.findViewById<TextView>(se.dormerex.magicaldocument.R.id.login_email_input).text = email
    login.findViewById<TextView>(se.dormerex.magicaldocument.R.id.login_password_input).text = password
    login.findViewById<View>(se.dormerex.magicaldocument.R.id.login_button).performClick()
    waitUntil { login.isFinishing }
    // Starts MainActivity with the intent LoginActivity launched, which nextStartedActivity takes
    // off the queue.
    val main = org.robolectric.Robolectric.buildActivity(se.dormerex.assa.screens.main.MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
    waitUntil { main.get().findViewById<View>(se.dormerex.magicaldocument.R.id.loadingView).visibility != View.VISIBLE }
    return main
}
