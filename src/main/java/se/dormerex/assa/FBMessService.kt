/*
 * Handles Firebase Cloud Messaging callbacks. It logs service creation and incoming messages
 * without acting on them, and stores each new registration token in the app's private shared
 * preferences under "deviceToken".
 */
package se.dormerex.assa

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FBMessService() : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        Log.i("magicaldoc", "MESS SERVICE CREATE")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.i("magicaldoc", "MESS RECEIVED")
    }


    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val PREFS_NAME = "se.dormerex.assa"
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val editor = prefs.edit()
        editor.putString("deviceToken", token)
        // apply writes asynchronously and replaces any previously stored token.
        editor.apply()
        Log.i("magicaldoc", "NEW TOKEN $token")
    }
}
