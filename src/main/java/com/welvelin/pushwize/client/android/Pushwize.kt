package com.welvelin.pushwize.client.android

import android.content.Context
import android.location.Location
import java.util.Locale
import java.util.UUID

abstract class Pushwize {

    companion object {
        private var instance: Pushwize? = null
        private var usedPropertiesFileName: String? = null

        @Synchronized
        @Throws(PushwizeConfigurationException::class)
        @JvmStatic
        fun getInstance(context: Context): Pushwize {
            // Returns whatever instance exists, even one built from another file or from a
            // configuration object; the default file name is read only when none exists yet.
            return instance ?: getInstance(context, "pushwize.properties")
        }

        @Synchronized
        @JvmStatic
        @Throws(PushwizeConfigurationException::class)
        fun getInstance(context: Context, propertyFileName: String): Pushwize {
            // Asking for a different file name than the one the current instance came from
            // replaces the instance, so alternating names rebuilds the engine on every call.
            if (instance == null || propertyFileName != this.usedPropertiesFileName) {
                instance = getInstanceFromProperties(context, propertyFileName)
            }

            // The elvis branch only runs if the assignment above left null, which it cannot, so
            // this returns the instance just stored or kept.
            return instance ?: getInstanceFromProperties(context, propertyFileName)
        }

        @Throws(PushwizeConfigurationException::class)
        private fun getInstanceFromProperties(context: Context, propertyFileName: String): Pushwize {
            // Parsing runs before the file name is recorded, so a configuration exception leaves
            // both the old instance and the old file name in place.
            val configuration: PushwizeConfiguration = PushwizeConfiguration.fromProperties(context, propertyFileName)
            this.usedPropertiesFileName = propertyFileName
            return PushwizeEngine(context, configuration)
        }

        @Synchronized
        @JvmStatic
        @Throws(PushwizeConfigurationException::class)
        fun getInstance(context: Context, configuration: PushwizeConfiguration): Pushwize {
            val pushwizePreferences = PushwizePreferences.getInstance(context)
            // Compares against the configuration held in preferences rather than the one the
            // current instance was built with, so an instance from a properties file is also
            // replaced when that stored value differs.
            if (instance == null || configuration != pushwizePreferences.pushwizeConfiguration) {
                instance = getInstanceFromConfiguration(context, configuration)
            }

            return instance ?: getInstanceFromConfiguration(context, configuration)
        }

        @Throws(PushwizeConfigurationException::class)
        private fun getInstanceFromConfiguration(context: Context, configuration: PushwizeConfiguration): Pushwize {
            // Clearing the file name makes the next call to getInstance with a file name rebuild
            // from that file instead of reusing this configuration-built instance.
            this.usedPropertiesFileName = null
            return PushwizeEngine(context, configuration)
        }

        /**
         * Opens a registration editor, applies [action] to it and commits the changes.
         */
        @Throws(PushwizePropertyLimitExceededException::class)
        inline fun Pushwize.edit(listener: PushwizeTaskListener? = null, action: PushwizeRegistrationEditor.() -> Unit) {
            // The editor is committed only after action returns; if action throws, nothing is
            // committed.
            val editor = editRegistration()
            action.invoke(editor)
            editor.commit(listener)
        }
    }

    /**
     * Left null until assigned from outside; callers must check it before use.
     */
    var inboxManager: PushwizeInboxManager? = null

    /**
     * Enables the background location reporting of this library. Location reporting only
     * reports [Location]s triggered by this library.
     */
    abstract fun enableAutomaticBackgroundLocationReporting()

    /**
     * Disables the background location reporting of this library. Location reporting only
     * reports [Location] triggered by this library. If no [Location]s are triggered by the
     * library, no location information will be sent to the registration service.
     *
     *
     * If a developer uses the [.sendLocation], location will still be
     * sent.
     */
    abstract fun disableAutomaticBackgroundLocationReporting()

    /**
     * Checks if automatic background location reporting is enabled.
     */
    abstract val isAutomaticBackgroundLocationReportingEnabled: Boolean

    /**
     *
     * Returns the registration id of the Pushwize library.
     */
    abstract val registrationId: String?

    /**
     * Returns the version name of the Pushwize library.
     */
    abstract val versionName: String

    /**
     * Returns the version code of the Pushwize library.
     */
    abstract val versionCode: Int

    /**
     * Method to determine if push features are enabled for this device.
     *
     * @return if push is enabled
     * @see PushwizeRegistrationEditor.disablePush
     * @see PushwizeRegistrationEditor.enablePush
     */
    abstract val isPushEnabled: Boolean

    /**
     * Method to determine if location feature is enabled for this device.
     *
     * @return [Boolean] whether location is enabled.
     */
    abstract val isLocationEnabled: Boolean

