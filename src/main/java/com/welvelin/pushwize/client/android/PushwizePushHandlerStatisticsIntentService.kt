package com.welvelin.pushwize.client.android

/**
 * The internal Pushwize service for sending push handler statistics.
 */
class PushwizePushHandlerStatisticsIntentService : PushwizeDeliveryStatisticsIntentService()
