/*
 * Talks to the server and keeps a local database and key-value store in step with it for the rest
 * of the app. makeCall posts form fields, plus any stored session, deviceToken, os and clientId
 * values, to baseurl plus an endpoint, and hands the raw body to a callback on
 * ApplicationDispatcher. loadForms, get_documents and get_messages decode that body into the
 * containers below. loadForms stores the current user and group and saves the forms and products.
 * The synchronous getters such as get_forms and get_packages then read currentuser_uid and groupid
 * back from the store, so a current user must be saved before they are called.
 */
package se.dormerex.mdshared

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.Url
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import se.dormerex.mdshared.models.ASSADocument
import se.dormerex.mdshared.models.ASSAProduct
import se.dormerex.mdshared.models.MDForm
import se.dormerex.mdshared.models.MDMessage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDProject
import se.dormerex.mdshared.models.MDUser
import se.dormerex.mdshared.models.MDUserUsergroup
import se.dormerex.mdshared.sqldelight.SQLMDFormUsergroup
import se.dormerex.mdshared.sqldelight.SQLMDUser

/**
 * Holds no state of its own besides baseurl; every persistent value goes through
 * loadValue/saveValue and getdb.
 */
class MDAPI {
    /**
     * Endpoints are appended without a separator, so each one must start with "/". The JVM
     * system property "mdapi.baseurl" points it at another server.
     */
    val baseurl = System.getProperty("mdapi.baseurl") ?: "https://api.example"

    /**
     * Decoded from the /api/getForms body with unknown keys ignored. A non-null sessionerror makes
     * loadForms stop before anything is saved. The body properties take part in decoding like the
     * constructor one, since kotlinx.serialization includes body properties that have backing
     * fields and defaults.
     */
    @Serializable data class LoadFormsContainer(var error: String? = null) {
        //no session
        var sessionerror: String? = null

        //success
        var user: MDUser? = null
        var forms: List<MDForm>? = null
        var standard_forms: List<MDForm>? = null
        var products: List<ASSAProduct>? = null
    }

    /**
     * Decoded from the /api/getMessages body; sessionerror decides between a null result and the
     * messages list.
     */
    @Serializable data class LoadMessagesContainer(var error: String? = null) {
        //no session
        var sessionerror: String? = null

        //success
        var messages: List<MDMessage>? = null
    }

    /**
     * Decoded from the /api/getDocuments body; sessionerror decides between a null result and the
     * documents list.
     */
    @Serializable data class LoadDocumentsContainer(var error: String? = null) {
        //no session
        var sessionerror: String? = null

        //success
        var documents: List<ASSADocument>? = null
    }

    // DATA GETTERS
    fun loadForms(completion: (sessionerror: Boolean) -> Unit) {
        // Holds the start timestamp at first, then is overwritten with the elapsed time once the
        // response arrives, in whatever unit getTimestampNow returns.
        var duration = getTimestampNow()
        makeLog("START: ${getTimestampNow()}")
        // No fields are passed, so the request carries only the stored session, deviceToken, os
        // and clientId that makeCall adds, and the callback below runs on ApplicationDispatcher.
        makeCall("/api/getForms", null) { _, response ->

            val jsonDecoded = Json{ ignoreUnknownKeys = true }.decodeFromString<LoadFormsContainer>(response)

            //Session error
            if (jsonDecoded.sessionerror != null) {
                // true signals a session error; nothing is deleted or saved, so the stored forms
                // stay as they were.
                completion(true)
                return@makeCall
            }

            duration = getTimestampNow() - duration
            makeLog("DURATION: $duration")
            makeLog("GOT FORMS")

            // The user is saved first: every save below reads currentuser_uid.
            jsonDecoded.user?.let { user ->
                user.save()
                saveValue("currentuser_uid", user.uid.toString())
                // The getters read "groupid" (0 when unset, which matches nothing): until one of the user's groups is
                // chosen in the profile, it is the user's first group, as loadGroupId gives it.
                if (user.usergroups?.none { it.groupid == loadValue("groupid")?.toLong() } != false)
                    // For example, with stored groupid 7 and user groups 3 and 5, none matches, so
                    // groupid becomes the stored uidgroup-<uid> choice or else 3; with groupid 5
                    // it is kept. A user whose usergroups is null also takes this branch, and a
                    // null from loadGroupId leaves groupid unchanged.
                    loadGroupId(user.uid.toString())?.let { saveValue("groupid", it.toString()) }
            }

            // The clearing happens before any save below, so it cannot remove the forms that this
            // response brings.
            getdb().sQLMDFormQueries.deleteAllForms()

            val forms = jsonDecoded.forms
            if (forms != null) {
                for (form in forms) {
                    form.save()
                }
            }
            // A null list from the server saves nothing and raises no error.
            jsonDecoded.standard_forms?.forEach { it.save() }
            jsonDecoded.products?.forEach { it.save() }
            // false is passed only after every save call has returned, so the caller can use the
            // getters straight away.
            completion(false)
        }
    }

