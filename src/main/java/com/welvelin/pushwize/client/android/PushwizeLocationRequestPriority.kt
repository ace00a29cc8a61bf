/*
 * Marks Int parameters and properties that take a location request priority, limiting them to the
 * four constants declared in the companion.
 */
package com.welvelin.pushwize.client.android

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

/**
 * This interface defines allowed values for the location request priority.
 */
@IntDef(
    PushwizeLocationRequestPriority.Companion.PRIORITY_LOW_POWER,
    PushwizeLocationRequestPriority.Companion.PRIORITY_BALANCED_POWER_ACCURACY,
    PushwizeLocationRequestPriority.Companion.PRIORITY_HIGH_ACCURACY,
    PushwizeLocationRequestPriority.Companion.PRIORITY_NO_POWER
)
/**
 * With SOURCE retention the check exists only for lint and the IDE. At runtime any Int can still
 * be passed.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class PushwizeLocationRequestPriority {
    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_LOW_POWER = 104
        const val PRIORITY_NO_POWER = 105
    }
}
