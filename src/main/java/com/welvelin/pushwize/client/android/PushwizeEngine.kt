/*
 * Serves as the SDK's main object: it persists the given configuration, wires optional inbox,
 * location and local-notification modules, and answers most queries straight from
 * PushwizePreferences. The constructor runs in a fixed order: preferences first, then account
 * migration and the last-seen stamp, then validating and storing the configuration, then loading
 * the modules, then registering lifecycle callbacks. Each optional module is loaded inside a
 * NoClassDefFoundError catch, so a missing module leaves its field null and the calls that depend
 * on it become no-ops or log lines. Background work such as ping, location start and
 * local-notification setup goes through PushwizeExecutor's conditional method, paired with a
 * predicate lambda that reads the current preference.
 */
package com.welvelin.pushwize.client.android

import android.app.Application
import android.content.Context
import android.location.Location
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.Locale
import java.util.UUID

/**
 * Default implementation of the [Pushwize] class.
 */
internal class PushwizeEngine(context: Context, configuration: PushwizeConfiguration) : Pushwize() {

    companion object {
        private const val TAG = "Pushwize"
    }

    /**
     * Holds the application context, never the caller's Activity, so the engine can outlive any
     * single screen without keeping it alive.
     */
    val context: Context // app context
    private val preferences: PushwizePreferences
    private val taskExecutor: PushwizeExecutor
    /**
     * Null when the location module's classes are absent at runtime; every location call below
     * checks it with a safe call.
     */
    private var locationManager: PushwizeLocationManager? = null
    /**
     * Assigned only after initializeLocalNotificationManager's deferred task succeeds, so it can
     * still be null for some time after construction.
     */
    private var localNotificationManager: PushwizeLocalNotificationsManager? = null

    /**
     * Delegates to the location manager, so the getter returns null and the setter is ignored when
     * the location module did not load.
     */
    override var geotagProvider: Class<out PushwizeGeotagProvider>?
        get() = locationManager?.getGeotagProvider()
        set(provider) {
            locationManager?.setGeotagProvider(provider)
        }

