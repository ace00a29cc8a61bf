/*
 * Each activity start reschedules the delivery of pending statistics with the randomized delay,
 * retrying anything left unsent.
 */
package com.welvelin.pushwize.client.android

import android.app.Activity

class PushwizeDeliveryStatisticsLifeCycleCallback : PushwizeLifecycleCallback() {

    override fun onActivityStarted(activity: Activity) {
        val context = activity.applicationContext
        val preferences = PushwizePreferences.getInstance(context)
        PushwizeDeliveryStatisticsManager.scheduleDelivery(context, preferences, true)
    }

}
