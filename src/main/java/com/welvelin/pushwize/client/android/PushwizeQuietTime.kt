/*
 * Holds a daily quiet window and tells whether the current clock time falls inside it, with both
 * ends inclusive.
 */
package com.welvelin.pushwize.client.android

import java.util.Calendar

data class PushwizeQuietTime(val start:PushwizeClockTime, val end:PushwizeClockTime) {
    fun isQuietNow():Boolean {
        val now = PushwizeClockTime(Calendar.getInstance()).totalMinutes
        val start = start.totalMinutes
        val end = end.totalMinutes

        // If start is after end, the window wraps past midnight, so times after start or before
        // end match.
        return if (start <= end) {
            start <= now && now <= end
        } else {
            start <= now || now <= end
        }
    }
}
