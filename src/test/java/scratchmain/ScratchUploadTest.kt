package scratchmain

import kotlinx.serialization.json.Json
import org.junit.Test
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.MDASSASubmitter
import se.dormerex.testsupport.AppTest
import se.dormerex.testsupport.StandIn

class ScratchUploadTest : AppTest() {
    @Test
    fun upload() {
        var out: String? = null
        MDAPI().makeCall("/api/login", mapOf("username" to "anna@example.com", "password" to "anna1234")) { _, r -> out = r }
        waitUntil { out != null }
        se.dormerex.mdshared.saveValue("session", Json.parseToJsonElement(out!!).let { (it as kotlinx.serialization.json.JsonObject)["session"].toString().trim('"') })
        for (name in listOf("plain.png", "Foto-på-montage.png")) {
            out = null
            MDAPI().makeCall("/api/getuploadurl?filename=formimage/$name", null) { _, r -> out = r }
            waitUntil { out != null }
            println("URL ANSWER $out")
            val info = Json { ignoreUnknownKeys = true }.decodeFromString(MDASSASubmitter.LoadAWSContainer.serializer(), out!!)
            var status: Int? = null
            MDAPI().makeAWSCall("", info.url!!.fields!!, ByteArray(300) { it.toByte() }, info.url!!.fields!!.key!!, info.url!!.url!!) { status = it }
            waitUntil { status != null }
            println("STATUS $status")
        }
        println("STATE " + StandIn.state()["uploads"])
    }
}
