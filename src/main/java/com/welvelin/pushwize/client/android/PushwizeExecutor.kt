/*
 * Both entry points queue onto the shared instance's executor, so a conditional task also waits
 * for everything queued before it. runTask is their common end: it calls the task and reports the
 * outcome once, as onFailure or as onSuccess, never both.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the SDK's background tasks one after another on a single worker thread, never on the main
 * thread. The result or the failure of a task goes to its listener on that worker thread.
 */
internal class PushwizeExecutor private constructor() {

    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    fun <T> executeTask(task: PushwizeBackgroundTask<T>, listener: PushwizeListener<in T & Any>? = null) {
        executorService.execute { runTask({ task.call() }, listener) }
    }

    /**
     * Brings the remote configuration up to date first, then runs [task] only if [condition] still
     * holds with the updated configuration.
     */
    fun <T> executeTaskConditionallyAfterConfigUpdate(
        context: Context,
        preferences: PushwizeGlobalPreferences,
        task: () -> T?,
        condition: () -> Boolean,
        listener: PushwizeListener<in T & Any>? = null
    ) {
        executorService.execute {
            try {
                // A failed configuration update is only logged; the condition is then judged with
                // whatever configuration is in place.
                PushwizeConfigurationTask(context, preferences).call()
            } catch (e: Exception) {
                PushwizeLog.e("Failed to update configuration", e)
            }
            if (condition()) {
                runTask(task, listener)
            }
        }
    }

    private fun <T> runTask(task: () -> T?, listener: PushwizeListener<in T & Any>?) {
        val result = try {
            task()
        } catch (e: Exception) {
            PushwizeLog.e("Background task failed", e)
            listener?.onFailure(e)
            // Returning here keeps onSuccess from running after a failure; the exception goes no
            // further than the listener.
            return
        }
        listener?.onSuccess(result)
    }

    companion object {
        /**
         * Created when the class loads, so the process has one worker thread for all callers.
         */
        private var sInstance = PushwizeExecutor()

        @JvmStatic
        fun getInstance(): PushwizeExecutor = sInstance
    }
}
