/*
 * Shows one form of a stored package as a list and acts as the delegate its rows call for hiding
 * the keyboard, picking and showing images, signatures, sales recommendations, and closing or
 * deleting the protocol. The package and form are held only as two indices from the arguments, and
 * getPack and getForm look them up again in MDAPI's package list on every use. A row asks for an
 * image through pickImage, which stores the element and a save callback in fields and starts the
 * camera or gallery. When that activity returns, onActivityResult scales the image and hands the
 * saved file to the stored callback. The camera's target Uri and the element id go into the saved
 * state, so the image can still be saved if the fragment is recreated while the other app is in
 * front.
 */
package se.dormerex.assa.screens.main.fragments.formpackage

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import pl.aprilapps.easyphotopicker.EasyImage
import se.dormerex.assa.components.view.DrawingView
import se.dormerex.assa.components.viewholder.EndProtocolDelegate
import se.dormerex.assa.extension.hideKeyboard
import se.dormerex.assa.screens.main.MainActivity
import se.dormerex.magicaldocument.R
import se.dormerex.magicaldocument.component.formelementviewholders.DisplayImageDelegate
import se.dormerex.magicaldocument.component.formelementviewholders.ImagePickerDelegate
import se.dormerex.magicaldocument.component.formelementviewholders.SignaturePopUp
import se.dormerex.magicaldocument.component.formelementviewholders.SignaturePopUpResult
import se.dormerex.magicaldocument.viewhandler.FormInputDelegate
import se.dormerex.mdshared.MDAPI
import se.dormerex.mdshared.MDASSASales
import se.dormerex.mdshared.models.MDForm
import se.dormerex.mdshared.models.MDFormElement
import se.dormerex.mdshared.models.MDFormPackage
import se.dormerex.mdshared.models.MDPackage
import se.dormerex.mdshared.models.MDPackageValue

/**
 * Argument keys for the package and form indices; newInstance writes them and onCreate reads them
 * back.
 */
private const val PACK_KEY = "ASSA.PACKAGE"
private const val FORM_KEY = "ASSA.FORMPACKAGE"
/**
 * Keep the camera's file and the element it is for while the camera app is in front.
 */
private const val IMAGE_URI_KEY = "ASSA.IMAGEURI"
private const val IMAGE_ELEMENT_KEY = "ASSA.IMAGEELEMENT"

private const val REQUEST_CODE_CAMERA = 100
private const val REQUEST_CODE_GALLERY = 101