    /**
     * Method to determine if local notifications feature is enabled for this device.
     *
     * @return [Boolean] whether local notifications are enabled.
     */
    abstract val isLocalNotificationsEnabled: Boolean
    abstract fun setLocalNotificationsEnabled(enabled: Boolean)

    /**
     * Returns the local notifications of this device.
     */
    abstract fun getLocalNotifications(): List<PushwizeLocalNotification>?

    /**
     * Method to determine if in-app feature is enabled for this device.
     *
     * @return [Boolean] whether in-app notifications are enabled.
     */
    abstract val isInAppEnabled: Boolean

    /**
     * Method to retrieve the current language that has been set for this device.
     *
     *
     * *Hint:* This method only reflects language information. To set the language,
     * use [PushwizeRegistrationEditor.setLanguage].
     *
     * @return The [Locale] currently set for this device.
     */
    abstract val language: Locale

    /**
     * The current tags that have been set for this device.
     *
     * *Hint:* to set tags, use [PushwizeRegistrationEditor.setTags] of
     * [PushwizeRegistrationEditor.commit]
     *
     * @return all set tags
     * @see PushwizeRegistrationEditor.setTags
     * @see PushwizeRegistrationEditor.commit
     */
    abstract val tags: Set<String>

    /**
     * Execute an asynchronous task to retrieve all tags that have been set from the server for
     * this device.
     *
     * @param listener [PushwizeTagsRetrieverListener]
     * @see Pushwize.tags
     */
    abstract fun getServerTags(listener: PushwizeTagsRetrieverListener?)

    /**
     * The current quiet time that has been set for this device.
     *
     * @return [PushwizeQuietTime] if quiet time enabled, or null if quiet time
     * is disabled.
     */
    abstract fun getQuietTime(): PushwizeQuietTime?

    /**
     * Enables quiet time for this device. 'Quiet Time' is the interval during the day in which
     * the Push Notification service does not send any new push notifications to the device.
     *
     * @param quietTime the quiet time settings to be set.
     */
    abstract fun enableQuietTime(quietTime: PushwizeQuietTime?)

    /**
     * Registration editor to update all required current device properties that will be stored
     * on the registration service.
     *
     * @return [PushwizeRegistrationEditor]
     */
    abstract fun editRegistration(): PushwizeRegistrationEditor

    /**
     * Disables quiet time for this device. To re-enable quiet time, call
     * [Pushwize.enableQuietTime].
     *
     * @see Pushwize.enableQuietTime
     */
    abstract fun disableQuietTime()

    /**
     * Compute basic device properties that can be used for the identification of the device
     * on the server.
     *
     * @return basic device properties
     */
    abstract val properties: Map<String, String?>

    /**
     * Pings the Pushwize server.
     */
    abstract fun ping()

    /**
     * Pings the Pushwize server.
     *
     * @param listener the event [PushwizeTaskListener]
     * @see .ping
     */
    abstract fun ping(listener: PushwizeTaskListener?)

    /**
     * Sends the delivery statistics for a certain received message.
     *
     * @param requestId the request id of the received message
     * @param deliveryStatisticsEvent the delivery statistics event
     * @see PushwizeDeliveryStatisticsEvent
     */
    abstract fun sendDeliveryStatistics(requestId: UUID, deliveryStatisticsEvent: PushwizeDeliveryStatisticsEvent)

    /**
     * Sends the delivery statistics for a certain received message.
     *
     * @param requestId the request id of the received message
     * @param deliveryStatisticsEvent the event for sending the delivery statistics to the server
     * @see PushwizeDeliveryStatisticsEvent
     */
    abstract fun sendDeliveryStatistics(requestId: Long, deliveryStatisticsEvent: PushwizeDeliveryStatisticsEvent)

    /**
     * Sends the location directly, whether or not automatic background reporting is enabled.
     */
    abstract fun sendLocation(location: Location)

    /**
     * Providers and builders are passed as classes, not instances; null clears the setting.
     */
    abstract var geotagProvider: Class<out PushwizeGeotagProvider>?

    abstract var notificationBuilder: Class<out PushNotificationBuilder>?


    /**
     * To set the accuracy (in metres) that fits your desired setting.
     *
     * @param locationAccuracy [Int] accuracy in metres
     */
    abstract fun setLocationAccuracy(locationAccuracy: Int)

    /**
     * To set the location privacy decimals that fits your desired setting.
     *
     * @param locationPrivacyDecimals [Int] privacy decimals
     */
    abstract fun setLocationPrivacyDecimals(locationPrivacyDecimals: Int)

    /**
     * To set the preferred geotag privacy that fits your desired setting.
     *
     * @param pushwizeGeotagPrivacy [PushwizeGeotagPrivacy] geotag privacy
     */
    abstract fun setLocationGeotagPrivacy(pushwizeGeotagPrivacy: PushwizeGeotagPrivacy)

    /**
     * May be null, for example before a secret has been issued or migrated.
     */
    abstract val deviceSecret: String?
}
