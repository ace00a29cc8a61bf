/*
 * Encryption settings: enabled is fixed and passed to the base item, while publicKey can be set
 * later.
 */
package com.welvelin.pushwize.client.android

internal data class PushwizeEncryptionConfigurationItem(
    val enabled: Boolean = false,
    var publicKey: String? = null,
) : PushwizeConfigurationItem(enabled)
