package com.welvelin.pushwize.client.android

/**
 * The enum to represent the format of inbox item.
 *
 * @param value The string value representing the enum value.
 */
enum class PushwizeInboxItemFormat(private val value: String) {
    /**
     * The value representing fullscreen format for inbox item.
     */
    FULLSCREEN("fullscreen"),

    /**
     * The value representing banner format for inbox item.
     */
    BANNER("banner");

    companion object {
        /**
         * Parse the string value into enum type.
         * @param value The string value to be parsed into enum.
         * @return The correct enum value by string input.
         */
        @JvmStatic
        fun parse(value: String): PushwizeInboxItemFormat {
            // Matching is exact and case sensitive.
            values().forEach { item ->
                if (item.value == value) {
                    return item
                }
            }
            // Any unknown or empty value falls back to FULLSCREEN rather than failing.
            return FULLSCREEN
        }
    }
}
