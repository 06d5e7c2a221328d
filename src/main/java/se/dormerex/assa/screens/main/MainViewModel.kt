/*
 * Holds the main screen's package list and the actions that change it. A new project is saved,
 * gets a form package for each standard form, and has five tagged elements seeded either from the
 * package itself or from a URL query string. Submitting, removing a project and removing a form
 * all end in refresh. Refresh reassigns mode, and its setter reloads packages and posts the
 * filtered list to packageList. Coroutines run on IO under one job, which onCleared cancels.
 */
package se.dormerex.assa.screens.main

import android.app.Application
import android.content.Context
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.MDASSASubmitter
import se.dormerex.mdshared.loadValue
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class MainViewModel(application: Application): AndroidViewModel(application), CoroutineScope {
    private val job: CompletableJob = Job()
    /**
     * With IO as the default, a launch that names no dispatcher runs off the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Updated only with postValue, so it can be written from the IO thread.
     */
    val packageList = MutableLiveData<List<MDPackage>>()

    internal val context: Context get() = getApplication<Application>()

    /**
     * Fetches every package and posts those passing filter; the default keeps all of them.
     */
    fun load(filter: (MDPackage) -> Boolean = { true }) {
        packageList.postValue(MDAPI().get_packages(null).filter(filter))
    }

    fun addProject(): MDPackage {
        val newPackage = MDPackage()
        // The stored group id goes through toLong, which throws if it isn't numeric.
        loadValue("groupid")?.let { newPackage.usergroup = it.toLong() }
        newPackage.save()
        MDAPI().get_standard_forms(null).forEach { mdForm ->
            var mdfp = MDFormPackage()
            mdfp.package_id = newPackage.package_uuid
            mdfp.extraform = false
            mdfp.form = mdForm
            mdfp.save()

            mdfp.form?.formElements?.forEach {
                val tag = it.elementTagname
                // Only the first value getValueFromTag returns is stored, and elements with no
                // value get no record.
                if (tag != null && tag in listOf("ordernumber", "projectname", "projectaddress", "name", "projectplace")) {
                    val tagValues = newPackage.getValueFromTag(tag)
                    if (tagValues.isNotEmpty()) {
                        val value = MDPackageValue()
                        // The value is keyed to the form package id, not the package uuid.
                        value.package_uuid = mdfp.formpackage_id
                        value.element = it
                        value.form = mdfp.form
                        value.stringvalue = tagValues.firstOrNull()
                        value.packval_save()
                    }
                }
            }
        }

        newPackage.save()
        return newPackage;
    }

    fun addProjectFromUrl(openuri: String): MDPackage {
        val newPackage = MDPackage()
        loadValue("groupid")?.let { newPackage.usergroup = it.toLong() }
        newPackage.save()

        // Query parameters of the form key=value, separated by '&'
        val params = openuri.substringAfter("?").split("&")

        for (mdForm in MDAPI().get_standard_forms(null)) {
            var mdfp = MDFormPackage()
            mdfp.package_id = newPackage.package_uuid
            mdfp.extraform = false
            mdfp.form = mdForm
            mdfp.save()

            mdfp.form?.formElements?.forEach {
                val tag = it.elementTagname
                if (tag != null && tag in listOf("ordernumber", "projectname", "projectaddress", "name", "projectplace")) {
                    // For "x?projectname=A&name=B", params is [projectname=A, name=B], so
                    // projectname gets A and name gets B. A URI without '?' is used whole as one
                    // param.
                    for (param in params) {
                        val keyValue = param.split("=", limit = 2)
                        // Values are stored as-is, not URL-decoded; an '=' inside one stays. A key
                        // without a value is skipped, and one that repeats stores one value per
                        // occurrence.
                        if (keyValue[0] == tag && keyValue.size == 2) {
                            val value = MDPackageValue()
                            value.package_uuid = mdfp.formpackage_id
                            value.element = it
                            value.form = mdfp.form
                            value.stringvalue = keyValue[1]
                            value.packval_save()
                        }
                    }
                }
            }
        }

        newPackage.save()
        return newPackage;
    }

    fun submitProject(pack: MDPackage) {
        // Unsubmittable packages return quietly, with no toast or refresh.
        if (!pack.isSubmitable()) return

        // The toast and refresh are launched on Main because Toast needs the main thread. The
        // launch is in this scope, so it is dropped once the model is cleared.
        MDASSASubmitter().ASSAsubmitPackage(null, pack, null) { success ->
            pack.submitted = success
            if (success) {
                // Seconds since the epoch, e.g. 12,345 ms becomes 12. On failure submitted is set
                // to false but not saved.
                pack.submitdate = Date().time/1000
                pack.save()
            }

            launch(Dispatchers.Main) {
                Toast.makeText(context, if (success) context.getText(R.string.submit_success) else context.getText(R.string.submit_fail), Toast.LENGTH_LONG).show()
                refresh()
            }
        }
    }

    fun removeProject(pack: MDPackage) {
        MDAPI().removePackage(pack.package_uuid)
        refresh()
    }

    fun removeForm(pack: MDPackage, form: MDFormPackage) {
        // The !! throws if the form package has no id.
        MDAPI().removeFormPackage(form.formpackage_id!!)
        refresh()
    }

    var mode: ListMode = ListMode.Projects
        get
        set(value)
        {
            // Any package whose submitted is null makes the !! throw during filtering.
            when (value) {
                is ListMode.Projects -> load { !it.submitted!! }
                is ListMode.Archived -> load { it.submitted!! }
                is ListMode.Filtered -> {
                    // projects true matches unsubmitted packages, false matches submitted ones. A
                    // blank filter skips the title match.
                    MDAPI().get_packages(null).let { items ->
                        if (!value.filter.isNullOrBlank())
                            packageList.postValue(items.filter {
                                // Case-insensitive substring match on the title the list shows.
                                it.getProjectTitle().contains(value.filter, ignoreCase = true)
                                        && (value.projects == !it.submitted!!)
                            })
                        else
                            packageList.postValue(items.filter { (value.projects == !it.submitted!!) })
                    }
                }
            }
            // The field is stored only after the reload is posted, so mode still reads the old
            // value while the setter runs.
            field = value
        }

    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    fun refresh() {
        // The self-assignment runs the setter again, re-querying packages under the current mode.
        mode = mode
    }

}
