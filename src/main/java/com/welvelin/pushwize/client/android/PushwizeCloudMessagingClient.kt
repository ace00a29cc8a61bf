package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log

/**
 * Base class for the client that communicates with Google Cloud Messaging or Huawei Push Kit.
 * @param context the application context
 * @param preferences the preferences in which the registration info is stored
 * @param uniqueInstallationIdentifierProvider the unique installation provider
 */
internal abstract class PushwizeCloudMessagingClient @Throws(PushwizeCloudMessagingException::class) constructor(
    val context: Context,
    val preferences: PushwizePreferences,
    val uniqueInstallationIdentifierProvider: PushwizeUniqueInstallationIdentifierProvider
) {
    abstract val pushServiceType: String

    /**
     * Runs in the base constructor before subclass properties are initialized, so checkServices
     * must not rely on subclass state.
     */
    init {
        checkServices()
    }

    /**
     * Should check if needed services are running in order to make client to work properly
     * if not throw appropriate exception.
     */
    @Throws(PushwizeCloudMessagingException::class)
    abstract fun checkServices()

    /**
     * Validates the cloud messaging configuration.
     * @param pushwizeConfiguration the Pushwize configuration
     * @throws PushwizeConfigurationException when the configuration is invalid
     */
    @Throws(PushwizeConfigurationException::class)
    abstract fun validateConfiguration(pushwizeConfiguration: PushwizeConfiguration)

    /**
     * Gets a registration ID for Cloud Messaging, and stores the registration information in preferences.
     *
     * @return the new registration ID, the previously stored one when the new one is empty,
     * or empty string when the new registration ID is invalid or none is available
     * @throws PushwizeCloudMessagingException when communication with Cloud Messaging was unsuccessful or
     * when storing the registration information failed
     */
    @Synchronized
    @Throws(PushwizeCloudMessagingException::class)
    fun register(): String {
        // Any PushwizeException from the provider is rewrapped as a
        // PushwizeCloudMessagingException so callers see one exception type.
        val registrationId: String
        try {
            registrationId = getRegistrationId()
        } catch (e: PushwizeException) {
            throw createAndLogException("Failed to get Instance ID token for Cloud Messaging.", e)
        }

        // Known invalid IDs are neither stored nor returned, and the stored ID is left untouched.
        if (PushwizeConstants.INVALID_REGISTRATION_IDS.contains(registrationId)) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "New registration id ($registrationId) is not valid.")
            }
            return ""
        }

        try {
            // An empty ID never overwrites a previously stored one.
            if (!registrationId.isEmpty()) {
                preferences.registrationId = registrationId
            } else {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e("Pushwize", "Empty registration ID received for Cloud Messaging.")
                }
            }
        } catch (e: RuntimeException) {
            throw createAndLogException("Failed to perform book-keeping after registration.", e)
        }

        // Read back after the write so an empty new ID falls back to the stored one, or to "" when
        // none was stored.
        val storedRegistrationId = preferences.registrationId
        return if (registrationId.isEmpty()) storedRegistrationId.orEmpty() else registrationId
    }

    /**
     * Gets a registration ID for Cloud Messaging.
     *
     *
     * The registration ID for Cloud Messaging identifies the relevant application and mobile device for this app.
     * If the app was previously installed on this mobile device and a registration ID was already retrieved,
     * the retrieved registration ID may be the same or different than that previous ID.
     *
     * @return the registration ID from Cloud Messaging
     * @throws PushwizeException when communication with Cloud Messaging was unsuccessful or
     * when the Cloud Messaging settings in the properties file are invalid
     */
    @Throws(PushwizeException::class)
    abstract fun getRegistrationId(): String

    companion object {
        @JvmStatic
        fun createAndLogException(message: String, cause: Throwable): PushwizeCloudMessagingException {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", message, cause)
            }
            return PushwizeCloudMessagingException(message, cause)
        }

        /**
         * Synchronized so concurrent callers do not load clients in parallel.
         */
        @JvmStatic
        @Synchronized
        @Throws(PushwizeConfigurationException::class)
        fun provideClient(context: Context, preferences: PushwizePreferences): PushwizeCloudMessagingClient {
            // Without a stored service type, Google is tried first and Huawei second.
            var clientClassName = preferences.serviceType
                ?: "com.welvelin.pushwize.client.android.PushwizeGoogleCloudMessagingClient"

            try {
                return getCloudMessagingClient(context, clientClassName, preferences)
            } catch (e: PushwizeException) {
                val secondaryClientClassName: String
                val warningLog: String
                val finalFailureLog: String
                // Whichever client was tried first, the other one is the single fallback; the logs
                // name the service that failed.
                when (clientClassName) {
                    "com.welvelin.pushwize.client.android.PushwizeHuaweiCloudMessagingClient" -> {
                        warningLog = "Huawei services module is not available."
                        finalFailureLog = "Play services module is not available."
                        secondaryClientClassName = "com.welvelin.pushwize.client.android.PushwizeGoogleCloudMessagingClient"
                    }
                    else -> {
                        warningLog = "Play services module is not available, checking Huawei services."
                        finalFailureLog = "Huawei services module is not available."
                        secondaryClientClassName = "com.welvelin.pushwize.client.android.PushwizeHuaweiCloudMessagingClient"
                    }
                }
                if (PushwizeLog.LOG_ENABLED) {
                    Log.w("Pushwize", warningLog)
                }
                clientClassName = secondaryClientClassName
                try {
                    return getCloudMessagingClient(context, clientClassName, preferences)
                } catch (e: PushwizeException) {
                    if (PushwizeLog.LOG_ENABLED) {
                        Log.w("Pushwize", finalFailureLog)
                    }
                }
            }

            // Reached only when both the primary and the fallback client failed to load.
            throw PushwizeConfigurationException("Cloud mobile services are missing from project. Make sure you included either Google or Huawei modules")
        }

        @Throws(PushwizeException::class)
        private fun getCloudMessagingClient(
            context: Context,
            cloudMessagingClientClassName: String,
            preferences: PushwizePreferences
        ): PushwizeCloudMessagingClient {
            // The implementation is loaded by class name and must accept a Context and
            // PushwizePreferences; loadByReflection rejects a class that does not extend this one.
            return PushwizeReflectionUtility().loadByReflection(
                cloudMessagingClientClassName,
                PushwizeCloudMessagingClient::class,
                mapOf(
                    Context::class to context,
                    PushwizePreferences::class to preferences
                )
            )
        }
    }
}
