/*
 * Helps an app request POST_NOTIFICATIONS at runtime. Both request overloads go through
 * requestNotificationPermissionInternal, which runs its callback only on API 33 and above and only
 * when the permission is not yet granted. Inside the callback, the app's rationale callback takes
 * priority over the system request when a rationale should be shown. Below API 33 the permission
 * is treated as always granted.
 */
package com.welvelin.pushwize.client.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** @suppress */
object PushwizeNotificationPermissionHandler {

    @JvmStatic
    fun requestNotificationPermission(activity: Activity, requestCode: Int, onDisplayRationale: () -> Unit) {
        requestNotificationPermissionInternal(activity) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS)) {
                onDisplayRationale()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(activity, arrayOf(POST_NOTIFICATIONS), requestCode)
            }
        }
    }

    @JvmStatic
    fun requestNotificationPermission(fragment: Fragment, requestCode: Int, onDisplayRationale: () -> Unit) {
        // When the fragment has no context, nothing happens: no rationale is shown and no request
        // is made.
        fragment.context?.let { context ->
            requestNotificationPermissionInternal(context) {
                if (fragment.shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)) {
                    onDisplayRationale()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The result arrives in the fragment's onRequestPermissionsResult, with the
                    // given requestCode.
                    fragment.requestPermissions(arrayOf(POST_NOTIFICATIONS), requestCode)
                }
            }
        }
    }

    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isPermissionGranted(POST_NOTIFICATIONS, context)
        } else {
            true
        }
    }

    /**
     * Holds the version and grant checks shared by both overloads, so the callers only decide
     * between showing a rationale and requesting the permission.
     */
    private fun requestNotificationPermissionInternal(context: Context, onRequestPermission: () -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PushwizeLog.i("No need to check notification permission. Device has it by default.")
        } else {
            if (!hasNotificationPermission(context)) {
                onRequestPermission()
            } else {
                PushwizeLog.d("Notification permission already granted.")
            }
        }
    }

    private fun isPermissionGranted(permission: String, context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }
}
