/*
 * Turns a filled-in form package into one JSON submission, uploads each image or signature file it
 * references, then posts the JSON to the server. ASSAsubmitPackage builds a SubmitProject with one
 * SubmitValue per package value and collects the file paths of image and signature values. It then
 * hands the JSON and the path list to submitImages. submitImages uploads one file per call and
 * calls itself again after each successful upload, so the package is posted only after every
 * upload has succeeded. The caller's completion gets false at the first failed step, and true only
 * when the final post returns a non-empty body.
 */
package se.dormerex.mdshared

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDPackage

class MDASSASubmitter {

    /**
     * Holds the last package passed to ASSAsubmitPackage.
     */
    var mdpack: MDPackage? = null

    fun ASSAsubmitPackage(user_id: String?, pack: MDPackage, partsendemails: List<String>?, completion: (success: Boolean) -> Unit)
    {
        mdpack = pack
        var project = SubmitProject(pack.project?.projectId)
        project.partsend = partsendemails
        project.values = null
        project.sendtoemail = pack.sendtoemail


        makeLog("DEBUG POINT A")
        // Starts from the stored "groupid", which becomes null if it is missing or not numeric.
        // When a user id is given and the lookup returns a value, that value replaces it.
        var groupID = loadValue("groupid")?.toIntOrNull()
        if(user_id != null)
        {
            val groupsData = MDAPI().loadGroupId(user_id)
            if(groupsData != null)
            {
                groupID = groupsData
            }
        }

        project.user_selected_usergroup = groupID

        var images = mutableListOf<String>()
        var newpackagevalues: MutableList<SubmitValue> = mutableListOf<SubmitValue>()

        makeLog("DEBUG POINT A2")
        // The position of each form package becomes formCount, which keeps values from different
        // form packages apart in the submission.
        pack.get_formpackages().forEachIndexed { index, formPackage ->

            formPackage.get_packagevalues().forEach { packageValue ->

                val valuekey = packageValue.element!!.elementid!!
                // The !! operators throw if a package value has no element or no element id. toInt
                // below also throws if the id is not numeric.
                val isSignatureOrImage = (packageValue.element!!.elementType == MDFormElement.FormElementType.IMAGE.elemtype || packageValue.element!!.elementType == MDFormElement.FormElementType.SIGNATURE.elemtype)
                // check if image, if it is we need to take it, put it in the list images and not save the path in the package
                if(isSignatureOrImage) {

                    val image = packageValue.stringvalue
                    if (image != null) {
                        if (image != "") {
                            images.add(image)
                        }
                    }

                    // An image or signature with a null or empty path produces no SubmitValue at
                    // all. A non-empty path is both queued for upload and submitted.
                    if (image == null || image == "") {
                        return@forEach
                    }
                }

                // create the package value

                var newpackvalue = SubmitValue(formPackage.formpackage_id)
                newpackvalue.connectuuid = formPackage.connect_to_formpackage
                newpackvalue.formCount = index
                newpackvalue.elementId = valuekey.toInt()




                // set the values
                // check if signature or image
                if (isSignatureOrImage) {
                    // Only the part after the last slash is sent, so "a/b/sig.png" becomes
                    // "sig.png". This is the same filename that submitImages puts in the
                    // "formimage/" upload path.
                    var components = packageValue.stringvalue?.split('/')
                    newpackvalue.stringValue = components?.last()
                } else {
                    newpackvalue.stringValue = packageValue.stringvalue
                }
                if((packageValue.element!!.elementType != null) && (packageValue.element!!.elementType == MDFormElement.FormElementType.DATE.elemtype)) {
                    print("CHECK DATE")
                }
                newpackvalue.doubleValue = packageValue.doublevalue
                newpackvalue.dateValue = dateStringFromLong(packageValue.datevalue, "yyyy-MM-dd HH:mm")
                newpackagevalues.add(newpackvalue)
            }
        }
        project.values = newpackagevalues

        makeLog("DEBUG POINT C")
        // kotlinx.serialization leaves out properties still equal to their default by default, so
        // null fields do not appear in the JSON.
        val submitJson = Json { ignoreUnknownKeys = true }
        val projectJson = submitJson.encodeToString<SubmitProject>(project)
        makeLog("DEBUG POINT D")

        submitImages(projectJson, images, completion)
    }

