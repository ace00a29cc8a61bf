/*
 * Six outcomes; each ordinal follows declaration order, so inserting or reordering constants
 * shifts every later number.
 */
package com.welvelin.pushwize.client.android

/**
 * What happened to a delivered message. Sent to the server by name; passed between components by
 * ordinal.
 */
enum class PushwizeDeliveryStatisticsEvent {
    RECEIVED,
    OPENED,
    DISMISSED,
    ACTION_1,
    ACTION_2,
    ACTION_OTHER
}
