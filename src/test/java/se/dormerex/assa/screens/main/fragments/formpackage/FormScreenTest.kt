package se.dormerex.assa.screens.main.fragments.formpackage

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.assa.screens.main.ProjectRecyclerAdapter
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.loginAndSync
import java.time.Duration

/**
 * Opens forms the way a user does: log in and sync against the stand-in, add a project with the + button, then tap a
 * form's row in the project list. The screen is tall enough to show every row of a form.
 */
@Config(qualifiers = "w360dp-h3000dp")
abstract class FormScreenTest : AppTest() {
    protected lateinit var screen: ActivityController<MainActivity>
    protected lateinit var main: MainActivity
    protected lateinit var pack: MDPackage

    @After
    fun spinnersAsBefore() { System.clearProperty("robolectric.useRealSpinnerSelection") }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Logs in, syncs and adds a project with the + button, which opens its first form. */
    protected fun newProject() {
        // Spinners tell their listener in layout and only of a change, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        screen = loginAndSync()
        main = screen.get()
        main.findViewById<View>(R.id.addPackageButton).performClick(); idle()
        pack = MDAPI().get_packages(null).single()
    }

    protected fun fp(formId: Long) = pack.get_formpackages().first { it.form?.formId == formId }

    protected fun addForm(formId: Long) = MDFormPackage().apply {
        package_id = pack.package_uuid; form = MDAPI().get_forms(null).first { it.formId == formId }; save()
    }

    protected fun fragment() = main.supportFragmentManager.fragments.last() as FormFragment

    protected fun holderAt(rv: RecyclerView, pos: Int): RecyclerView.ViewHolder {
        rv.scrollToPosition(pos)
        var h: RecyclerView.ViewHolder? = null
        waitUntil { idle(); h = rv.findViewHolderForAdapterPosition(pos); h != null }
        return h!!
    }

    /** Closes the shown form and taps the row of [formpackage] in the project list. */
    protected fun open(formpackage: MDFormPackage): FormFragment {
        main.removeFragment(); idle()
        val list = main.findViewById<RecyclerView>(R.id.packageList)
        val pos = (list.adapter as ProjectRecyclerAdapter).list.indexOfFirst { it is MDFormPackage && it.formpackage_id == formpackage.formpackage_id }
        holderAt(list, pos).itemView.findViewById<View>(R.id.formButton).performClick(); idle()
        return fragment()
    }

    protected fun rows() = fragment().requireView().findViewById<RecyclerView>(R.id.formRecyclerView)
    protected fun elements() = (rows().adapter as FormRecyclerViewAdapter).pack.form!!.formElements!!
    protected fun holder(id: Long) = holderAt(rows(), elements().indexOfFirst { it.elementid == id })
    protected fun <T : View> row(id: Long, viewId: Int): T = holder(id).itemView.findViewById(viewId)
    protected fun edit(id: Long): EditText = firstOf(holder(id).itemView, EditText::class.java)!!
    protected fun <T> firstOf(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstOf(g.getChildAt(it), c) } }
    protected fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else if (v is TextView && v.isShown) listOf(v.text.toString()) else emptyList()

    protected fun value(formpackage: MDFormPackage, id: Long) = formpackage.apply { clear_cache() }.get_packagevalues().firstOrNull { it.element_id == id }
    protected fun type(id: Long, text: String) = edit(id).apply { requestFocus(); setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
    protected fun endRow() = holderAt(rows(), elements().size).itemView
    protected fun choose(id: Long, item: String) = row<Spinner>(id, R.id.list_list).let { s ->
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it) == item }); idle()
    }
}