    init {
        if (PushwizeLog.LOG_ENABLED) {
            Log.d(TAG, String.format("Pushwize client SDK version: %s", versionName))
        }

        // NOTE: careful not to store the actual Activity context here
        this.context = context.applicationContext

        // Must come before migration and the other preference writes below, which all use this
        // instance.
        preferences = PushwizePreferences.getInstance(this.context)

        // Migrate stored account data
        PushwizeAccountMigrationTool.migrate(context, this, preferences)

        // We store the current timestamp as the last seen time
        preferences.setLastSeen()

        // Verify configuration and store
        PushwizeCloudMessagingClient.provideClient(context, preferences).validateConfiguration(configuration)
        // Persisted only after validation, checked by a client chosen from the stored preferences.
        preferences.pushwizeConfiguration = configuration

        taskExecutor = PushwizeExecutor.getInstance()

        // Inbox initializer
        try {
            // A missing inbox module leaves inboxManager unset, which also skips registering the
            // inbox lifecycle callback further down.
            inboxManager = PushwizeInboxManagerEngine.getInstance(context)
        } catch (e: NoClassDefFoundError) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d(TAG, "Inbox module is not available")
            }
        }

        try {
            locationManager = PushwizeLocationManager.getInstance(context)
        } catch (e: NoClassDefFoundError) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d(TAG, "Location module is not available", e)
            }
        }

        // The LOG_ENABLED checks above run before this call, so they see the logger state from
        // before it was initialized here.
        PushwizeLog.initialize(preferences.isDebugEnabled)

        if (PushwizeLog.LOG_ENABLED && registrationId != null) {
            Log.d(TAG, String.format("Google Cloud Messaging registration ID: %s", registrationId))
        }

        // Resumes background location monitoring on startup, guarded by the persisted
        // automatic-updates flag that is re-read through the second lambda.
        taskExecutor.executeTaskConditionallyAfterConfigUpdate(context, preferences, {
            startLocationMonitoring()
        }, {
            preferences.automaticLocationUpdatesEnabled
        })

        // Now setup lifecycle callbacks
        val lifecycleCallbackManager = PushwizeLifecycleCallbackManager.getInstance()

        // Now we add the ping lifecycle callback
        lifecycleCallbackManager.addPushwizeLifecycleCallback(PushwizePingLifeCycleCallback())

        // Now we add the delivery statistics callback
        lifecycleCallbackManager.addPushwizeLifecycleCallback(PushwizeDeliveryStatisticsLifeCycleCallback())

        // Now we add the inbox callback
        inboxManager?.let {
            // Registered only when the inbox manager loaded, so the callback never runs without
            // its module.
            lifecycleCallbackManager.addPushwizeLifecycleCallback(PushwizeInboxLifecycleCallback())
        }

        // Now we add the location callback
        locationManager?.let {
            // The loaded location manager is handed to the callback, which ties it to this
            // engine's instance.
            lifecycleCallbackManager.addPushwizeLifecycleCallback(PushwizeLocationLifeCycleCallback(it))
        }

        // Application-wide notifications
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleCallbackManager)

        (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(lifecycleCallbackManager)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(lifecycleCallbackManager)

        // Runs last, after the lifecycle manager is set up, because the local-notification
        // callback is added to that same manager.
        initializeLocalNotificationManager()
    }

    override val versionName: String
        get() = "1.9.2"

    override val versionCode: Int
        get() = 76

    override fun editRegistration(): PushwizeRegistrationEditor =
        PushwizeRegistrationEditorImplementation(context, preferences)

    /**
     * Same as ping(listener) with no listener, so the outcome is not reported to the caller.
     */
    override fun ping() = ping(null)

    override fun ping(listener: PushwizeTaskListener?) {
        taskExecutor.executeTaskConditionallyAfterConfigUpdate(context, preferences, {
            // A PushwizeException is logged and turned into a null result instead of escaping the
            // executor; the { true } predicate below means ping has no preference gate.
            return@executeTaskConditionallyAfterConfigUpdate try {
                PushwizeSynchronizationOrPingTask(context, preferences).call()
            } catch (e: PushwizeException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.w(TAG, "Failed to run ping task.")
                }
                null
            }
        }, { true }, listener)
    }

    override val isPushEnabled: Boolean
        get() = preferences.isPushEnabled

    override val isInAppEnabled: Boolean
        get() = preferences.isInAppEnabled

    override val isLocalNotificationsEnabled: Boolean
        get() = preferences.isLocalNotificationsEnabled

    override val registrationId: String?
        get() = preferences.registrationId

    override val deviceSecret: String?
        get() = preferences.deviceSecret

    override var notificationBuilder: Class<out PushNotificationBuilder>?
        get() = preferences.pushNotificationBuilder
        set(builder) {
            preferences.pushNotificationBuilder = builder
        }

    override val isLocationEnabled: Boolean
        get() = preferences.isLocationSendingEnabled

    override val isAutomaticBackgroundLocationReportingEnabled: Boolean
        get() = preferences.automaticLocationUpdatesEnabled

    override val tags: Set<String>
        get() = preferences.tags

    override val properties: Map<String, String>
        get() = preferences.properties

    override val language: Locale
        get() = preferences.language

    override fun getServerTags(listener: PushwizeTagsRetrieverListener?) {
        // Building the call can fail on configuration; the listener then gets the failure right
        // away and no task is queued, and with a null listener the failure is silent.
        val bgTask = try {
            PushwizeTagsRetrieverApiCall(context, preferences)
        } catch (e: PushwizeConfigurationException) {
            listener?.onFailure(e)
            return
        }
        taskExecutor.executeTask(bgTask, listener)
    }

    override fun enableQuietTime(quietTime: PushwizeQuietTime?) {
        // A null argument leaves any stored quiet time as it was; it does not disable it, which
        // only disableQuietTime does.
        if (quietTime != null) {
            preferences.setQuietTime(quietTime)
        } else {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w(TAG, "The quiet time argument is null, not enabling quiet time.")
            }
        }
    }

    override fun getQuietTime(): PushwizeQuietTime? {
        return preferences.quietTime
    }

    override fun disableQuietTime() {
        preferences.disableQuietTime()
    }

    override fun sendLocation(location: Location) {
        // When the location module did not load, the safe call yields null and the elvis logs an
        // info line instead of sending.
        locationManager?.sendLocationUpdate(context, location) ?: PushwizeLog.info("Location sending is not available")
    }

    override fun enableAutomaticBackgroundLocationReporting() {
        // The flag is saved before monitoring starts, so the constructor's conditional start
        // resumes monitoring on the next launch.
        preferences.automaticLocationUpdatesEnabled = true
        startLocationMonitoring()
    }

    override fun disableAutomaticBackgroundLocationReporting() {
        // Clearing the flag first stops the startup task from restarting monitoring; the
        // server-side location is cleared too, not only the local updates.
        preferences.automaticLocationUpdatesEnabled = false
        stopLocationMonitoring()
    }

    private fun startLocationMonitoring() {
        locationManager?.startLocationMonitoring(context)
                ?: PushwizeLog.info("Location sending is not available")
    }

    private fun stopLocationMonitoring() =
        locationManager?.let {
            it.stopLocationMonitoring(context)
            it.clearUserLocationOnServer(context)
        }

    override fun sendDeliveryStatistics(requestId: Long, deliveryStatisticsEvent: PushwizeDeliveryStatisticsEvent) {
        PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(context, preferences,
                requestId, deliveryStatisticsEvent)
    }

    override fun sendDeliveryStatistics(requestId: UUID, deliveryStatisticsEvent: PushwizeDeliveryStatisticsEvent) {
        PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(context, preferences,
                requestId, deliveryStatisticsEvent)
    }

    override fun setLocationGeotagPrivacy(pushwizeGeotagPrivacy: PushwizeGeotagPrivacy) {
        // Like the two setters below, this does nothing when the location module is absent.
        locationManager?.setLocationGeotagPrivacy(pushwizeGeotagPrivacy)
    }

    override fun setLocationPrivacyDecimals(locationPrivacyDecimals: Int) {
        locationManager?.setLocationPrivacyDecimals(locationPrivacyDecimals)
    }

    override fun setLocationAccuracy(locationAccuracy: Int) {
        locationManager?.setLocationAccuracy(locationAccuracy)
    }

    override fun setLocalNotificationsEnabled(enabled: Boolean) {
        // Written before the conditional task is queued, because the predicate lambda reads this
        // same preference.
        preferences.isLocalNotificationsEnabled = enabled
        if (enabled) {
            taskExecutor.executeTaskConditionallyAfterConfigUpdate(context, preferences, {
                //according to the user's preference we update or initialize the local notification components
                try {
                    // An existing manager is asked to refresh; otherwise the safe call yields null
                    // and run starts initialization, which queues its own conditional task.
                    localNotificationManager?.requestLocalNotificationsUpdate(context)
                            ?: run { initializeLocalNotificationManager() }
                } catch (e: NoClassDefFoundError) {
                    if (PushwizeLog.LOG_ENABLED) {
                        Log.d(TAG, "Local notifications module is not available", e)
                    }
                }
            }, {
                preferences.isLocalNotificationsEnabled
            })
        } else {
            // On disable, only an already created manager is told to update so it can act on the
            // new false flag; if none exists, nothing happens.
            localNotificationManager?.requestLocalNotificationsUpdate(context)
        }

    }

    override fun getLocalNotifications(): List<PushwizeLocalNotification>? {
        var notifications: List<PushwizeLocalNotification>? = null
        // Returns null when the feature is disabled, when the module is missing, or when the
        // manager has not been created yet.
        if (preferences.isLocalNotificationsEnabled) {
            try {
                notifications = localNotificationManager?.localNotifications
            } catch (e: NoClassDefFoundError) {
                PushwizeLog.error("Local notifications module is not available", e)
            }

        }
        return notifications
    }

    /**
     * Allows to change on runtime the custom servers.
     * @param configServer
     * @param server
     * @param pingServer
     */
    fun setCustomServers(configServer: String?, server: String?, pingServer: String?) {
        // Null arguments are stored as given.
        preferences.customConfigServer = configServer
        preferences.customServer = server
        preferences.customPingServer = pingServer
    }

    fun getCustomServers(): Array<String?> {
        // Returns the values in the same order as setCustomServers's parameters: config, server,
        // ping.
        return arrayOf(preferences.customConfigServer, preferences.customServer, preferences.customPingServer)
    }

    /**
     * Allows to change on runtime the Pushwize service type to Huawei.
     */
    fun setServiceTypeHuawei() {
        preferences.setServiceTypeHuawei()
    }

    fun setServiceTypeFirebase() {
        preferences.setServiceTypeFirebase()
    }

    /**
     * Allows to reset the service type.
     */
    fun resetServiceType() {
        preferences.resetServiceType()
    }

    fun getServiceType(): String? {
        return preferences.serviceType
    }

    /**
     * Initializes the [PushwizeLocalNotificationsManager] class. If the [PushwizeConfiguration]
     * indicates that local notifications are disabled we do nothing
     */
    private fun initializeLocalNotificationManager() {
        //If the local notification configuration is not done yet, we defer the initialization
        taskExecutor.executeTaskConditionallyAfterConfigUpdate(context, preferences, {
            try {
                // The lifecycle callback is registered before the field is set, and the field is
                // assigned only when both steps succeed.
                val manager = PushwizeLocalNotificationsManager.getInstance(context.applicationContext)
                PushwizeLifecycleCallbackManager.getInstance().addPushwizeLifecycleCallback(manager.lifecycleCallback)
                localNotificationManager = manager
            } catch (e: NoClassDefFoundError) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.d(TAG, "Local notifications module is not available", e)
                }
            }
        }, { preferences.isLocalNotificationsEnabled })
    }

}
