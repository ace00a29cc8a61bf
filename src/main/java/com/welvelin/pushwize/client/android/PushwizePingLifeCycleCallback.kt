/*
 * Pings the server each time an Activity starts; configuration errors are logged, so the Activity
 * start continues.
 */
package com.welvelin.pushwize.client.android

import android.app.Activity

/** @suppress */
internal class PushwizePingLifeCycleCallback :
    PushwizeLifecycleCallback() {
    override fun onActivityStarted(activity: Activity) {
        try {
            Pushwize.getInstance(activity).ping()
        } catch (e: PushwizeConfigurationException) {
            PushwizeLog.e("Failed to call scheduled ping task", e)
        }
    }
}
