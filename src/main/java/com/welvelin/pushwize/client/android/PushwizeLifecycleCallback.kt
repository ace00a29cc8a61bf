/*
 * Being abstract with no abstract members, it lets an anonymous subclass override only the events
 * it uses, as the local notifications manager does with onActivityStarted. An instance registered
 * with the Application receives these calls for every one of its activities.
 */
package com.welvelin.pushwize.client.android

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Base for the SDK's lifecycle callbacks: every method does nothing, subclasses override the
 * events they need.
 */
abstract class PushwizeLifecycleCallback : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
