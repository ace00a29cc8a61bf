package com.welvelin.pushwize.client.android

/**
 * Broadcast receiver for location updates in applications using Google Play Services,
 * handling updates delivered via the FusedLocation API of Google Play Services.
 *
 * Please add the PushwizeGoogleLocationHandlerBroadcastReceiver to the Android Manifest to start handling location updates
 * @see PushwizeGoogleLocationProcessingBroadcastReceiver
 */
class PushwizeGoogleLocationHandlerBroadcastReceiver : PushwizeGoogleLocationProcessingBroadcastReceiver()
