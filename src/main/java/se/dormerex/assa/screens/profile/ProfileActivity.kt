/*
 * Shows the signed-in user's profile: email and access level, two linked spinners for picking a
 * top-level user group and one of its sub-groups, the app version, and buttons for signing out,
 * changing the password and reporting a problem. onCreate wires each part once. The chosen ids are
 * stored as strings under "groupid" and "subgroupid" through saveValue and loadValue. The
 * sub-group spinner is rebuilt from the stored group id whenever the top-level choice changes.
 * Sign-out and a successful password change both end in logOut.
 */
package se.dormerex.assa.screens.profile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import se.dormerex.assa.components.dialogs.ChangePasswordDialog
import se.dormerex.assa.screens.login.LoginActivity
import se.dormerex.magicaldocument.R
import se.dormerex.magicaldocument.extensions.setOnItemSelectedListener
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.loadValue
import se.dormerex.mdshared.models.MDUser
import se.dormerex.mdshared.saveValue

class ProfileActivity : AppCompatActivity() {
    companion object {
        private const val CHANGE_PASSWORD_DIALOG_TAG = "change_password_dialog_tag"

        /**
         * Starts the Profile Activity.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ProfileActivity::class.java))
        }
    }

    /**
     * Looked up again on every read through a new MDAPI; with no current user it yields a default
     * MDUser.
     */
    val user: MDUser
        get() {
            return MDAPI().getCurrentUser() ?: MDUser()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        val activity = this

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { activity.finish() }

        displayUserData()
        setUpUserGroups()
        setUpSubUserGroups()
        setUpSignOut()
        setUpChangePassword()

        // If the package lookup fails, the version label keeps its layout text and the stack trace
        // is printed.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            val verCode = pInfo.versionCode
            findViewById<TextView>(R.id.versionTextview).text = "Version: $version ($verCode)"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }


    }

    private fun setUpSignOut() {
        val activity = this
        findViewById<Button>(R.id.signOutButton).setOnClickListener {

            val builder = AlertDialog.Builder(activity)

            builder.setTitle(R.string.profile_sign_out_title)
                    .setNegativeButton(R.string.sign_out) { dialog, id -> activity.logOut() }
                    .setNeutralButton(R.string.cancel) { dialog, id -> dialog.dismiss() }

            // A dialog's buttons exist only after show(), so the sign-out (negative) button is
            // fetched and tinted red afterwards.
            val alert = builder.create()
            alert.show()
            val alertButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            alertButton.setTextColor(ContextCompat.getColor(activity, R.color.red))

        }
    }

    fun logOut() {
        val api = MDAPI()
        // getCurrentUser() must not be null here; the user is logged out before the login screen
        // is started.
        api.getCurrentUser()!!.logout()

        val intent = Intent(this, LoginActivity::class.java)
        // Clearing the task removes this screen and everything below it, so Back from the login
        // screen cannot return to them.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun setUpUserGroups() {

        // Only root groups (no parent) are listed; the filtered list has the same order as the
        // adapter, so a spinner position indexes straight into it.
        val usergroups = user.usergroups!!.filter { it.parentgroup == null }
        val usergroupsNames = usergroups.map { it.groupname }

        val aa = ArrayAdapter(this, R.layout.usergroup_spinner_item, usergroupsNames)
        aa.setDropDownViewResource(R.layout.usergroup_spinner_item_dropdown)
        findViewById<Spinner>(R.id.userGroupSpinner).adapter = aa

        // Picking a group stores its id and rebuilds the sub-group spinner for it; a null position
        // falls back to the first group.
        findViewById<Spinner>(R.id.userGroupSpinner).setOnItemSelectedListener {
            saveValue("groupid", usergroups[it ?: 0].groupid.toString())
            setUpSubUserGroups()
        };

            aa.notifyDataSetChanged()

        // Restores the stored choice. For example, a stored "12" selects the first root group
        // whose groupid is 12; with nothing stored or no match, the index stays -1 and the spinner
        // keeps its default.
        var index = -1

        for ((i, usergroup) in usergroups.withIndex()) {
            if (loadValue("groupid")?.toLong() == usergroup.groupid) {
                index = i
                break
            }
        }

        if (index != -1) {
            findViewById<Spinner>(R.id.userGroupSpinner).setSelection(index)
        }
    }

    fun setUpSubUserGroups() {
        // With no stored group, -1 is used, so only groups whose parentgroup is -1 would be
        // listed.
        val groupId = loadValue("groupid")?.toLong() ?: -1L


        val usergroups = user.usergroups!!.filter { it.parentgroup == groupId }
        val usergroupsNames = usergroups.map { it.groupname }

        val aa = ArrayAdapter(this, R.layout.usergroup_spinner_item, usergroupsNames)
        aa.setDropDownViewResource(R.layout.usergroup_spinner_item_dropdown)
        findViewById<Spinner>(R.id.userSubGroupSpinner).adapter = aa

        findViewById<Spinner>(R.id.userSubGroupSpinner).setOnItemSelectedListener {
            saveValue("subgroupid", usergroups[it ?: 0].groupid.toString())
        };

            aa.notifyDataSetChanged()

        var index = -1

        for ((i, usergroup) in usergroups.withIndex()) {
            if (loadValue("subgroupid")?.toLong() == usergroup.groupid) {
                index = i
                break
            }
        }

        if (index != -1) {
            findViewById<Spinner>(R.id.userSubGroupSpinner).setSelection(index)
        }
    }

    private fun displayUserData() {
        findViewById<TextView>(R.id.signedInAsText).text = user.email
        // Maps the numeric access level to a label: 1 shows the admin string, and any value
        // outside 0 to 2 shows the undefined string.
        findViewById<TextView>(R.id.userTypeText).text = when (user.useraccess!!.toInt()) {
            0 -> getString(R.string.user)
            1 -> getString(R.string.admin)
            2 -> getString(R.string.super_admin)
            else -> getString(R.string.undefined)
        }
    }


    private fun setUpChangePassword() {
        val activity = this
        // The dialog's result may be null; only an explicit true logs out, while false or null
        // shows a failure Snackbar anchored to the tapped button.
        findViewById<Button>(R.id.changePasswordButton).setOnClickListener { button ->
            ChangePasswordDialog.newInstance { success ->
                if (success == true) activity.logOut()
                else Snackbar.make(button, activity.getText(R.string.changing_password_fail), Snackbar.LENGTH_LONG).show()
            }.show(activity.supportFragmentManager.beginTransaction(), CHANGE_PASSWORD_DIALOG_TAG)
        }
    }

    /**
     * Its View parameter fits Android's layout onClick handler signature; it opens the report form
     * address in whatever app handles ACTION_VIEW.
     */
    fun reportProblem(view: View) {
        val url = "https://forms.example/report-problem"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }
}
