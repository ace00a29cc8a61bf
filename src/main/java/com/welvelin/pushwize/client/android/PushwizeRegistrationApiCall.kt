/*
 * Builds and handles the registration sync request. getPostBody turns the stored token, language,
 * push and in-app flags, tags, properties and optional encryption keys into a JSON body.
 * parseHeaders stores the device secret the server returns, together with an installation
 * identifier. getResultForSuccess records the app version code and the last full sync date. All of
 * this state is read from and written to the shared preferences object. Authentication is used
 * only while no device secret is stored.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.text.TextUtils
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection

internal class PushwizeRegistrationApiCall(context:Context, preferences:PushwizePreferences) : PushwizeSynchronizationApiCall<Void>(context, preferences) {

    override val name:String get() {
        return "Registration"
    }

    override fun getPostBody():String {

        val bodyObject = JSONObject()

        // The cast throws ClassCastException if the inherited preferences object is of a different
        // type.
        val preferencesAsPushwizePreferences = preferences as PushwizePreferences
        val deviceToken = preferencesAsPushwizePreferences.registrationId
        bodyObject.put("token", deviceToken)
        bodyObject.put("language", getDeviceLanguageTag(preferencesAsPushwizePreferences))
        //If the device token is empty, we consider that the push is disabled even if client wants to enable it.
        bodyObject.put("push_enabled", preferencesAsPushwizePreferences.isPushEnabled && !TextUtils.isEmpty(deviceToken))
        bodyObject.put("in_app_enabled", preferencesAsPushwizePreferences.isInAppEnabled)

        val tags = preferencesAsPushwizePreferences.tags
        // Empty tags and properties are left out of the body instead of being sent as empty
        // collections.
        if (!tags.isEmpty()) {
            val jsonTags = JSONArray(tags)
            bodyObject.put("tags", jsonTags)
        }

        val properties = preferencesAsPushwizePreferences.properties
        if (!properties.isEmpty()) {
            val jsonProperties = JSONObject(properties.toMap())
            bodyObject.put("properties", jsonProperties)
        }

        //Encryption.
        if (PushwizeEngineUtility.isEncryptionEnabled(context)) {
            val publicKey = PushwizeEncryptionHelper.getPublicKeyStr(context)
            val authSecret = PushwizeEncryptionHelper.getAuthSecretStr(context)
            // The public key and auth secret are sent only together; if either is missing, neither
            // is added.
            if (publicKey != null && authSecret != null) {
                bodyObject.put("public_key", publicKey)
                bodyObject.put("auth_secret", authSecret)
            }
        }

        return bodyObject.toString()
    }

    private fun getDeviceLanguageTag(preferences:PushwizePreferences):String {
        val deviceLanguage = preferences.language
        return deviceLanguage.getLanguageCode()
    }

    /**
     * Returns true only while no device secret is stored. parseHeaders uses the same check to
     * decide whether missing headers are worth logging.
     */
    override fun shouldUseAuthentication():Boolean {
        val deviceSecret = preferences.deviceSecret
        return deviceSecret.isNullOrEmpty()
    }

    override fun isResponseCodeAcceptable(responseCode: Int): Boolean {
        // 201 Created also counts as success here, on top of the codes the base class accepts.
        return super.isResponseCodeAcceptable(responseCode) || responseCode == HttpURLConnection.HTTP_CREATED
    }

    override fun parseHeaders(url:String?, headerFields:Map<String, List<String>>?) {
        val withAuthentication = shouldUseAuthentication()
        if (headerFields == null || headerFields.isEmpty()) {
            if (withAuthentication && PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "There are no header fields at first registration. Device secret cannot be saved.")
            }
            return
        }

        // Storing the returned secret makes shouldUseAuthentication false for later calls.
        val givenDeviceSecret = headerFields.getHeader("X-PNS-Device-Secret")
        if (!givenDeviceSecret.isNullOrEmpty()) {
            val preferencesAsPushwizePreferences = preferences as PushwizePreferences
            preferencesAsPushwizePreferences.deviceSecret = givenDeviceSecret

            var advertisingId:String? = null
            try {
                // The identifier is fetched only after a new secret is stored. A configuration
                // failure leaves advertisingId null, so the stored value stays unchanged.
                advertisingId = PushwizeCloudMessagingClient.provideClient(context, preferencesAsPushwizePreferences).uniqueInstallationIdentifierProvider.getIdentifier(context)
            } catch (exception: PushwizeConfigurationException) {
                if (withAuthentication && PushwizeLog.LOG_ENABLED) {
                    Log.e("Pushwize", "Unique installation identifier is not available.", exception)
                }
            }

            if (!advertisingId.isNullOrEmpty()) {
                preferencesAsPushwizePreferences.advertisingId = advertisingId
            }
        }
        else {
            if (withAuthentication && PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "X-PNS-Device-Secret header field has no value at first registration. Device secret cannot be saved.")
            }
        }
    }

    override fun getResultForSuccess(responseBody:String):Void? {
        // The base result is passed through unchanged; the writes below happen only on a
        // successful response.
        val result = super.getResultForSuccess(responseBody)
        val preferencesAsPushwizePreferences = preferences as PushwizePreferences
        //We save the application's version code to preferences after successful sync.
        preferencesAsPushwizePreferences.appVersion = PushwizeCommonUtility.getAppVersionCode(context)
        preferencesAsPushwizePreferences.setLastFullSyncDate()
        return result
    }
}