    /**
     * Rebuilds the user from the database row whose id is the stored currentuser_uid. It returns
     * null when no uid is stored or no row matches; a non-numeric stored value makes toLong throw.
     */
    fun getCurrentUser(): MDUser? {
        val user_uid = loadValue("currentuser_uid") ?: return null
        val user = getdb().sQLMDUserQueries.selectById(user_uid.toLong()).executeAsOneOrNull()
        if (user == null) return null
        val mdUser = MDUser()
        mdUser.generateFromDB(user)
        return mdUser
    }

    fun getUserParentGroups(): List<MDUserUsergroup> {
        getCurrentUser() ?: return mutableListOf()
        val usergroups = mutableListOf<MDUserUsergroup>()
        return usergroups
    }

    /**
     * Same lookup as loadGroupId but under the uidsubgroup-<uid> key: a stored choice wins, else
     * the first usergroup of the row for the uid argument. currentuser_uid only has to be set,
     * because the row is looked up by uid. For example, with no stored choice and groups 4 then 9,
     * it returns 4.
     */
    fun loadSubGroupId(uid: String): Int? {
        //Check if we have a preference
        val subGroupId = loadValue("uidsubgroup-$uid")?.toInt()
                    ?: run {
                        //If not, return the first usergroup of the user
                        loadValue("currentuser_uid") ?: return null
                        val user: SQLMDUser? = getdb().sQLMDUserQueries.selectById(uid.toLong()).executeAsOneOrNull()
                        if (user == null) return null
                        val mdUser = MDUser()
                        mdUser.generateFromDB(user)
                        val usergroups = mdUser.usergroups ?: return null
                        if (usergroups.count() == 0) return null
                        // groupid!! throws if the first group has no id.
                        val firstGroupId = usergroups.first().groupid!!
                        firstGroupId.toInt()
            }
        return subGroupId
    }

    /**
     * Saved under a per-uid key, so each user keeps an own choice, which loadSubGroupId then
     * prefers.
     */
    fun saveSubGroupId(uid: String, groupId: Int) {
        saveValue("uidsubgroup-$uid", groupId.toString())
    }

    /**
     * Used by loadForms and by every getter given a user id; a null result leaves the global
     * groupid in use there.
     */
    fun loadGroupId(uid: String): Int? {
        //Check if we have a preference
        return loadValue("uidgroup-$uid")?.toInt()
            ?: run {
                //If not, return the first usergroup of the user
                loadValue("currentuser_uid") ?: return null
                val user: SQLMDUser? = getdb().sQLMDUserQueries.selectById(uid.toLong()).executeAsOneOrNull()
                if (user == null) return null
                val mdUser = MDUser()
                mdUser.generateFromDB(user)
                val usergroups = mdUser.usergroups ?: return null
                if (usergroups.count() == 0) return null
                val firstGroupId = usergroups.first().groupid!!
                firstGroupId.toInt()
            }
    }

    /**
     * Leaves the global groupid alone; it takes effect in getters given this uid, and in loadForms
     * only when the stored groupid matches none of the user's groups.
     */
    fun saveGroupId(uid: String, groupId: Int) {
        saveValue("uidgroup-$uid", groupId.toString())
    }

    fun getMDunassignedtasks(): List<MDProject>? {
        return mutableListOf()
    }

    /**
     * Stored values overwrite same-named keys from the caller; for example, passing session=abc
     * while a session is stored sends the stored one. The method returns before the request is
     * made.
     */
    fun makeCall(endpoint: String, fields: Map<String, String>?, completion: (fields: Map<String, Any>, response: String) -> Unit) {
        // toMutableMap builds a new map, so adding the stored values does not change the caller's
        // map.
        var fields = fields?.toMutableMap() ?: mutableMapOf()
        val session = loadValue("session")
        if (session != null) {
            fields["session"] = session
        }
        val deviceToken = loadValue("deviceToken")
        if (deviceToken != null) {
            fields["deviceToken"] = deviceToken
        }
        val os = loadValue("os")
        if (os != null) {
            fields["os"] = os
        }
        val clientId = loadValue("clientId")
        if (clientId != null) {
            fields["clientId"] = clientId
        }
        // A new client for each call, closed in the completion argument once the body text has
        // been read.
        val client = HttpClient()
        makeLog("URL: $baseurl$endpoint")
        var url = Url("$baseurl$endpoint")

        makeLog("SAVECHECK 1")
        // The completion gets the final field map, stored values included, together with the body
        // text.
        GlobalScope.launch(ApplicationDispatcher) {
            val result = client.submitForm(url = url.toString(), formParameters = Parameters.build {
                fields.forEach { (key, value) ->
                    append(key, value)
                }
            })

            completion(fields, result.bodyAsText().also { client.close() })
        }
    }

