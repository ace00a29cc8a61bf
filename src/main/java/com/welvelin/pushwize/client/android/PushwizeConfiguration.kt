package com.welvelin.pushwize.client.android

import android.content.Context
import java.io.Serializable
import java.util.Properties

/**
 * Configuration of Pushwize as an object.
 * This configuration is loaded from the `pushwize.properties` file in your assets folder.
 */
data class PushwizeConfiguration(
    /**
     * The sender id for Google Firebase Cloud Messaging.
     */
    var fcmSender: String? = null,
    /**
     * Your application's Pushwize Secret.
     */
    var pushwizeSecret: String? = null,
    /**
     * Debug mode.
     */
    var isDebug: Boolean = false
) : Serializable {

    companion object {
        /**
         * Fixed so serialized instances stay compatible while the fields remain unchanged.
         */
        private const val serialVersionUID = -5521236030365168785L

        private const val CONFIG_FILE_NAME = "pushwize.properties"

        /**
         * Gets the Pushwize default configuration.
         *
         * @param context Android application context
         * @return the Pushwize default configuration
         */
        @Throws(PushwizeConfigurationException::class)
        @JvmStatic
        @Synchronized
        fun getDefault(context: Context): PushwizeConfiguration {
            return fromProperties(context, CONFIG_FILE_NAME)
        }

        /**
         * Creates a Pushwize configuration from a properties file.
         * @param context Android application context
         * @param propertyFileName the property file name
         *
         * @return the Pushwize configuration
         */
        @Throws(PushwizeConfigurationException::class)
        @JvmStatic
        @Synchronized
        fun fromProperties(context: Context, propertyFileName: String): PushwizeConfiguration {
            // Every failure, including a missing file, a bad format or a missing secret, is
            // reported as a PushwizeConfigurationException naming the file.
            try {
                // use closes the asset stream even when parsing throws.
                context.assets.open(propertyFileName).use { inputStream ->
                    val pushwizeProperties = Properties()
                    pushwizeProperties.load(inputStream)

                    return createConfigurationFromProperties(pushwizeProperties)
                }
            } catch (e: Exception) {
                throw PushwizeConfigurationException(
                    String.format("The configuration file %s is missing or invalid", propertyFileName),
                    e
                )
            }
        }

        @Throws(PushwizeConfigurationException::class)
        private fun createConfigurationFromProperties(pushwizeProperties: Properties): PushwizeConfiguration {
            val pushwizeConfiguration = PushwizeConfiguration()

            // "fcmSender" takes precedence; "gcmSender" is read only when fcmSender is absent.
            pushwizeConfiguration.fcmSender = pushwizeProperties.getProperty("fcmSender", null)
            if (pushwizeConfiguration.fcmSender == null) {
                pushwizeConfiguration.fcmSender = pushwizeProperties.getProperty("gcmSender", null)
            }

            pushwizeConfiguration.pushwizeSecret = pushwizeProperties.getProperty("pushwizeSecret", null)

            val debugProperty = pushwizeProperties.getProperty("debug")
            // parseBoolean gives false for a missing value and true only for "true" in any case.
            pushwizeConfiguration.isDebug = java.lang.Boolean.parseBoolean(debugProperty)

            // The secret is the one required property; an absent or empty secret fails the whole
            // load.
            if (pushwizeConfiguration.pushwizeSecret.isNullOrEmpty()) {
                throw PushwizeConfigurationException("Property file does not contain the Pushwize Secret!")
            }

            return pushwizeConfiguration
        }
    }
}