class FormFragment : Fragment(), FormInputDelegate,
    SignaturePopUp,
    EndProtocolDelegate,
    ImagePickerDelegate,
    DisplayImageDelegate
{

    // Indices into MDAPI().get_packages(null) and into that package's get_formpackages(); both
    // stay 0 if the fragment has no arguments.
    private var packIndex=0
    private var formIndex=0
    internal lateinit var adapter: FormRecyclerViewAdapter
    // Always get the form from the list of formpackages.
    internal fun getForm(): MDFormPackage {
        // Looked up anew on every call, so callers always see the current list entry.
        return getPack().get_formpackages()[formIndex]
    }
    // Reads the package list again on each call, so an index past the end throws
    // IndexOutOfBoundsException here and in getForm.
    private fun getPack(): MDPackage {
        return MDAPI().get_packages(null)[packIndex]
    }
    // Throws if submitted is null.
    private fun getEditable(): Boolean {
        // Package is editable if not submitted
        return (!getPack().submitted!!)
    }

    // Holds the last result of MDASSASales().getRecommendation; null means there is no recommended
    // form, and doRecommend's dialogs read formName from it.
    var sales_rec_form: MDForm? = null

    companion object {
        /**
         * Note the parameter order: form index first, package index second; both go into the
         * arguments so they come back after recreation.
         */
        @JvmStatic
        fun newInstance(formIndex: Int, packIndex: Int) = FormFragment().apply {
            arguments = bundleOf(PACK_KEY to packIndex, FORM_KEY to formIndex)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The casts throw if the bundle lacks either key.
            packIndex=it.get(PACK_KEY) as Int
            formIndex=it.get(FORM_KEY) as Int
        }
        // Runs only when the fragment is rebuilt, for example while the camera app was in front,
        // and restores what pickImage had stored so onActivityResult can still save the image.
        savedInstanceState?.let { state ->
            imguri = state.getParcelable(IMAGE_URI_KEY)
            // firstOrNull leaves the element null when no element of the form has the stored id.
            pickimageElement = getForm().form?.formElements?.firstOrNull { it.elementid == state.getLong(IMAGE_ELEMENT_KEY) }
            // The row's callback went with the former fragment, so the picked file is stored for
            // the element here
            pickImageFunction = { file ->
                MDPackageValue().apply { package_uuid = getForm().formpackage_id; element = pickimageElement; form = getForm().form; stringvalue = file.absolutePath }.packval_save()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(IMAGE_URI_KEY, imguri)
        // The element id is written only while an element is set, so onCreate can match it back to
        // an element.
        pickimageElement?.elementid?.let { outState.putLong(IMAGE_ELEMENT_KEY, it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_form, container, false)

        // The back button closes the form the same way the protocol's done action does.
        rootView.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            doneProtocol()
        }

        // Skapa en adapter och koppla den till RecyclerView för formuläret
        adapter = FormRecyclerViewAdapter(getPack(), getForm(), getEditable(), this, this)
        val protocolRecyclerView = rootView.findViewById<RecyclerView>(R.id.formRecyclerView)
        protocolRecyclerView.layoutManager = LinearLayoutManager(protocolRecyclerView.context)
        protocolRecyclerView.adapter = adapter

        // Läs in formulärets data
        getForm().loadData()

        // Ask for a recommendation
        sales_rec_form = MDASSASales().getRecommendation (getForm())
        // Form type 5: reload the data when there is a recommendation
        if (getForm().form!!.formtype == 5L) {
            sales_rec_form = MDASSASales().getRecommendation (getForm())
            if (sales_rec_form != null) {
                getForm().loadData()
                // Redraws rows that were already bound before the reload so they show the new
                // data.
                adapter.notifyDataSetChanged()
            }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Hands the freshly looked-up form to the adapter each time the fragment comes back to the
        // front, for example after the camera or gallery activity closes.
        adapter.updatePack(getForm())
    }
    override fun inputValueChanged() {
        // Set focus on layout to remove focus from fields to hide keyboard
        requireView().findViewById<ConstraintLayout>(R.id.form_element_root).requestFocus()
        activity?.hideKeyboard()
    }

    // Set by pickImage and read after the camera or gallery returns: the element waiting for an
    // image, and the row's callback that stores the finished file for it. ImagePickCallback also
    // calls pickImageFunction.
    var pickimageElement: MDFormElement? = null
    var pickImageFunction: ((File) -> Unit)? = null

    // The content Uri of the camera's target file; it is set before the camera starts and read in
    // onActivityResult for request code 1.
    var imguri: Uri? = null
    override fun pickImage(formele: MDFormElement, func: (File) -> Unit) {
        Log.i("MDDEBUGIMAGE","pickImage")
        pickimageElement=formele
        pickImageFunction=func

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        EasyImage.Builder(context!!)
            .build()

        builder.setTitle(resources.getString(R.string.image_capture_dialog_title))

        // Dialog positions map to the when branches below: 0 is camera, 1 is gallery, and 2 is
        // delete, which is shown only when the element already has a stored image path.
        val dialogitems = ArrayList<String>()
        dialogitems.add("Camera")
        dialogitems.add("Gallery")

        var imagehasvalue: String? = null
        // If several values match, the last one wins; a matching value whose stringvalue is null
        // counts as no image, so the delete item is left out.
        for (pval in  getForm().get_packagevalues()) {
            if (pval.element_id == formele.elementid) {
                imagehasvalue=pval.stringvalue
            }
        }
        if (imagehasvalue!=null) {
            dialogitems.add("Delete image")
        }

        builder.setItems(dialogitems.toTypedArray(), DialogInterface.OnClickListener { dialog, which ->
            when(which) {
                0 -> { // Camera

                    // Without camera permission only a toast is shown and no activity is started.
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Toast.makeText(
                            requireContext(),
                            R.string.missing_camera_permission,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                        // Creates an empty file in the app's external pictures directory; a null
                        // suffix gives the name a .tmp ending. The camera app writes the full
                        // image into this file through the FileProvider content Uri.
                        val photo = File.createTempFile(
                            "assaimage",
                            null /* suffix */,
                            requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
                        )
                        // Get the Uri for the photo file
                        imguri = FileProvider.getUriForFile(
                            requireContext(),
                            "${requireContext().packageName}.fileprovider",
                            photo
                        )
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imguri)

                        // Start the activity with camera_intent, and request pic id
                        startActivityForResult(intent, 1)
                    }

                }
                1 -> { // Gallery
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.type = "image/*"
                    startActivityForResult(intent, 2)
                }
                2 -> { // Delete
                    // Find existing value
                    for (pval in  getForm().get_packagevalues()) {
                        if (pval.element_id == formele.elementid) {
                            pval.stringvalue = null
                            pval.packval_save()
                            getForm().loadData()
                            adapter = FormRecyclerViewAdapter(getPack(), getForm(), getEditable(),this, this)
                            val protocolRecyclerView = requireView().findViewById<RecyclerView>(R.id.formRecyclerView)
                            protocolRecyclerView.layoutManager = LinearLayoutManager(protocolRecyclerView.context)
                            protocolRecyclerView.adapter = adapter
                            adapter.notifyDataSetChanged()

                        }
                    }

                }
            }
        })
        builder.create().show()

    }

    override fun showImage(imageFile: File) {
        // Decodes the whole file at full size; decodeFile returns null for a file that is not an
        // image, which leaves the view empty.
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), R.style.DialogTheme)
        val imageView = ImageView(requireContext())
        imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
        builder.setView(imageView)
        builder.setPositiveButton( R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }
    override fun showSignature ( oldBitmap: Bitmap?, func: (SignaturePopUpResult) -> Unit) {

        // The DrawingView starts from oldBitmap. Save reports Success with the rotated bitmap, or
        // Abort when there is none. Delete reports Delete, cancel never calls func, and every
        // button closes the dialog.
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val drawingView=DrawingView(builder.context, oldBitmap)

        val layoutInflater = LayoutInflater.from(builder.context)
        val view: View = layoutInflater.inflate(R.layout.dialog_signature_layout, null)
        view.findViewById<FrameLayout>(R.id.signatureCanvas).addView(drawingView)
        builder.setView(view)

        val dialog = builder.create()

        view.findViewById<ImageButton>(R.id.signatureSaveButton).setOnClickListener {
            val bitmap: Bitmap? = drawingView.getRotatedBitmap()
            if (bitmap != null) {
                func(SignaturePopUpResult.Success(bitmap))
            }
            else {
                func(SignaturePopUpResult.Abort)
            }
            dialog.dismiss()
        }

        view.findViewById<ImageButton>(R.id.signatureCancelButton).setOnClickListener {
            dialog.dismiss()
        }

        view.findViewById<ImageButton>(R.id.signatureDeleteButton).setOnClickListener {
            func(SignaturePopUpResult.Delete)
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun salesRecommendProtocol() {
        doRecommend()

    }
    // Trigger a new recommendation
    fun doRecommend() {
        // Steps run in this order: the mandatory-field check, the recommendation lookup, a redraw,
        // then a dialog chosen by selectRecommendation. True offers to select the form and close,
        // false asks whether to add a form with errors, and null shows nothing.
        if (!getForm().isComplete()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Error")
            builder.setMessage("You need to fill out all mandatory fields")
            builder.setPositiveButton("OK") { _, _ -> }
            builder.show()
            return
        }

        // Find recommendation
        sales_rec_form=MDASSASales().getRecommendation(getForm())
        if (sales_rec_form==null) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Error")
            builder.setMessage("No recommendation")
            builder.setPositiveButton("OK") { _, _ -> }
            builder.show()
            return
        }

        // Show sales recommendation
        adapter.notifyDataSetChanged()

        // Checked again after the redraw; if the form is no longer complete, the method returns
        // without a dialog.
        if (!getForm().isComplete()) {
            return
        }

        // Show popup depending on whether the recommended form can be selected
        when(MDASSASales().selectRecommendation(getForm())) {
            // The last two flags passed to markRecomendation differ by choice: (true, true) on
            // Select, (true, false) on Yes, and (false, false) on No.
            true -> {
                // Form should be selected for user
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Recommendation")
                builder.setMessage("Recommended: "+ sales_rec_form!!.formName!!)

                builder.setPositiveButton("Select") { dialog, which ->
                    // Select the recommended form and close
                    MDASSASales().markRecomendation(getForm(), sales_rec_form!!, true, true)
                    doneProtocol()
                }
                builder.setNeutralButton("Cancel") { dialog, which ->
                }

                builder.show()
            }
            false -> {
                // Form has errors - ask the user whether to add it anyway
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Recommendation")
                builder.setMessage("Recommended form: "+ sales_rec_form!!.formName!!+ " has errors. Add anyway?")

                builder.setPositiveButton("Yes") { dialog, which ->
                    // Mark the recommendation and show the remark
                    MDASSASales().markRecomendation(getForm(), sales_rec_form!!, true, false)
                    MDASSASales().showRemark(getForm(), sales_rec_form!!, true)
                    adapter.notifyDataSetChanged()
                }
                builder.setNegativeButton("No") { dialog, which ->
                    // Mark the recommendation as not selected
                    MDASSASales().markRecomendation(getForm(), sales_rec_form!!, false, false)
                    adapter.notifyDataSetChanged()
                }

                builder.show()
            }
            null -> {
                // Nothing to show
            }
        }
    }
    // Only inside MainActivity does it hide the keyboard and remove the fragment; in any other
    // activity only the focus moves.
    override fun doneProtocol() {
        // Set focus on layout to remove focus from fields to hide keyboard
        requireView().findViewById<ConstraintLayout>(R.id.form_element_root).requestFocus()
        if (activity is MainActivity) {
            activity?.hideKeyboard()
            (activity as MainActivity).removeFragment()
        }
    }

    override fun deleteProtocol() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.delete_protocol_dialog_title)
        builder.setMessage(R.string.delete_protocol_dialog_message)
        // Removes the form package in MDAPI by its id; the fragment is closed only when it sits in
        // a MainActivity. formpackage_id!! throws if the id is null.
        builder.setNegativeButton(R.string.delete) { dialog, which ->
            // Delete protocol
            MDAPI().removeFormPackage(getForm().formpackage_id!!)
            val mainActivity: MainActivity? = activity as? MainActivity
            if (mainActivity != null) {
                adapter.notifyDataSetChanged()
                mainActivity.removeFragment()
            }
        }
        builder.setNeutralButton(R.string.cancel) {dialogInterface, i ->
            dialogInterface.dismiss()
        }
        val alert = builder.create()
        alert.show()
        // getButton returns the button only once the dialog has been shown, so the red colour is
        // set after show.
        val nbutton: Button = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        nbutton.setTextColor(ContextCompat.getColor(context!!, R.color.red))
    }

    override fun goNextRow() {
        // Do nothing
    }


    // Request code 1 reads the camera's file through imguri and ignores data, and request code 2
    // decodes the Uri the gallery returned. Both hand the bitmap to processSelectedBitmap, which
    // saves it through pickImageFunction.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.i("MDDEBUGIMAGE","onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        // Match the request 'pic id with requestCode
        if (requestCode == 1 ) {

            // Throws if imguri is null.
            File(imguri!!.getPath())
            val bitmap: Bitmap? = MediaStore.Images.Media.getBitmap(
                requireContext().contentResolver,
                imguri
            )
            bitmap?.let {
                processSelectedBitmap(it)
            }

         }
        if (requestCode == 2) {
            val imageUri = data?.data
            imageUri?.let {
                val imageStream = requireContext().contentResolver.openInputStream(it)
                // A picked file that is not an image is passed over
                val selectedImage: Bitmap? = imageStream?.use { stream -> BitmapFactory.decodeStream(stream) }
                selectedImage?.let { bitmap -> processSelectedBitmap(bitmap) }
            }
        }

    }

    @Throws(IOException::class)
    fun processSelectedBitmap(bmp: Bitmap) {
        // Compress
        val reqwidth=800.0
        val widthratio=(reqwidth/(bmp.width))
        val newbitmap=Bitmap.createScaledBitmap(bmp, (bmp.width * widthratio).toInt(), (bmp.height * widthratio).toInt(), false)

        // Store temporary
        val mediaStorageDir = requireContext().externalCacheDir
        // Without an external cache directory nothing is written and the row's callback is not
        // called.
        if (mediaStorageDir != null) {
            val newFile = File(mediaStorageDir.absolutePath, getImageFilename())
            val outputStream = FileOutputStream(newFile)
            newbitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream)

            // Flush to finish writing
            outputStream.flush()
            outputStream.close()

            pickImageFunction?.invoke(newFile)
            adapter.notifyDataSetChanged()
        }
    }

    // Builds DATE-<date>-<element name>-VALUE-<values>-<uuid>.png from every stored value whose
    // element has an imagefilename property, in list order. It then turns spaces and slashes into
    // dashes and drops ? and #; for values "Room 2" and "A/B" on element "Photo", that gives
    // Photo-VALUE-Room-2-A-B- before the uuid. It throws if pickimageElement or its name is null.
    fun getImageFilename() : String {

        var filename = UUID.randomUUID().toString()
        var datenow = SimpleDateFormat("yyyMMdd").format(Date())
        var namepart = "-VALUE-"

        // Look for elements with property imagefilename to use in the filename
        for (pval in  getForm().get_packagevalues()) {
            val element = pval.element
            if (element != null) {
                element.getProperties()
                if (element.getProperties() != null && element.getProperties()!!.containsKey("imagefilename") ) {
                    val stringvalue = pval.stringvalue
                    if (stringvalue!= null) {
                        namepart += stringvalue+"-"
                    }
                }
            }
        }

        // Build filename from date, element name, values and a random id
        filename = "DATE-$datenow-${pickimageElement!!.elementName!!}$namepart${filename}.png"
        // Avoid filename issues
        filename = filename.replace(" ","-")
            .replace("?","")
            .replace("#","")
            .replace("/","-")

        return filename
    }

    // Returns the intent only when it carries a non-empty data string; otherwise it returns null.
    private fun fixDataIntentForEasyImage(dataIntent: Intent?): Intent? {
        if (dataIntent == null) return null

        val dataString: CharSequence? = dataIntent.dataString
        if (dataString == null || dataString.isEmpty()) return null

        // OK, EasyImage is okay
        return dataIntent
    }

}
