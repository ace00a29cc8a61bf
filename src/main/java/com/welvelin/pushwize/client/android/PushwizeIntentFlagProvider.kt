package com.welvelin.pushwize.client.android

import android.app.PendingIntent
import android.os.Build

/**
 * Returns the correct pending intent flags depending on the sdk level on which the app runs
 */
internal object PushwizeIntentFlagProvider {
    /**
     * Returns pending intent flags to make a pending intent mutable.
     *
     * @param flags The original set of flags for the pending intent
     * @return A combination of the input flags and mutable flags
     */
    fun asMutable(flags: Int): Int {
        // FLAG_MUTABLE only exists from API 31 (S); older levels keep the flags as given.
        return when {
            // Pending intents are mutable by default on Build.VERSION_CODES.R and lower.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
            else -> flags
        }
    }

    /**
     * Returns pending intent flags to make a pending intent immutable.
     *
     * @param flags The original set of flags for the pending intent
     * @return A combination of the input flags and immutable flags
     */
    fun asImmutable(flags: Int): Int {
        // From API 31 (S) a pending intent must declare its mutability; older levels keep the
        // flags as given.
        return when {
            // Pending intents are mutable by default on Build.VERSION_CODES.R and lower.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_IMMUTABLE
            else -> flags
        }
    }
}
