/*
 * Reports whether the device runs Android 10 (API 29, Q) or later.
 */
package com.zalronia.svgviewer.utils

import android.os.Build

object VersionChecker {
    fun isAndroidQOrAbove(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}
