package com.welvelin.pushwize.client.android

/**
 * The enum to represent the priority of inbox item.
 *
 * @param value The string value representing the enum value.
 */
enum class PushwizeInboxItemPriority(private val value: String) {
    /**
     * The value representing low priority of the inbox item.
     */
    LOW("low"),

    /**
     * The value representing default priority of the inbox item.
     */
    DEFAULT("default"),

    /**
     * The value representing high priority of the inbox item.
     */
    HIGH("high");

    companion object {
        /**
         * Parse the string value into enum type.
         * @param value The string value to be parsed into enum.
         * @return The correct enum value by string input.
         */
        @JvmStatic
        fun parse(value: String): PushwizeInboxItemPriority {
            // Matching is exact and case sensitive.
            values().forEach { item ->
                if (item.value == value) {
                    return item
                }
            }
            // Any unknown or empty value falls back to DEFAULT rather than failing.
            return DEFAULT
        }
    }
}
