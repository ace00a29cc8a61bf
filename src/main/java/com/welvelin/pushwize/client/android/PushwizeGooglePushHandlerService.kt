package com.welvelin.pushwize.client.android

/**
 * Service receiving push messages in applications using Google Play Services.
 *
 * Please add the PushwizeGooglePushHandlerService to the Android Manifest to start receiving push notifications
 * @see PushwizeGoogleNotificationProcessingService
 */
class PushwizeGooglePushHandlerService : PushwizeGoogleNotificationProcessingService()
