/*
 * Login screen that takes an email and password, runs the login on the IO dispatcher within a 5000
 * ms limit, and opens MainActivity on success or shows a failure toast otherwise. The activity is
 * its own coroutine scope on the main dispatcher, tied to one Job. onStop cancels that Job,
 * dropping any pending login, and onResume swaps in a fresh Job so later logins can still launch.
 * doLogin is reached from both the button and the keyboard's done action.
 */
package se.dormerex.assa.screens.login

import android.content.Intent
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.models.MDUser
import se.dormerex.mdshared.setAppContext

class LoginActivity :                     AppCompatActivity(),
    CoroutineScope {
    /**
     * A var because a cancelled Job cannot start new children; onResume replaces it.
     */
    private var job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppContext(applicationContext)
        setContentView(R.layout.activity_login)

        findViewById<ConstraintLayout>(R.id.login_root).requestFocus()
        findViewById<Button>(R.id.login_button).setOnClickListener{
            doLogin()
        }

        findViewById<EditText>(R.id.login_password_input).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin()
                // Returning true consumes the done action; any other action returns false so
                // default handling still runs.
                return@setOnEditorActionListener true
            }
            false
        }

    }

    override fun onResume() {
        super.onResume()
        // Only a cancelled Job is replaced, so a resume without a preceding stop keeps the current
        // one.
        if (job.isCancelled){
            job = Job()
            // A login that onStop cancelled never reached the line that hides the spinner.
            findViewById<ProgressBar>(R.id.progressBar).visibility = GONE
        }
    }

    override fun onStop() {
        // Cancelling here means a result arriving after the screen stopped cannot start
        // MainActivity.
        job.cancel()
        super.onStop()
    }

    private fun doLogin(){
        // Whitespace-only input counts as blank, so no spinner or coroutine starts until both
        // fields hold text.
        if(findViewById<EditText>(R.id.login_email_input).text.isNotBlank() &&
            findViewById<EditText>(R.id.login_password_input).text.isNotBlank()){

            findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE

                launch {
                    // On timeout this yields null and cancels the login coroutine; null and false
                    // both fail the result == true check below, so each shows the failure toast.
                    val result = withTimeoutOrNull(5000) {
                        val deferred = async(Dispatchers.IO) {
                            val username =
                                findViewById<EditText>(R.id.login_email_input).text.toString()
                            val password =
                                findViewById<EditText>(R.id.login_password_input).text.toString()
                            login(username, password)
                        }
                        deferred.await()
                    }
                    if (result == true) {
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        // Finishing removes the login screen, so going back from MainActivity does
                        // not return here.
                        finish()
                    } else {
                        Toast.makeText(
                            this@LoginActivity, R.string.login_failed,
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }

                    // Runs after success or failure, but not after cancellation, which is why
                    // onResume also hides the spinner.
                    findViewById<ProgressBar>(R.id.progressBar).visibility = GONE
                }
        }else{
            // The empty-input case uses its own message, separate from the failed-login one.
            Toast.makeText(this, R.string.missing_input, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Turns the callback-style MDUser login into a suspend call; the callback must run exactly
     * once, since a second resume throws. The wait can be cancelled, so the timeout ends it.
     */
    suspend fun login(username: String, password: String): Boolean = suspendCancellableCoroutine { cont ->
        MDUser().login(username, password) {
            cont.resume(it)
        }
    }



}
