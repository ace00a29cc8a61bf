package com.welvelin.pushwize.client.android

import java.util.Calendar
import java.util.Locale

/**
 * Time in the 24-hour time format.
 */
data class PushwizeClockTime(
    /**
     * Hours in 24-hour clock format, between 0 and 23.
     */
    val hours: Int,
    /**
     * Minutes after the hour, between 0 and 59.
     */
    val minutes: Int
) {
    /**
     * Rejects out-of-range fields, so every instance holds 0..23 hours and 0..59 minutes; 24:00 is
     * not allowed.
     */
    init {
        require(!(hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60)) { "The hours must be between 0 and 23, and the minutes must be between 0 and 59" }
    }

    /**
     * Constructor that creates a new [PushwizeClockTime] from the specified minutes after midnight.
     * @param totalMinutesAfterMidnight the total number of minutes after midnight, must be between 0 and 23 * 60 + 59
     */
    constructor(totalMinutesAfterMidnight: Int) : this(totalMinutesAfterMidnight / 60, totalMinutesAfterMidnight % 60)

    /**
     * Constructor that creates a new [PushwizeClockTime] from the specified calendar.
     *
     * Only the hour of the day and the minute fields of the calendar are used.
     * @param calendar the calendar to create the clock time from
     */
    constructor(calendar: Calendar) : this(
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE)
    )

    /**
     * The total number of minutes after midnight.
     */
    val totalMinutes: Int
        get() = hours * 60 + minutes

    /**
     * Returns a string representation of the time in 24-hour format.
     *
     * @return the string in the format HH:MM
     */
    override fun toString(): String {
        // Locale.ROOT keeps ASCII digits whatever the device locale, so 9:05 always prints
        // "09:05".
        return String.format(Locale.ROOT, "%02d:%02d", hours, minutes)
    }

    /**
     * Only hours and minutes are compared, matching what hashCode uses.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val time = other as PushwizeClockTime
        return hours == time.hours && minutes == time.minutes
    }

    /**
     * The total minutes is unique per valid time (0..1439), so equal times get equal hashes and
     * distinct times never collide.
     */
    override fun hashCode(): Int {
        return totalMinutes
    }
}
