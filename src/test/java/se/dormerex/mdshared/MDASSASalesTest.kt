/*
 * Tests MDASSASales against sales form 300 and the recommendation forms that the sync loads. Each
 * test first calls salesForm, which creates a new package and form package and assigns it to
 * sheet. It then writes values with put and reads results through recommended, stored or
 * get_needed_dist_to_ceil. put saves text as stringvalue and list items as doublevalue. The read
 * helpers clear the form package's cache, so every read sees the values just written.
 */
package se.dormerex.mdshared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.loginAndSync

/** The recommendation rules of MDASSASales on the stand-in's sales form 300 and recommendation forms 400-404. */
class MDASSASalesTest : AppTest() {
    // Elements of form 300 and the list items of its lists
    private val TH = 30002L; private val ADDSPACE = 30004L; private val DLH = 30005L; private val DLW = 30006L
    /**
     * Element ids are Long values; the list items below are Double values because put stores a
     * list choice in doublevalue.
     */
    private val SSL = 30007L; private val SSR = 30008L; private val LOCATION = 30009L; private val CONTROLLER = 30010L; private val CHECK = 30011L
    private val CENTER = 30101.0; private val OPERATOR = 30201.0; private val RADAR = 30202.0; private val HOIST = 30203.0; private val YES = 30301.0
    private val sales = MDASSASales()
    /**
     * Only salesForm assigns this, so calling put or stored before salesForm throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sheet: MDFormPackage

    /**
     * JUnit runs AppTest's resetApp before this method, so the login and sync go against a reset
     * backend and an empty database.
     */
    @Before
    fun sync() { loginAndSync() }

    /** Adds sales form 300 to a new package, filled with [values] (element id to text or list item). */
    private fun salesForm(vararg values: Pair<Long, Any>) {
        // Each call makes a new package, so a later salesForm starts from blank values.
        val pack = MDPackage().apply { save() }
        sheet = MDFormPackage().apply { package_id = pack.package_uuid; form = MDAPI().get_forms(null).first { it.formId == 300L }; save() }
        values.forEach { (id, v) -> put(id, v) }
    }

    /**
     * A String sets only stringvalue and a Double only doublevalue; null leaves both null, which
     * is how a test clears a value, as with put(CONTROLLER, null).
     */
    private fun put(id: Long, v: Any?) = MDPackageValue().apply {
        // first throws NoSuchElementException when form 300 has no element with this id.
        package_uuid = sheet.formpackage_id; element = sheet.form!!.formElements!!.first { it.elementid == id }
        stringvalue = v as? String; doublevalue = v as? Double; packval_save()
    }

    private fun stored(id: Long) = sheet.apply { clear_cache() }.get_packagevalues().firstOrNull { it.element_id == id }
    /**
     * Strips the prefix so the asserts compare short names such as "VL"; this is null when no
     * recommendation is returned.
     */
    private fun recommended() = sales.getRecommendation(sheet)?.formName?.removePrefix("Rekommendation ")
    private fun recForm(name: String) = sales.get_salesrecforms().first { it.formName == "Rekommendation $name" }

    @Test
    fun eachRecommendationNeedsItsHeightAboveTheDaylightOpening() {
        // With ADDSPACE 100, TH 4465 leaves 4365 mm, and the test expects that to be the lowest
        // height that still gives VL.
        salesForm(ADDSPACE to "100", DLH to "2000")
        // Ceiling height minus extra space at each threshold and 1 mm below it, side placement, then center, then DLH above 4500
        val side = listOf(4465 to "VL", 4464 to "HL", 2885 to "HL", 2884 to "SL", 2585 to "SL", 2584 to "SLL", 2500 to "SLL", 2499 to "LL", 2400 to "LL", 2399 to null)
        val center = listOf(2825 to "HL", 2824 to "SL", 2675 to "SL", 2674 to "SLL", 2575 to "SLL", 2574 to "LL", 2400 to "LL")
        for ((th, rec) in side) { put(TH, "$th"); assertEquals("side TH $th", rec, recommended()) }
        // Digits grouped with a space are expected to parse as plain numbers: "4 465" behaves like
        // 4465.
        put(TH, "4 465"); put(DLH, "2 000")
        assertEquals("grouped digits", "VL", recommended())
        put(DLH, "2000")
        put(LOCATION, CENTER)
        for ((th, rec) in center) { put(TH, "$th"); assertEquals("center TH $th", rec, recommended()) }
        // Any location other than CENTER counts as side placement, and DLH 5000 moves every
        // threshold up.
        put(LOCATION, 30102.0); put(DLH, "5000")
        for ((th, rec) in listOf(5760 to "HL", 5759 to "SL", 5610 to "SL", 5609 to "SLL")) { put(TH, "$th"); assertEquals("DLH 5000 TH $th", rec, recommended()) }
        // Without the ceiling height, the extra space or the daylight height there is no recommendation
        for (missing in listOf(TH, ADDSPACE, DLH)) { salesForm(TH to "5000", ADDSPACE to "100", DLH to "2000"); put(missing, ""); assertNull(recommended()) }
    }

