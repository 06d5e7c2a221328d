package se.dormerex.magicaldocument.extensions

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

/**
 * Hands the selected position to listener, or null when the selection is cleared.
 */
fun Spinner.setOnItemSelectedListener(listener: (Int?) -> Unit) {
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = listener(position)
        override fun onNothingSelected(parent: AdapterView<*>?) = listener(null)
    }
}
