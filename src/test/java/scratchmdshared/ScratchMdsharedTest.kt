package scratchmdshared

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.dormerex.mdshared.*
import se.dormerex.mdshared.models.*

@RunWith(RobolectricTestRunner::class)
class ScratchMdsharedTest {
    @Test
    fun roundtrip() {
        db_instance = null
        setAppContext(RuntimeEnvironment.getApplication())
        saveValue("currentuser_uid", "7")
        val user = MDUser(); user.uid = 7; user.name = "N"; user.save()
        assertEquals("N", MDAPI().getCurrentUser()!!.name)

        fun el(id: Long, t: MDFormElement.FormElementType, opt: Boolean?) = MDFormElement().also { it.elementid = id; it.elementType = t.elemtype; it.elementOptionalValue = opt; it.sorting = id; it.elementProperties = mapOf("A" to "b") }
        val form = MDForm(); form.formId = 1; form.formName = "F"; form.generalform = false
        form.formElements = listOf(el(10, MDFormElement.FormElementType.TEXTFIELDTEXT, false), el(11, MDFormElement.FormElementType.HEADERTEXT, false), el(12, MDFormElement.FormElementType.TEXTAREA, true))
        form.formUsergroups = listOf(MDFormUsergroup().also { it.usergroup_id = 3 })
        form.save(); form.save()
        val pack = MDPackage(); pack.save()
        val fp = MDFormPackage(); fp.package_id = pack.package_uuid; fp.form = form; fp.extraform = false; fp.save(); fp.save()

        var fps = MDAPI().get_packages(null).first { it.package_uuid == pack.package_uuid }.get_formpackages()
        assertEquals(1, fps.size)
        assertEquals("F", fps[0].form!!.formName)
        assertEquals(3, fps[0].form!!.formElements!!.size)
        assertEquals("b", fps[0].form!!.formElements!![0].getProperties()!!["A"])
        assertEquals(false, fps[0].extraform)
        assertFalse(fps[0].isComplete())
        assertFalse(pack.isSubmitable())

        val pv = MDPackageValue(); pv.package_uuid = fp.formpackage_id; pv.element = form.formElements!![0]; pv.stringvalue = "x"; pv.packval_save()
        assertFalse(fp.isComplete()) // cached
        fp.clear_cache()
        assertTrue(fp.isComplete())
        fps = pack.get_formpackages()
        assertEquals("x", fps[0].get_packagevalues().single().stringvalue)
        assertEquals(10L, fps[0].get_packagevalues().single().element!!.elementid)
        assertTrue(fps[0].isComplete())
        assertTrue(pack.isSubmitable())
        assertEquals(1, getdb().sQLMDFormUsergroupQueries.selectAll().executeAsList().size)
    }

    @Test
    fun network() {
        db_instance = null
        setAppContext(RuntimeEnvironment.getApplication())
        val got = mutableMapOf<String, String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            got[ex.requestURI.path] = String(body, Charsets.ISO_8859_1) + "|" + ex.requestHeaders.getFirst("Content-Type")
            val (code, resp) = when (ex.requestURI.path) {
                "/api/login" -> 200 to """{"session":"S1"}"""
                "/api/getForms" -> 200 to """{"user":{"uid":9,"name":"U","usergroups":[{"user_uid":9,"groupid":3,"groupname":"G"}]},"forms":[{"formId":2,"formName":"A","generalform":false,"formUsergroups":[{"usergroup_id":3}],"formElements":[{"elementid":20,"elementType":2,"elementOptionalValue":false,"elementProperties":{"k":"v"}}]}],"standard_forms":[{"formId":5,"formName":"S","generalform":true,"formtype":1,"formUsergroups":[{"usergroup_id":3}]}],"products":[{"product_id":4,"productname":"P","productUsergroups":[{"product_id":4,"usergroup_id":3}]}]}"""
                "/upload" -> 204 to ""
                else -> 404 to ""
            }
            ex.sendResponseHeaders(code, if (resp.isEmpty()) -1 else resp.length.toLong())
            if (resp.isNotEmpty()) ex.responseBody.write(resp.toByteArray())
            ex.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("mdapi.baseurl", base)
        try {
            var latch = CountDownLatch(1); var ok: Boolean? = null
            MDUser().login("a", "b") { ok = it; latch.countDown() }
            assertTrue(latch.await(20, TimeUnit.SECONDS)); assertEquals(true, ok)
            assertEquals("S1", loadValue("session"))

            latch = CountDownLatch(1); var se: Boolean? = null
            MDAPI().loadForms { se = it; latch.countDown() }
            assertTrue(latch.await(20, TimeUnit.SECONDS)); assertEquals(false, se)
            assertTrue(got["/api/getForms"]!!.contains("session=S1"))
            assertEquals("9", loadValue("currentuser_uid"))
            assertEquals("U", MDAPI().getCurrentUser()!!.name)
            assertEquals(listOf("A"), MDAPI().get_forms("9").map { it.formName })
            assertEquals(listOf("S"), MDAPI().get_standard_forms("9").map { it.formName })
            assertEquals(listOf("P"), MDAPI().get_assa_products("9").map { it.productname })

            latch = CountDownLatch(1); var st: Int? = null
            val f = se.dormerex.mdshared.MDASSASubmitter.LoadAWSFIELDSContainer(); f.key = "formimage/x.jpg"; f.policy = "pol"; f.signature = "sig"; f.AWSAccessKeyId = "id"
            MDAPI().makeAWSCall("", f, byteArrayOf(1, 2, 3), f.key!!, "$base/upload") { st = it; latch.countDown() }
            assertTrue(latch.await(20, TimeUnit.SECONDS)); assertEquals(204, st)
            println("UPLOAD BODY: " + got["/upload"])
            assertTrue(got["/upload"]!!.contains("multipart/form-data"))
            assertTrue(got["/upload"]!!.contains("name=\"policy\""))
            assertTrue(got["/upload"]!!.contains("filename=\"x.jpg\""))
        } finally { server.stop(0); System.clearProperty("mdapi.baseurl") }
    }
}