    fun submitImages(projectJson: String, images: List<String>, completion: (success: Boolean) -> Unit)
    {
        //get the first image - that's the one we're working on now
        var mutableimages = images.toMutableList()
        makeLog("IMAGES LEFT " + images.size)
        if(images.size > 0) {
            // Removes the path from a copy, so the list passed in stays unchanged and only the
            // remaining paths go on to the next call.
            val imagePath = mutableimages.removeAt(0)

            makeLog("DEBUG POINT E")

            makeLog("DEBUG POINT F")


            System.out.print("THE F")
            // Get the local copy of the image
            val localimage = getLocalImage(imagePath)
            // If the local file cannot be read, the whole submission stops and the package is
            // never posted.
            if(localimage == null){
                completion(false)
                return
            }
            val components = imagePath.split('/')
            val filename = components.last()

            // Get the URL for AWS
            MDAPI().makeCall("/api/getuploadurl?filename=formimage/" + filename, null, fun(_, json: String): Unit {

                //got a result!
                if(json.isEmpty()) {
                    completion(false)
                    return
                }

                val jjson = Json { ignoreUnknownKeys = true }
                // Throws on malformed JSON. The !! operators below throw if the response has no
                // url, fields or key.
                val urlinfo = jjson.decodeFromString<LoadAWSContainer>(json)

                // Call the upload to AWS function
                MDAPI().makeAWSCall(
                    "",
                    urlinfo.url!!.fields!!,
                    localimage,
                    urlinfo.url!!.fields!!.key!!,
                    urlinfo.url!!.url!!,
                    fun(res: Int?) {
                        // Only status 204 counts as a successful upload. Any other status, or
                        // null, stops the submission.
                        if (res == 204) {
                            // done go to the next one...

                            submitImages(projectJson, mutableimages, completion)

                        } else {
                            makeLog("NOT FOUND?")
                            completion(false)
                        }
                    })
            })
            // Returning here keeps the package from being posted while uploads are still pending.
            // The post happens in the last recursive call, when the list is empty.
            return

        }

        // no more images
        // submit the package

        makeLog("ALL DONE")
        val postParameters = mutableMapOf<String, String>()

        // The whole project goes as one form parameter holding the JSON text.
        postParameters["submitJson"] = projectJson

        MDAPI().makeCall("/client/assa/submitPackage", postParameters, fun(_, json: String): Unit {

            //got a result!
            if(json.isEmpty()) {
                completion(false)
                return
            }

            makeLog(json)

            // Any non-empty response counts as success. Its content is only logged, not checked.
            completion(true)
        })
    }

    /**
     * The top-level JSON object sent as submitJson, holding the values list and the routing fields
     * copied from the package.
     */
    @kotlinx.serialization.Serializable
    data class SubmitProject(var projectId: Int? = null) {
        var partsend: List<String>? = null
        var values: List<SubmitValue>? = null
        var sendtoemail: String? = null
        var user_selected_usergroup: Int? = null


    }

    /**
     * One submitted form value. formuuid holds the form package id, and connectuuid holds the
     * package it links to.
     */
    @kotlinx.serialization.Serializable
    data class SubmitValue(var formuuid: String? = null)
    {
        var connectuuid: String? = null
        var formCount: Int? = null
        var elementId: Int? = null
        var stringValue: String? = null
        var doubleValue: Double? = null
        var dateValue: String? = null
    }

    /**
     * The reply from getuploadurl. Its url holds the upload target, and its fields are the form
     * fields passed to makeAWSCall along with the key.
     */
    @Serializable
    data class LoadAWSContainer(
        var error: String? = null,
    ) {
        var url: LoadAWSURLContainer? = null
    }

    @Serializable
    data class LoadAWSURLContainer(
        var error: String? = null,
    ) {
        var url: String? = null
        var fields: LoadAWSFIELDSContainer? = null
    }

    @Serializable
    data class LoadAWSFIELDSContainer(
        var error: String? = null,
    ) {
        var key: String? = null
        var AWSAccessKeyId: String? = null
        var policy: String? = null
        var signature: String? = null
    }

    @Serializable
    data class SubmitResult(
        var error: String? = null,
    ) {
        var session: String? = null

    }

}
