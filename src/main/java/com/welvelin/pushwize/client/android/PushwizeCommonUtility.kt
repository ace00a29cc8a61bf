/*
 * Reads this app's own package info and turns it into a version code. The context overload fetches
 * the PackageInfo and hands it to the PackageInfo overload, which picks the version field by
 * Android release. A package that cannot be found yields null, and then 0.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

internal object PushwizeCommonUtility {
    /**
     * Returns null after logging a warning when the package manager cannot find this app's own
     * package name.
     */
    fun getPackageInfo(context: Context): PackageInfo? {
        val packageName = context.packageName
        val packageManager = context.packageManager

        return try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (ex: PackageManager.NameNotFoundException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w("Pushwize", String.format("Failed to get application info for package %s", packageName), ex)
            }
            null
        }
    }

    fun getAppVersionCode(packageInfo: PackageInfo?): Long {
        return if (packageInfo == null) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "Unable to get PackageInfo")
            }
            0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            packageInfo.longVersionCode
        else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * Gets the version code for the specified application context.
     *
     * @param context an Android context
     * @return the version code
     */
    @JvmStatic
    fun getAppVersionCode(context: Context): Long {
        return getAppVersionCode(getPackageInfo(context))
    }
}
