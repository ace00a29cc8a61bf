/*
 * Mutable on/off flag for one remote feature, disabled unless given true.
 */
package com.welvelin.pushwize.client.android

internal open class PushwizeConfigurationItem  @JvmOverloads constructor(var isEnabled: Boolean = false)
