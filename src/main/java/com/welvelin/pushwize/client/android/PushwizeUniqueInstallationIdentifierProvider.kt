/*
 * Supplies an installation identifier, possibly null, or throws on configuration failure.
 */
package com.welvelin.pushwize.client.android

import android.content.Context

interface PushwizeUniqueInstallationIdentifierProvider {
    @Throws(PushwizeConfigurationException::class)
    fun getIdentifier(context: Context): String?
}
