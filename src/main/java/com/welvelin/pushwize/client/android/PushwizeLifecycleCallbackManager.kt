package com.welvelin.pushwize.client.android

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference

/**
 * Aggregates lifecycle events and distributes them to the [PushwizeLifecycleCallback] objects
 * registered through [addPushwizeLifecycleCallback].
 */
internal class PushwizeLifecycleCallbackManager private constructor() : PushwizeLifecycleCallback(), LifecycleObserver {

    /**
     * Lets one notifier loop apply any callback method to every registered callback.
     */
    internal fun interface LifecycleFunction {
        fun doOnCall(activity: Activity, callback: PushwizeLifecycleCallback)
    }

    /**
     * Weakly held so the manager, a process-wide singleton, never keeps a finished activity alive.
     */
    private var contextWeakReference: WeakReference<Activity>? = null

    /**
     * The passed [PushwizeLifecycleCallback] objects.
     */
    private val callbacks: MutableList<PushwizeLifecycleCallback> = ArrayList()

    /**
     * Synchronized with notifyCallbacks, so the list is not modified while it is being iterated.
     */
    @Synchronized
    fun addPushwizeLifecycleCallback(callback: PushwizeLifecycleCallback): Boolean {
        return callbacks.add(callback)
    }

    /**
     * Called when the app goes to the background
     * (on [androidx.lifecycle.Lifecycle.Event.ON_STOP])
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackground() {
        PushwizeLog.v("PushwizeLifecycleCallbackManager: App in background")
        // Last seen is updated only when an activity reference is currently held.
        updateLastSeenDate()
        // The activity is taken from the held reference; if it is gone, callbacks are skipped for
        // this event.
        notifyCallbacks { activity, callback -> callback.onActivityStopped(activity) }
    }

    /**
     * Called when the app comes to the foreground
     * (on [androidx.lifecycle.Lifecycle.Event.ON_START])
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForeground() {
        PushwizeLog.v("PushwizeLifecycleCallbackManager: App in foreground")
        updateLastSeenDate()
        notifyCallbacks { activity, callback -> callback.onActivityStarted(activity) }
    }

    private fun updateLastSeenDate() {
        contextWeakReference?.get()?.let { activity ->
            PushwizePreferences.getInstance(activity).setLastSeen()
        }
    }

    /**
     * Called on [androidx.lifecycle.Lifecycle.Event.ON_RESUME]; forwards the event to the registered callbacks.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResumed() {
        PushwizeLog.v("PushwizeLifecycleCallbackManager: Activity resumed")
        notifyCallbacks { activity, callback -> callback.onActivityResumed(activity) }
    }

    /**
     * Called when an [Activity] is started
     */
    override fun onActivityStarted(activity: Activity) {
        PushwizeLog.v("PushwizeLifecycleCallbackManager: Activity started")
        updateActivityReference(activity)
    }

    /**
     * Called on [Activity] creation
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        PushwizeLog.v("PushwizeLifecycleCallbackManager: Activity created")
        updateActivityReference(activity)
    }

    /**
     * Called on [Activity] destruction
     */
    override fun onActivityDestroyed(activity: Activity) {
        PushwizeLog.v("PushwizeLifecycleCallbackManager: Activity destroyed")
        // Only the destruction of the currently held activity clears the reference.
        if (contextWeakReference?.get() === activity) {
            updateActivityReference(null)
        }
    }

    /**
     * Updates the [Activity] reference for the different consumers of it.
     *
     * @param activity the new [Activity] instance
     */
    @Synchronized
    private fun updateActivityReference(activity: Activity?) {
        // Clearing first drops the old referent, so holders of the previous WeakReference see null
        // too.
        contextWeakReference?.clear()
        contextWeakReference = activity?.let(::WeakReference)
    }

    @Synchronized
    private fun notifyCallbacks(lifeCycleFunction: LifecycleFunction) {
        PushwizeLog.v("PushwizeLifecycleCallbackManager: Notify callbacks")
        // Without a live activity no callback is notified; the event is dropped, not queued.
        val activity = contextWeakReference?.get() ?: return
        if (callbacks.isNotEmpty()) {
            for (callback in callbacks) {
                lifeCycleFunction.doOnCall(activity, callback)
            }
        }
    }

    companion object {
        /**
         * Singleton instance.
         */
        private var sInstance: PushwizeLifecycleCallbackManager? = null

        /**
         * Returns the single instance of this class to be used in the app.
         *
         * @return the [PushwizeLifecycleCallbackManager] instance
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): PushwizeLifecycleCallbackManager {
            // The method is already synchronized, so the inner synchronized block adds no
            // protection beyond it.
            return sInstance ?: synchronized(this) {
                sInstance ?: PushwizeLifecycleCallbackManager().also { sInstance = it }
            }
        }
    }
}
