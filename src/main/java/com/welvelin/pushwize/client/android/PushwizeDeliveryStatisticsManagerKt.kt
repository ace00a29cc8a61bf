/*
 * Base wait of 5000 ms for delayed statistics deliveries, before the random extra seconds.
 */
@file:JvmName("PushwizeDeliveryStatisticsManagerKt")

package com.welvelin.pushwize.client.android

import java.util.concurrent.TimeUnit

internal val DELIVERY_TIME_DELAY_BASE = TimeUnit.SECONDS.toMillis(5)
