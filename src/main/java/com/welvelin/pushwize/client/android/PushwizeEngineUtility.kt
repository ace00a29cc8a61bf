/*
 * Reports whether encryption is enabled, and returns false instead of throwing when the encryption
 * helper class is missing at runtime.
 */
package com.welvelin.pushwize.client.android

import android.content.Context

object PushwizeEngineUtility {

    @JvmStatic
    fun isEncryptionEnabled(context: Context): Boolean {
        var encryptionEnabled = false
        try {
            encryptionEnabled = PushwizeEncryptionHelper.isEncryptionEnabled(context)
        } catch (e: NoClassDefFoundError) {
            // Library missing, keep it as false
        }

        return encryptionEnabled
    }
}