    /**
     * Posts the image with the fields that /api/getuploadurl returned, as multipart form data, to
     * uploadurl + endpoint. The completion gets the HTTP status code; 204 means stored.
     */
    fun makeAWSCall(endpoint: String, fields: MDASSASubmitter.LoadAWSFIELDSContainer, image: ByteArray, key: String, uploadurl: String, completion: (status: Int?) -> Unit) {
        val client = HttpClient()
        makeLog("AWS URL: $uploadurl$endpoint")
        GlobalScope.launch(ApplicationDispatcher) {
            val result = client.submitFormWithBinaryData(url = "$uploadurl$endpoint", formData = formData {
                append("key", key)
                // Any of the three fields that is null is left out rather than sent empty.
                mapOf("AWSAccessKeyId" to fields.AWSAccessKeyId, "policy" to fields.policy, "signature" to fields.signature)
                    .forEach { (name, value) -> if (value != null) append(name, value) }
                // The file goes last: the storage ignores fields after it.
                append("file", image, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"${key.split('/').last()}\"") })
            })
            // Only the status code reaches the caller; the body is not read.
            completion(result.status.value.also { client.close() })
        }
    }

    /**
     * Requires a stored currentuser_uid, since !! throws otherwise. Each of the user's stored
     * forms is kept if a form-usergroup row exists for the chosen group. That group is the stored
     * or first group of user_id when found, else the global groupid, else 0. For example, with
     * group 7, forms 1 and 2, and only the pair (7, 2) stored, the result is form 2.
     */
    fun get_forms(user_id: String?): List<MDForm> {
        val user_uid = loadValue("currentuser_uid")!!.toLong()
        val forms = mutableListOf<MDForm>()
        makeLog("GET FORMS FOR $user_uid")
        val formsDB = getdb().sQLMDFormQueries.selectForms(user_uid).executeAsList()
        makeLog("GET FORMS COUNT ${formsDB.count()}")
        var groupid: Long = loadValue("groupid")?.toLong() ?: 0
        if (user_id != null) {
            //Prefer the group stored for the given user
            val getgroupid = loadGroupId(uid = user_id)
            if (getgroupid != null) {
                groupid = getgroupid.toLong()
            }
        }
        makeLog("FORMUSERGROUPS SAVED GROUP $groupid")
        for (form in formsDB) {
            val formGroups: SQLMDFormUsergroup? = getdb().sQLMDFormUsergroupQueries.selectById(groupid, form.formId).executeAsOneOrNull()
            if (formGroups != null) {
                val mdForm = MDForm()
                mdForm.generateFromDB(form, false)
                forms.add(mdForm)
            }
        }
        return forms
    }

    /**
     * Same group choice and filtering as get_forms, but over standard forms, with a formId check
     * so a form listed twice is added once. The uid is read only so that a missing current user
     * throws.
     */
    fun get_standard_forms(user_id: String?): List<MDForm> {
        makeLog("GET STANDARD FORMS")
        loadValue("currentuser_uid")!!.toLong()
        val forms = mutableListOf<MDForm>()
        val formsDB = getdb().sQLMDFormQueries.selectStandardForms().executeAsList()

        makeLog("STD IS ${formsDB.count()}")

        var groupid: Long = loadValue("groupid")?.toLong() ?: 0
        if (user_id != null) {
            //Prefer the group stored for the given user
            val getgroupid = loadGroupId(uid = user_id)
            if (getgroupid != null) {
                groupid = getgroupid.toLong()
            }
        }

        makeLog("GROUPID $groupid")

        for (form in formsDB) {
            // formName!! and formId!! throw if either is null in a row.
            makeLog("LOOP FORM ${form.formName!!} ${form.formId!!}")
            val formGroups = getdb().sQLMDFormUsergroupQueries.selectById(groupid, form.formId).executeAsOneOrNull()
            //Check for doubles
            if (forms.count { it.formId == form.formId } == 0) {
                if (formGroups != null) {
                    makeLog("LOOP FORM NOT NULL")
                        val mdForm = MDForm()
                        mdForm.generateFromDB(form, false)
                        forms.add(mdForm)
                }
            }
        }
        return forms
    }

    /**
     * Walks the product-usergroup rows for the chosen group and rebuilds each product once. Rows
     * whose product is missing are skipped, and repeats by product_id are dropped.
     */
    fun get_assa_products(user_id: String?): List<ASSAProduct> {
        print("GET ASSA PRODUCTS")
        loadValue("currentuser_uid")!!.toLong()
        var groupid: Long = loadValue("groupid")?.toLong() ?: 0
        if (user_id != null) {
            //Prefer the group stored for the given user
            val getgroupid = loadGroupId(uid = user_id)
            if (getgroupid != null) {
                groupid = getgroupid.toLong()
            }
        }
        val products = mutableListOf<ASSAProduct>()
        val productGroups = getdb().sQLASSAProductUsergroupQueries.selectByGroupId(groupid).executeAsList()
        for (productGroup in productGroups) {
            val product = getdb().sQLASSAProductQueries.selectById(productGroup.product_id).executeAsOneOrNull()
            if (product != null) {
                if (products.count { it.product_id == product.product_id } == 0) {
                    val assaProduct = ASSAProduct()
                    assaProduct.generateFromDB(product)
                    products.add(assaProduct) } } }
        return products
    }

    /**
     * Unlike the other getters, this returns an empty list instead of throwing when no current
     * user is stored; packages are selected by both user and group.
     */
    fun get_packages(userid: String?): MutableList<MDPackage> {
        val user_uid = loadValue("currentuser_uid")?.toLong() ?: return mutableListOf()
        var groupid: Long = loadValue("groupid")?.toLong() ?: 0
        if (userid != null) {
            //Prefer the group stored for the given user
            val getgroupid = loadGroupId(uid = userid)
            if (getgroupid != null) {
                groupid = getgroupid.toLong()
            }
        }
        val mdPackagesDB = getdb().sQLMDPackageQueries.selectAll(user_uid, groupid).executeAsList()
        val mdPackages = mutableListOf<MDPackage>()
        makeLog("LETS GET PACKAGES ${mdPackagesDB.count()}")
        for (packageDB in mdPackagesDB) {
            val mdp = MDPackage()
            mdp.generateFromDB(packageDB)
            mdPackages.add(mdp) }
        return mdPackages
    }

    /**
     * The current user's uid is passed with the uuid to the delete query; !! throws when none is
     * stored.
     */
    fun removePackage(uuid: String) {
        makeLog("DELETING PACKAGE $uuid")
        getdb().sQLMDPackageQueries.DeletePackage(uuid, loadValue("currentuser_uid")!!.toLong())
    }

    fun removeFormPackage(uuid: String) {
        getdb().sQLMDFormPackageQueries.DeleteFormPackage(uuid)
    }

    /**
     * Returns at once; the bytes of a GET to dlurl reach completion on ApplicationDispatcher, and
     * the client is closed after they are read.
     */
    fun downloadFile(dlurl: String, completion: (data: ByteArray?) -> Unit) {
        val client = HttpClient()
        makeLog("DOWNLOAD URL: $dlurl")
        var url = Url(dlurl)
        GlobalScope.launch(ApplicationDispatcher) {
            completion(client.get(url).readBytes().also { client.close() })
        }
    }

    /**
     * A null result means a session error, or a response without a documents field.
     */
    fun get_documents(completion: (documents: List<ASSADocument>?) -> Unit) {
        makeCall("/api/getDocuments", null) { _, response ->
            val jsonDecoded = Json{ ignoreUnknownKeys = true }.decodeFromString<LoadDocumentsContainer>(response)
            if (jsonDecoded.sessionerror != null) {
                completion(null)
            } else {
                completion(jsonDecoded.documents)
            }
        }
    }

    /**
     * A null result means a session error, or a response without a messages field.
     */
    fun get_messages(completion: (messages: List<MDMessage>?) -> Unit) {
        makeCall("/api/getMessages", null) { _, response ->
            val jsonDecoded = Json{ ignoreUnknownKeys = true }.decodeFromString<LoadMessagesContainer>(response)
            if (jsonDecoded.sessionerror != null) {
                completion(null)
            } else {
                completion(jsonDecoded.messages)
            }
        }
    }

    fun getImage(imageurl: String, completion: (data: ByteArray?) -> Unit) {
    }
}
