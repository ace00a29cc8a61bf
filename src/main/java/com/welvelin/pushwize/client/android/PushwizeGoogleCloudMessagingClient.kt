package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.ExecutionException

/**
 * Name of the secondary FirebaseApp; lookup and creation must use the same string, or every call
 * creates a fresh app.
 */
private const val FCM_APP_NAME = "Pushwize-Push-Notification-Instance"

/**
 * Implementation of the Cloud Client for Android devices using Google Firebase Cloud Service.
 *
 * This implementation can only be used when the Google Play Services are available on the device.
 *
 * @see PushwizeCloudMessagingClient
 */
internal class PushwizeGoogleCloudMessagingClient @Throws(PushwizeCloudMessagingException::class) constructor(context: Context, preferences: PushwizePreferences)
    : PushwizeCloudMessagingClient(context, preferences, PushwizeGoogleUniqueInstallationIdentifierProvider())
{
    override val pushServiceType: String
        get() = "android"

    @Throws(PushwizeCloudMessagingException::class)
    override fun checkServices()
    {
        //
        // The availability of the Google Play Services is checked on every call; the result is not cached.
        //
        val status: Int
        // NoClassDefFoundError is an Error, not an Exception, so it must be caught by name to
        // report a missing Play Services library.
        status = try
        {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        }
        catch (e: NoClassDefFoundError)
        {
            throw createAndLogException("The Google Play Services SDK is not linked with the application.", e)
        }
        if (status == ConnectionResult.SUCCESS)
        {
            return
        }
        // Reached only for a non-SUCCESS status; the message comes from the Play Services error
        // string for that code.
        val googleAPI = GoogleApiAvailability.getInstance()
        val errorStatusMessage = googleAPI.getErrorString(status)
        throw PushwizeCloudServiceUnavailableException(errorStatusMessage)
    }

    //
    // Getters / Setters.
    //

    @Throws(PushwizeException::class)
    override fun getRegistrationId(): String
    {
        // Tasks.await blocks the calling thread, so this must not run on the main thread;
        // ExecutionException and InterruptedException are wrapped in PushwizeException.
        try
        {
            if(PushwizeLog.LOG_ENABLED)
                Log.d(LOG_TAG, "Query registration id (FCM token) for sender id: " + this.senderId)
            var token: String? = null
            // Without a configured sender id there is nothing to build a dedicated app from, so
            // the default app's token is used.
            if(null != this.senderId)
            {
                //
                // Obtain existing Firebase app (if possible).
                val pushwizeFirebaseApp = this.getFirebaseAppForPush(this.senderId!!)
                if(pushwizeFirebaseApp != null)
                {
                    //
                    // Try to obtain the token from the FCM instance explicitly made for Pushwize.
                    // if the instance failed to generate a valid token it will obtain it within the default FCM app context.
                    val firebaseMessaging = pushwizeFirebaseApp.get(FirebaseMessaging::class.java)
                    // When the named app has no FirebaseMessaging component, or its token is null,
                    // the default app's token is used instead.
                    if(firebaseMessaging != null)
                    {
                        token = Tasks.await(firebaseMessaging.token)
                        if(token == null)
                        {
                            token = Tasks.await(FirebaseMessaging.getInstance().token)
                        }
                    }
                    else
                    {
                        token = Tasks.await(FirebaseMessaging.getInstance().token)
                    }
                }
                else
                {
                    token = Tasks.await(FirebaseMessaging.getInstance().token)
                }
            }
            else
            {
                token = Tasks.await(FirebaseMessaging.getInstance().token)
            }

            // Last fallback so a null token from any branch is replaced by the default app's token
            // before returning.
            return token ?: Tasks.await(FirebaseMessaging.getInstance().token)
        }
        catch(exception : ExecutionException)
        {
            throw PushwizeException("Failed to obtain Firebase Messaging Token.", exception)
        }
        catch(exception : InterruptedException)
        {
            throw PushwizeException("Failed to obtain Firebase Messaging Token.", exception)
        }
    }

    /**
     * Returns the Firebase app dedicated to Pushwize push messages, creating it when it does not exist yet.
     */
    private fun getFirebaseAppForPush(senderId : String) : FirebaseApp?
    {
        //
        // Get existing Pushwize Firebase app.
        // If it does not exist, create a new one explicit for Pushwize; based on the regular Firebase configuration of the app.
        var result : FirebaseApp? = null
        // FirebaseApp.getInstance throws IllegalStateException when no app with that name exists;
        // that exception is the signal to create it.
        try
        {
            //
            // Try to obtain existing Firebase application
            result = FirebaseApp.getInstance(FCM_APP_NAME)
        }
        catch(illegalStateException : IllegalStateException)
        {
            //
            // The instance does not exist yet; create it.
            result = this.createFirebaseAppForPush(senderId)
        }

        return result
    }

    private fun createFirebaseAppForPush(senderId : String) : FirebaseApp?
    {
        var result : FirebaseApp? = null

        // Initialising the default app first provides the project configuration that the named app
        // copies.
        var firebaseApp = FirebaseApp.initializeApp(context)
        var firebaseOptions : FirebaseOptions? = null
        var firebaseAppOptions = firebaseApp?.options
        // Without default options there is nothing to copy, so no named app is created.
        if(null == firebaseApp || null == firebaseAppOptions)
        {
            firebaseOptions = null
        }
        else
        {
            //
            // Create options based on the current Firebase configuration and the configured sender id.
            firebaseOptions = FirebaseOptions.Builder()
                .setApplicationId(firebaseAppOptions!!.applicationId)
                .setProjectId(firebaseAppOptions.projectId)
                .setApiKey(firebaseAppOptions.apiKey)
                .setDatabaseUrl(firebaseAppOptions.databaseUrl)
                .setGaTrackingId(firebaseAppOptions.gaTrackingId)
                .setStorageBucket(firebaseAppOptions.storageBucket)
                .setGcmSenderId(senderId)
                .build()
        }

        //
        // Create the named Pushwize instance with these options.
        if(null != firebaseOptions)
        {
            // Same project settings as the default app, but with the Pushwize sender id, so tokens
            // are issued for that sender.
            firebaseApp = FirebaseApp.initializeApp(context, firebaseOptions, FCM_APP_NAME)
            if(null != firebaseApp)
            {
                result = firebaseApp
            }
        }

        // Reached when the named app could not be built; the default app is returned so callers
        // still get a usable instance.
        if(result == null)
        {
            //
            // As a last resort use the default app of the current Firebase project.
            firebaseApp = FirebaseApp.initializeApp(context)
            result = firebaseApp
        }

        return result
    }

    @Throws(PushwizeConfigurationException::class)
    override fun validateConfiguration(pushwizeConfiguration: PushwizeConfiguration)
    {
        val senderId = pushwizeConfiguration.fcmSender
        val secret = pushwizeConfiguration.pushwizeSecret
        try
        {
            // Empty strings count as missing; both the sender id and the secret are required.
            if (null == senderId || senderId.isEmpty() || null == secret || secret.isEmpty())
            {
                throw PushwizeConfigurationException("Configuration must have GCM Sender ID and Pushwize Secret.")
            }
        }
        catch (exception: PushwizeConfigurationException)
        {
            // The exception is logged only when logging is on, then rethrown unchanged to the
            // caller.
            if(PushwizeLog.LOG_ENABLED)
                Log.e(LOG_TAG,"Invalid configuration found.", exception)
            throw exception
        }

        if(PushwizeLog.LOG_ENABLED)
            Log.d(LOG_TAG, "Google configuration is valid.")
    }

    /*!
    *   Fields
    */
    private var senderId: String?

    /*!
     *   Initializers
     */
    init
    {
        // Read once at construction; later preference changes are not seen by this instance.
        this.senderId = preferences.fcmSender
    }
}
