/*
 * Summarises location permission from two grant flags: ALL_GRANTED when both are held and
 * FOREGROUND_ONLY when only foreground is. Everything else is ALL_DENIED, including background
 * without foreground, which is also logged as invalid.
 */
package com.welvelin.pushwize.client.android

import android.util.Log

enum class PushwizeLocationPermissionState {
    FOREGROUND_ONLY,
    ALL_GRANTED,
    ALL_DENIED;

    companion object {
        fun getPermissionState(
            isForegroundGranted: Boolean,
            isBackgroundGranted: Boolean
        ): PushwizeLocationPermissionState {
            return if (isForegroundGranted && isBackgroundGranted) {
                ALL_GRANTED
            } else if (isForegroundGranted) {
                FOREGROUND_ONLY
            } else {
                if (PushwizeLog.LOG_ENABLED && isBackgroundGranted) {
                    Log.w(
                        "Pushwize",
                        "PushwizeLocationPermissionState: Invalid permission state. Background location permission granted, but foreground not."
                    )
                }
                ALL_DENIED
            }
        }
    }
}
