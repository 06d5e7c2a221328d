package se.dormerex.magicaldocument.extensions

import android.app.DatePickerDialog
import android.content.Context

import java.util.Calendar
import java.util.Date

/**
 * Opens a date picker on today's date and hands the picked date to onPicked.
 */
fun Context.showDatePickerDialog(onPicked: (Date) -> Unit) {
    val now = Calendar.getInstance()
    DatePickerDialog(this, { _, year, month, day ->
        onPicked(Calendar.getInstance().apply { set(year, month, day) }.time)
    }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
}
