/*
 * Builds a list dialog that passes the tapped item's index to listener. When cancellable is true,
 * it adds a Cancel button that dismisses the dialog and shows its text in red. The flag only adds
 * that button; it never calls setCancelable.
 */
package se.dormerex.assa.extension

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import se.dormerex.magicaldocument.R

fun Context.makeListDialog(title: String, array: Array<String>, cancellable: Boolean = false, listener: (dialog: DialogInterface, which: Int) -> Unit): AlertDialog {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    builder.setItems(array) { dialog, which -> listener(dialog, which) }

    if (cancellable) {
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
    }
    val alertDialog = builder.create()

    if (cancellable) {
        // The dialog's buttons can only be fetched once it is shown, so the colour is set in the
        // show listener.
        alertDialog.setOnShowListener {

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ResourcesCompat.getColor(this.resources, R.color.red, null))

        }
    }

    return alertDialog
}
