/*
 * Holds the remote configuration: an optional settings item for each feature, all null by default,
 * plus a required per-device property limit.
 */
package com.welvelin.pushwize.client.android

internal data class PushwizeRemoteConfiguration(
    val location: PushwizeConfigurationItem? = null,
    val deliveryStatistics: PushwizeConfigurationItem? = null,
    val inApp: PushwizeConfigurationItem? = null,
    val encryption: PushwizeEncryptionConfigurationItem? = null,
    val maximumPropertyCountPerDevice: Long,
    val localNotifications: PushwizeConfigurationItem? = null
)
