/*
 * Sends an unauthenticated DELETE to the sync path that ends in the migrated device secret, with
 * the URL built by PushwizeApiHelper and no query parameters added in buildUri. On success it
 * keeps the base class result and then clears the stored secret. The constructor may throw
 * PushwizeConfigurationException.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import android.util.Log

internal class DeleteMigratedAccountApiCall @Throws(PushwizeConfigurationException::class) constructor(
    context: Context,
    preferences: PushwizeGlobalPreferences,
    migratedDeviceSecret: String,
) : PushwizeApiCall<Void>(context, preferences) {

    override val name: String = "Migrated Account - Unregistration"

    override val requestMethod: String
        get() = "DELETE"

    override val baseUri: Uri =
        Uri.parse(PushwizeApiHelper.getInstance(preferences).getUrl("sync/$migratedDeviceSecret"))

    override fun shouldUseAuthentication(): Boolean = false

    override fun buildUri(uriBuilder: Uri.Builder) = Unit

    @Throws(Exception::class)
    override fun getResultForSuccess(responseBody: String): Void? {
        return super.getResultForSuccess(responseBody).also {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "Migration finished, removing migratedDeviceSecret.")
            }
            // The entry is removed only after the base call returns, so if that call throws, the
            // secret stays stored.
            preferences.remove("migratedDeviceSecret")
        }
    }
}
