/*
 * Scans a barcode or QR code with the camera, matches its first field to a product, and saves form
 * values for the package the caller picked. Callers use start, which passes the package's position
 * in the package list; onCreate reads that position back, and pack resolves it again on each
 * access. handleResult splits the scanned text into fields and picks the product, asking the user
 * when several match. addForms then saves one form package for the product's form_id form and
 * another for its dopform_id form, and closes the screen. The activity finishes whenever it
 * pauses, and finish stops the camera first.
 */
package se.dormerex.assa.screens.qr

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import se.dormerex.assa.extension.makeListDialog
import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.models.ASSAProduct
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

class QRActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    private val mScannerView: ZXingScannerView by lazy { ZXingScannerView(this) }
    private var occupied = false

    private var packIndex: Int? = null
    /**
     * Looks the package up in a fresh package list on every access, so it follows the list by
     * position rather than holding one object; null when no index was passed.
     */
    private val pack: MDPackage?
        get() = packIndex?.let { MDAPI().get_packages(null)[it] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mScannerView)         // Set the scanner view as the content view

        // Reads the index written by start; packIndex stays null when the intent carries no
        // extras.
        intent.extras?.apply { packIndex = get(PACK_ID_KEY) as Int }

        startCamera()
        occupied = intent.getBooleanExtra(OCCUPIED_KEY,false)

    }

    private fun startCamera() {
        // Registers this activity for decoded results; also called after a failed match so
        // scanning goes on.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()          // Start camera
    }

    override fun handleResult(rawResult: Result?) {
        val fullcode =  rawResult?.text ?: ""

        // Keeps only what follows the p1 marker, so text ending in ?p1=ABC;123 leaves ABC;123,
        // while text without it is used whole.
        val payload = if(fullcode.contains("?p1=")) {
            fullcode.substringAfter("?p1=")
        } else fullcode
        // Semicolons win over commas: ABC;123,4 gives the fields ABC and 123,4.
        val code = if (payload.contains(";")) payload.split(";") else payload.split(",")
        // Matches on the first field only.
        val matchingAssaProduct = MDAPI().get_assa_products(null).filter {
            it.productidentifier == (code.firstOrNull() ?: "NO IDENTIFIER")
        }
        if(matchingAssaProduct.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_product_found), Toast.LENGTH_SHORT).show()
            // Restarting the camera lets the user try another code without leaving the screen.
            startCamera() }
        else if(matchingAssaProduct.size>1) {
            // The list shows product names, blank where a name is null, and the chosen index maps
            // back into the same filtered list.
            makeListDialog(
                getString(R.string.multiple_products_found),
                matchingAssaProduct.map { it.productname ?: "" }.toTypedArray()) {
                _, index -> addForms(matchingAssaProduct[index], code)
            }.show()
        }
        else addForms(matchingAssaProduct.first(), code)
    }

    /**
     * Writes each value with package_uuid set to the new form package's formpackage_id before that
     * form package is saved, which links the values to it.
     */
    private fun addForms(product: ASSAProduct, code: List<String>) {
        val formpack = MDFormPackage()

        // Uses only the first form whose formId equals form_id; with none, this block is skipped
        // but the dopform step and finish still run.
        MDAPI().get_forms(null).firstOrNull { it.formId == product.form_id }?.let { form ->
            formpack.form = form
            formpack.form!!.formElements!!.forEach { element ->
                if(element.elementType  == MDFormElement.FormElementType.STATEBOX.elemtype && MDAPI().getCurrentUser()?.stateboxdefaulton == true)
                    MDPackageValue().also { value ->
                        value.package_uuid = formpack.formpackage_id
                        value.element = element
                        value.form = formpack.form
                        value.doublevalue = 2.0
                    }.packval_save()
                if(element.elementTagname == "serialnumber") {
                    MDPackageValue().also { value ->
                        value.package_uuid = formpack.formpackage_id
                        value.element = element
                        value.form = formpack.form
                        // The second scanned field is taken as the serial number; a code without
                        // one leaves it empty.
                        value.stringvalue = code.getOrNull(1)
                    }.packval_save()
                }
                if(element.elementType!! == MDFormElement.FormElementType.ASSAPRODUCT.elemtype) {
                    MDPackageValue().also { value ->
                        value.package_uuid = formpack.formpackage_id
                        value.element = element
                        value.form = formpack.form
                        // The product's id is stored as a double value.
                        value.doublevalue = product.product_id!!.toDouble()
                    }.packval_save()
                }
                // These checks are independent, so one element can receive a value from an earlier
                // check and from this one.
                when(element.elementTagname) {
                    "ordernumber",
                    "projectname",
                    "projectaddress",
                    "name",
                    "projectplace" -> {
                        if(element.elementTagname == "name") {
                            MDAPI().getCurrentUser()?.let { user ->
                                MDPackageValue().also { value ->
                                    value.package_uuid = formpack.formpackage_id
                                    value.element = element
                                    value.form = formpack.form
                                    value.stringvalue = user.name
                                }.packval_save()
                            }
                        } else {
                            // Copies the first package value for the same tag; nothing is saved
                            // when the package has none.
                            val valueList = pack!!.getValueFromTag(element.elementTagname!!)
                            if (valueList.isNotEmpty()) {
                                MDPackageValue().also { value ->
                                    value.package_uuid = formpack.formpackage_id
                                    value.element = element
                                    value.form = formpack.form
                                    value.stringvalue = valueList.first()
                                }.packval_save()
                            }
                        }
                    }
                    else -> {}
                }
            }
            formpack.extraform = false
            // Ties the form package to the scanned-for package.
            formpack.package_id = pack!!.package_uuid
            formpack.save()
        }

        MDAPI().get_forms(null)
                .filter { it.formId == product.dopform_id }
                .firstOrNull()?.let { dopform ->
                    val dopformpack = MDFormPackage()
                    dopformpack.package_id = pack!!.package_uuid
                    dopformpack.extraform = false
                    dopformpack.form = dopform
                    // Counts from 1, so the first scanned field goes to the element tagged DOP1:
                    // fields ABC and 123 fill DOP1 with ABC and DOP2 with 123. Fields with no
                    // matching element are dropped.
                    var counter = 0
                    code.forEach { fieldValue ->
                        counter++
                        dopform.formElements?.let {
                            it.forEach { element ->
                                if(element.elementTagname == "DOP$counter") {
                                    MDPackageValue().also { value ->
                                        value.package_uuid = dopformpack.formpackage_id
                                        value.form = dopform
                                        value.element = element
                                        value.stringvalue = fieldValue
                                    }.packval_save()
                                }
                            }
                        }
                    }
                    dopformpack.save()

                }

        // Reached whether or not any form matched, so one scan always ends the screen.
        finish()
    }

    /**
     * Pausing ends the activity, so scanning never resumes after the screen is left.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }

    override fun finish() {
        // Any error from stopCamera is swallowed so super.finish still runs.
        try {
            mScannerView.stopCamera()
        } catch (e: Exception){}
        super.finish()
        // Fades out to match the fade used when start opens the screen.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
    }

    companion object {
        const val PACK_ID_KEY = "se.magicaldocument.assa.pack_id_key"
        private const val OCCUPIED_KEY = "search for occupied screens"

        /**
         * Passes the position of the last package with the same package_uuid.
         */
        fun start(fragment: Fragment, pack: MDPackage) {
            MDAPI().get_packages(null).indexOfLast { it.package_uuid == pack.package_uuid }.also { index ->
                Intent(fragment.context, QRActivity::class.java).putExtra(PACK_ID_KEY, index).also { intent ->
                    fragment.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(fragment.requireActivity(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle())
                }
            }
        }

        /**
         * Same as the fragment version, but launched from an activity.
         */
        fun start(activity: Activity, pack: MDPackage) {
            MDAPI().get_packages(null).indexOfLast { it.package_uuid == pack.package_uuid }.also { index ->
                Intent(activity, QRActivity::class.java).putExtra(PACK_ID_KEY, index).also { intent ->
                    activity.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle())
                }
            }
        }
    }
}
