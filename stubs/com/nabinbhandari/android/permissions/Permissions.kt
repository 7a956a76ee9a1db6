/*
 * Stand-in for com.nabinbhandari.android:permissions, which Maven Central does not serve: the
 * handler hears onGranted() once every permission is granted, at once if they already are, else
 * after the system's permission request grants them; nothing when one is refused.
 */
package com.nabinbhandari.android.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

abstract class PermissionHandler {
    abstract fun onGranted()
}

object Permissions {
    class Options

    @JvmStatic
    fun check(context: Context, permissions: Array<String>, rationale: String?, options: Options?, handler: PermissionHandler) {
        val allGranted = {
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        }
        if (allGranted()) {
            handler.onGranted()
        } else if (context is ComponentActivity) {
            context.activityResultRegistry.register("permissions", ActivityResultContracts.RequestMultiplePermissions()) {
                if (allGranted()) handler.onGranted()
            }.launch(permissions)
        }
    }
}
