/*
 * A dialog that asks for the old password and the new one twice, checks them locally, sends them
 * to the change-password endpoint and reports the outcome to a callback. newInstance stores the
 * callback, and onViewCreated wires the two buttons. The change button runs its checks in a fixed
 * order and only calls changePassword when all pass. That call locks the dialog, shows progress
 * and posts the values. The reply is parsed, then handled on the UI thread by dismissing and
 * calling back with true or false. onResume sizes the window to a fraction of the display width.
 */
package se.dormerex.assa.components.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.google.android.material.textfield.TextInputEditText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

import se.dormerex.magicaldocument.R
import se.dormerex.mdshared.MDAPI

class ChangePasswordDialog : DialogFragment() {

    private val windowWidthFraction = 0.9
    /**
     * Set only by newInstance; when it is null the outcome is simply not reported.
     */
    private var mListener: ((success: Boolean?) -> Unit)? = null

    companion object {
        fun newInstance(listener: (success: Boolean? ) -> Unit): ChangePasswordDialog {
            val fragment = ChangePasswordDialog()
            fragment.mListener = listener
            return fragment
        }
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.change_password_dialog_layout, container, false)
        // The transparent background lets the layout's own shape show; the title is removed here
        // because requestFeature must be called before the dialog's content is set.
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initButton()
    }



    private fun initButton() {
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            this@ChangePasswordDialog.dismiss()
        }

        requireView().findViewById<Button>(R.id.changepasswordButton).setOnClickListener {

            val oldpass = requireView().findViewById<TextInputEditText>(R.id.oldPassword).text.toString().trim()
            val newpass = requireView().findViewById<TextInputEditText>(R.id.newPassword).text.toString().trim()
            val newpass2 = requireView().findViewById<TextInputEditText>(R.id.repeatPassword).text.toString().trim()

            // Only the first failing check is shown, so a blank old password is reported even when
            // the new one is also too short. Lengths count after trim, so "  abcde " has 5
            // characters and is rejected.
            when {

                oldpass.isBlank() -> {
                    Toast.makeText(context, R.string.missing_old_password, Toast.LENGTH_LONG).show()
                }

                newpass.isBlank() -> {
                    Toast.makeText(context, R.string.missing_new_password, Toast.LENGTH_LONG).show()
                }

                newpass2.isBlank() -> {
                    Toast.makeText(context, R.string.missing_repeat_password, Toast.LENGTH_LONG).show()
                }

                newpass.length < 6 -> {
                    Toast.makeText(context, R.string.password_to_short, Toast.LENGTH_LONG).show()
                }

                // Both values are already trimmed, so stray spaces around one of them do not cause
                // a mismatch.
                !newpass.equals(newpass2) -> {
                    Toast.makeText(context, R.string.password_are_not_equal, Toast.LENGTH_LONG).show()
                }

                else -> {
                    changePassword(oldpass, newpass, newpass2)
                }
            }
        }
    }

    /**
     * Hides the keyboard, then makes the dialog non-cancelable and swaps both buttons for the
     * progress view, so it can neither be sent twice nor dismissed while the request runs.
     */
    private fun changePassword(oldpass: String, newpass: String, newpass2: String) {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
            view?.windowToken,
            0
        )
        this@ChangePasswordDialog.isCancelable = false
        requireView().findViewById<ConstraintLayout>(R.id.progress).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.changepasswordButton).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.cancelButton).visibility = View.INVISIBLE

        // All three values are sent, including the repeat that was already checked to match.
        val postParams = mapOf("oldpass" to oldpass, "newpass" to newpass, "newpass2" to newpass2)

        // The answer is {} on success, {"error"} or {"sessionerror"} otherwise; it arrives off the main thread.
        MDAPI().makeCall("/api/changePassword", postParams) { _, response ->
            val answer = Json.parseToJsonElement(response).jsonObject
            // With no attached activity, neither dismiss nor the callback runs.
            activity?.runOnUiThread {
                dismiss()
                // True only when neither key is present; a reply holding either key gives false.
                mListener?.invoke("error" !in answer && "sessionerror" !in answer)
            }
        }
    }


    override fun onResume() {
        super.onResume()
        configDialogWindowSize()
    }


    /**
     * Sets the width to windowWidthFraction of the display width, for example 1080 * 0.9 = 972
     * pixels. The height wraps the content and the window is centered.
     */
    private fun configDialogWindowSize() {
        val window: Window = dialog!!.window!!
        val size: Point = Point()
        val display: Display = window.windowManager.defaultDisplay
        display.getSize(size)
        val width = size.x
        window.setLayout((width * windowWidthFraction).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
    }

}
