package se.dormerex.assa.extension

import android.content.Context
import android.net.ConnectivityManager

/**
 * Null when the connectivity service or an active network is missing.
 */
fun Context.isNetworkConnected(): Boolean? =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected
