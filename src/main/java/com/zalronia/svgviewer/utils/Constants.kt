/*
 * Holds shared mutable state for the screens: the picked SVG Uri, output type, background,
 * quality, dimensions and the last converted file. It also holds helpers that open a market app.
 * rateUs and moreApps first call isNetworkConnected, show a toast when offline, and show another
 * toast when no app can handle the market intent. getFileNameFromUri gets a Uri's display name
 * from its content provider and falls back to the last segment of the Uri path.
 */
package com.zalronia.svgviewer.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.widget.Toast
import com.zalronia.svgviewer.model.ConvertedFileModel
import java.io.IOException

object Constants {
    const val STORAGE_PATH = "/storage/emulated/0/Pictures/SVG Viewer/"
    const val FOLDER_NAME = "SVG Viewer"
    private const val DEVELOPER_NAME = "sampledevstudio"
    var convertedFileModel: ConvertedFileModel? = null
    /**
     * SvgViewerFragment.onResume reads this field to load the image; while it is null nothing is
     * shown.
     */
    var svgFileUri: Uri? = null
    var imageTypeEnum: ImageTypeEnum? = null
    var backgroundColorEnum: BackgroundColorEnum? = null
    /**
     * Defaults are quality 100 and an 800 by 800 size; these are plain vars that other code can
     * overwrite.
     */
    var imageQuality: Int = 100
    var imgWidth: Int = 800
    var imgHeight: Int = 800

    fun rateUs(context: Context) {
        val isConnected = isNetworkConnected(context)
        if (isConnected) {
            // Points the market intent at this app's own package name.
            val uri = "market://details?id=" + context.packageName
            val goToMarket = Intent(Intent.ACTION_VIEW)
            goToMarket.data = Uri.parse(uri)
            // startActivity throws ActivityNotFoundException when no installed app handles market
            // Uris; it is caught here and reported as a toast.
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No app is able to perform this action", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "No internet connection found, Please Connect to the internet", Toast.LENGTH_SHORT).show()
        }
    }

    fun moreApps(context: Context) {
        val isConnected = isNetworkConnected(context)
        if (isConnected) {
            val goToMarket = Intent(Intent.ACTION_VIEW)
            // Searches the market by publisher, using DEVELOPER_NAME as the publisher.
            goToMarket.data = Uri.parse("market://search?q=pub:$DEVELOPER_NAME")
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No app is able to perform this action", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "No internet connection found, Please Connect to the internet", Toast.LENGTH_SHORT).show()
        }
    }

    private fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 23 and later the active network's capabilities decide: Wi-Fi, cellular or
        // Ethernet transport counts as connected, and any other transport alone gives false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Having no active network or no capabilities returns false at once.
            val nw = cm.activeNetwork ?: return false
            val actNw = cm.getNetworkCapabilities(nw) ?: return false
            when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Below API 23 the deprecated NetworkInfo is used; a null active network means
            // offline.
            @Suppress("DEPRECATION") val networkInfo =
                cm.activeNetworkInfo ?: return false
            @Suppress("DEPRECATION") return networkInfo.isConnected
        }
    }

    @Throws(IOException::class)
    fun getFileNameFromUri(uri: Uri, context: Context): String {
        var result: String? = null
        // For content Uris, the DISPLAY_NAME column of the first row returned by the provider is
        // used; with no cursor or no row, result stays null.
        if (uri.scheme == "content") {
            // Get file name for URIs with content scheme
            context.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        // Fallback for file Uris or a missing display name: the last path segment is taken, so a
        // path of /storage/x/logo.svg gives logo.svg, and a path with no slash is returned whole.
        if (result == null) {
            // Get path of given URI and fetch file name
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result!!
    }
}
