/*
 * Application subclass whose onCreate adds nothing to the default.
 */
package se.dormerex.assa

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