    @Test
    fun aNoSkipsTheRecommendationAndTheAnswersDecideTheSelection() {
        salesForm(TH to "5000", ADDSPACE to "100", DLH to "2000")
        assertEquals("VL", recommended())
        // Marking with false is expected to store 3.0 and move the recommendation one step down,
        // from VL to HL.
        sales.markRecomendation(sheet, recForm("VL"), false, false)
        assertEquals(3.0, stored(30018)?.doublevalue)
        assertEquals("HL", recommended())
        sales.markRecomendation(sheet, recForm("HL"), false, false)
        assertEquals("SL", recommended())
        sales.clearRecomendation(sheet)
        assertEquals("VL", recommended())
        // Neither more information nor a flagged remark: not selectable as it is
        assertEquals(false, sales.selectRecommendation(sheet))
        sales.showRemark(sheet, recForm("VL"), true)
        assertEquals(1.0, stored(30027)?.doublevalue)
        // A flagged remark with no text yet gives null, neither true nor false.
        assertNull(sales.selectRecommendation(sheet))
        put(30028, "Låg takhöjd")
        assertEquals(true, sales.selectRecommendation(sheet))
        sales.showRemark(sheet, recForm("VL"), false)
        assertEquals(false, sales.selectRecommendation(sheet))
        put(CHECK, YES)
        assertEquals(true, sales.selectRecommendation(sheet))
        // Marking with true stores 2.0 and keeps the same recommendation.
        sales.markRecomendation(sheet, recForm("VL"), true, false)
        assertEquals(2.0, stored(30018)?.doublevalue)
        assertEquals("VL", recommended())
    }

    @Test
    fun profilesFollowTheControllerLimitAndTheResultsAreStored() {
        salesForm(TH to "5000", ADDSPACE to "100", DLH to "2000", DLW to "2500", CONTROLLER to OPERATOR)
        // VL allows 500 mm with an operator, 450 with a radar; a side space at the limit takes a profile
        val cases = listOf(Triple(OPERATOR, 600 to 400, 2.0 to 3.0), Triple(OPERATOR, 500 to 500, 2.0 to 2.0), Triple(OPERATOR, 499 to 700, 3.0 to 2.0),
            Triple(RADAR, 450 to 449, 2.0 to 3.0), Triple(null, 900 to 900, 3.0 to 3.0))
        for ((controller, space, profiles) in cases) {
            put(CONTROLLER, controller); put(SSL, "${space.first}"); put(SSR, "${space.second}")
            assertEquals("VL", recommended())
            assertEquals("$controller $space", profiles, stored(30023)?.doublevalue to stored(30024)?.doublevalue)
        }
        // These reads see the form as the last case left it, with no controller and 900/900.
        assertEquals(1.0, stored(30012)?.doublevalue)
        assertEquals(1.0, stored(30013)?.doublevalue)
        assertEquals("450", stored(30025)?.stringvalue)
        assertEquals("2780", stored(30026)?.stringvalue)
    }

    @Test
    fun neededDistanceToTheCeilingPerRecommendation() {
        salesForm(TH to "5000", ADDSPACE to "100", DLH to "3000", DLW to "2000")
        fun dist(name: String) = sales.get_needed_dist_to_ceil(name, sheet.apply { clear_cache() })
        // XL has no needed distance, so the call gives null.
        assertEquals(listOf(2470, 450, 2485, 3600, 3900, 4250, null), listOf("HL", "VL", "HHL", "SL", "SLL", "LL", "XL").map { dist(it) })
        put(LOCATION, CENTER)
        assertEquals(2550, dist("HL"))
        put(DLH, "3400")
        // Each lambda puts the controller before reading, and dist clears the cache, so each value
        // reflects the controller just set.
        assertEquals(listOf(525, 610, 610, 525), listOf(null, OPERATOR, HOIST, RADAR).map { put(CONTROLLER, it); dist("VL") })
        // With DLH back at 3000, a width of 3001 is still expected to need 610 with an operator.
        put(DLH, "3000"); put(DLW, "3001"); put(CONTROLLER, OPERATOR)
        assertEquals(610, dist("VL"))
    }
}
