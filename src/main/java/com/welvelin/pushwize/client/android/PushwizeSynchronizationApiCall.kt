/*
 * Configures requests to the synchronization endpoint. Each request is a PUT to a path under
 * "sync" and is accepted only on HTTP 200. Every call is marked to set the dirty data flag and to
 * clear it after success. Subclasses supply the result type and request body, and the companion
 * holds the header and JSON key names they share.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection

/**
 * Superclass for API calls to the synchronization endpoint.
 */
internal abstract class PushwizeSynchronizationApiCall<ResultType : Any>(
    context: Context,
    preferences: PushwizePreferences
) : PushwizeApiCall<ResultType>(context, preferences) {

    override val requestMethod: String = "PUT"

    override fun buildUri(builder: Uri.Builder) {
        builder.appendEncodedPath("sync")
        // With a non-empty device secret the path becomes sync/<secret>, and appendPath encodes
        // the secret. When the secret is null or empty, the run block appends the push service
        // type of the provided messaging client instead.
        deviceSecret.takeUnless { it.isNullOrEmpty() }?.let { builder.appendPath(it) } ?: run {
            val client =
                PushwizeCloudMessagingClient.provideClient(context, preferences as PushwizePreferences)
            val pushServiceType = client.pushServiceType
            PushwizeLog.d("Push service type in use: $pushServiceType")
            builder.appendEncodedPath(pushServiceType)
        }
    }

    /**
     * Any other status counts as a failure, including other 2xx codes such as 204.
     */
    override fun isResponseCodeAcceptable(responseCode: Int) =
        responseCode == HttpURLConnection.HTTP_OK

    /**
     * Whether this call sets the dirty data flag.
     */
    override fun shouldSetDirtyDataFlag() = true

    /**
     * Whether to clear the dirty data flag after the request succeeds.
     */
    override fun shouldClearDirtyDataFlagOnSuccess() = true

    companion object {

        internal const val KEY_HEADER_DEVICE_SECRET = "X-PNS-Device-Secret"

        internal const val JSON_KEY_REGISTRATION_ID = "token"

        internal const val JSON_KEY_PUBLIC_KEY = "public_key"

        internal const val JSON_KEY_AUTH_SECRET = "auth_secret"

        internal const val JSON_KEY_PUSH_ENABLED = "push_enabled"

        internal const val JSON_KEY_IN_APP_ENABLED = "in_app_enabled"

        internal const val JSON_KEY_LANGUAGE = "language"

        internal const val JSON_KEY_TAGS = "tags"

        internal const val JSON_KEY_PROPERTIES = "properties"
    }
}
