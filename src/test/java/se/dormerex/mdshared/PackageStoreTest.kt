package se.dormerex.mdshared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import se.dormerex.mdshared.models.MDForm
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormElement.FormElementType
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue
import se.dormerex.testsupport.AppTest

/** A package with one form package and its values, saved and reloaded through getdb(). */
class PackageStoreTest : AppTest() {
    private val form = MDForm()

    private fun element(id: Long, type: FormElementType, optional: Boolean) = MDFormElement().also {
        it.elementid = id; it.sorting = id; it.elementType = type.elemtype; it.elementOptionalValue = optional
    }

    @Before
    fun savedForm() {
        saveValue("currentuser_uid", "1")
        form.formId = 7; form.formName = "Service"
        // A required header (takes no input), a required text field and an optional text area.
        form.formElements = listOf(element(70, FormElementType.HEADERTEXT, false), element(71, FormElementType.TEXTFIELDTEXT, false),
            element(72, FormElementType.TEXTAREA, true))
        form.save()
    }

    /** Saves a package with the form, and the given value of the required text field; returns the reloaded form package. */
    private fun saveAndReload(value: MDPackageValue.() -> Unit): MDFormPackage {
        val pack = MDPackage().also { it.save() }
        val formPackage = MDFormPackage().also { it.package_id = pack.package_uuid; it.form = form; it.save() }
        MDPackageValue().also { it.package_uuid = formPackage.formpackage_id; it.element = form.formElements!![1]; it.value(); it.packval_save() }
        val stored = MDPackage().also { it.generateFromDB(getdb().sQLMDPackageQueries.selectByUUID(pack.package_uuid).executeAsOne()) }
        return stored.get_formpackages().single()
    }

    @Test
    fun savesAndReloadsAPackageWithItsFormPackageAndValues() {
        val empty = MDFormPackage().also { it.package_id = MDPackage().also { p -> p.save() }.package_uuid; it.form = form; it.save() }
        assertFalse(empty.isComplete())

        val reloaded = saveAndReload { stringvalue = "Dörr 3" }
        assertEquals("Service", reloaded.form!!.formName)
        assertEquals(listOf(70L, 71L, 72L), reloaded.form!!.formElements!!.map { it.elementid })
        val value = reloaded.get_packagevalues().single()
        assertEquals(71L, value.element!!.elementid)
        assertEquals("Dörr 3", value.stringvalue)
        // Only the required text field holds a value: the header and the optional text area do not count.
        assertTrue(reloaded.isComplete())

        // An element loaded and saved again keeps its properties
        fun load(id: Long) = MDFormElement().also { it.elem_generateFromDB(getdb().sQLMDFormElementQueries.selectById(id).executeAsOne()) }
        MDFormElement().also { it.elementid = 73; it.elementProperties = mapOf("imagefilename" to "1") }.save(7)
        load(73).save(7)
        assertEquals(mapOf("imagefilename" to "1"), load(73).getProperties())
    }

    @Test
    fun anEmptyTextOrAZeroLeavesARequiredFieldIncomplete() {
        assertFalse(saveAndReload { stringvalue = "" }.isComplete())
        assertFalse(saveAndReload { doublevalue = 0.0 }.isComplete())
        assertTrue(saveAndReload { doublevalue = 2.5 }.isComplete())
    }
}
