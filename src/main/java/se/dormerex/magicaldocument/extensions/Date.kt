package se.dormerex.magicaldocument.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The date as "yyyy-MM-dd".
 */
fun Date.toFormatString(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(this)
