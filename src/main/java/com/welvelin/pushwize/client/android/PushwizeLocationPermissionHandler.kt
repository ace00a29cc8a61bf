/*
 * Builds and interprets location permission requests for activities and fragments. Both request
 * entry points read the current grant state from getLocationPermissionState. They reduce it to the
 * permissions still missing for the running API level, and they show no dialog when that reduction
 * is null. getLocationPermissionResult maps a permission callback's arrays back to the same
 * three-valued state through PushwizeLocationPermissionState.getPermissionState. Callers pass a
 * foreground permission, fine or coarse; passing the background permission is refused.
 */
package com.welvelin.pushwize.client.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PushwizeLocationPermissionHandler {
    fun requestLocationPermissions(
        activity: Activity,
        foregroundPermission: String,
        requestCode: Int
    ) {
        // Null means nothing is left to ask or the input was rejected. No request is made, so no
        // result arrives for requestCode.
        val permissions = getPermissionsToRequest(activity, foregroundPermission)
        if (permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    fun requestLocationPermissions(
        fragment: Fragment,
        foregroundPermission: String,
        requestCode: Int
    ) {
        // fragment.context is null while the fragment is detached; getPermissionsToRequest then
        // logs and returns null.
        val permissions = getPermissionsToRequest(fragment.context, foregroundPermission)
        if (permissions != null) {
            // Requests through the fragment, so results are delivered to the fragment's own
            // onRequestPermissionsResult.
            fragment.requestPermissions(permissions, requestCode)
        }
    }

    private fun getPermissionsToRequest(context: Context?, foregroundPermission: String): Array<String>? {
        // Background location cannot be the opening request. It is refused with null rather than
        // replaced by a foreground request.
        if (foregroundPermission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e(
                    "Pushwize",
                    "PushwizeLocationPermissionHandler: background permission was given instead of foreground permission, please use the correct permissions"
                )
            }
            return null
        }

        if (context != null) {
            val locationPermissionState = getLocationPermissionState(context, foregroundPermission)

            return when (locationPermissionState) {
                // Foreground is already held, so only background remains. Below Q
                // hasBackgroundPermission reports true, which means this state is reached only
                // from Q upward.
                PushwizeLocationPermissionState.FOREGROUND_ONLY -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                } else {
                    null
                }

                // From S upward, background is never included here, so it needs a second call once
                // foreground has been granted.
                PushwizeLocationPermissionState.ALL_DENIED -> when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                        // On S and later, fine is requested together with coarse so the user can
                        // grant approximate location instead.
                        if (foregroundPermission == Manifest.permission.ACCESS_FINE_LOCATION) {
                            arrayOf(
                                foregroundPermission,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        } else {
                            arrayOf(foregroundPermission)
                        }
                    }

                    // On Android 10, foreground and background are requested in one dialog.
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                        arrayOf(
                            foregroundPermission,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                    }

                    else -> {
                        // Below Q there is no separate background permission, so only the
                        // foreground permission is asked.
                        arrayOf(foregroundPermission)
                    }
                }

                else -> null
            }
        } else {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e(
                    "Pushwize",
                    "PushwizeLocationPermissionHandler: Context is not available, unable to initiate permission request"
                )
            }
        }
        return null
    }

    fun getLocationPermissionState(context: Context, foregroundPermission: String): PushwizeLocationPermissionState {
        var foregroundGranted: Boolean
        val backgroundGranted: Boolean
        // When fine is requested, a grant of coarse alone also counts as foreground granted. For
        // example, if a user picks approximate location, the state becomes FOREGROUND_ONLY rather
        // than ALL_DENIED.
        foregroundGranted = if (foregroundPermission == Manifest.permission.ACCESS_FINE_LOCATION) {
            isPermissionGranted(foregroundPermission, context) ||
                    isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION, context)
        } else {
            isPermissionGranted(foregroundPermission, context)
        }
        backgroundGranted = hasBackgroundPermission(context)
        return PushwizeLocationPermissionState.getPermissionState(foregroundGranted, backgroundGranted)
    }

    fun getLocationPermissionResult(
        permissions: Array<String>,
        grantResults: IntArray
    ): PushwizeLocationPermissionState {
        // Only permissions present in this result are considered; anything absent from the arrays
        // counts as not granted.
        var foregroundGranted = false
        var backgroundGranted = false
        var count = 0
        for (permission in permissions) {
            when (permission) {
                // Fine and coarse write the same flag, so the later entry wins. For the S request
                // [fine, coarse] with fine denied and coarse granted, foreground ends up granted.
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                    -> foregroundGranted = grantResults[count] == PackageManager.PERMISSION_GRANTED

                Manifest.permission.ACCESS_BACKGROUND_LOCATION ->
                    backgroundGranted = grantResults[count] == PackageManager.PERMISSION_GRANTED
            }
            // Pairs each permission with grantResults at the same index, so grantResults must be
            // at least as long as permissions.
            count++
        }
        return PushwizeLocationPermissionState.getPermissionState(foregroundGranted, backgroundGranted)
    }

    /**
     * Checks if current application has background location permission.
     *
     * @param context Context used for permission check
     * @return True if permission is granted or API level is below Android 10, false otherwise
     */
    fun hasBackgroundPermission(context: Context): Boolean {
        // Short-circuits below Q, returning true without any permission check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun isPermissionGranted(permission: String, context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
