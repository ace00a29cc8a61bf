package com.welvelin.pushwize.client.android

import android.app.Activity
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

/**
 * Foreground lifecycle callback class to get actual inbox message download after app resume.
 */
internal class PushwizeInboxLifecycleCallback : PushwizeLifecycleCallback() {

    /**
     * Starts background periodic inbox download task when app resumed from background.
     */
    override fun onActivityStarted(activity: Activity) {
        // The interval is 15 in INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL_TIME_UNIT; WorkManager
        // rejects periodic intervals shorter than 15 minutes by raising them to that minimum.
        val builder: PeriodicWorkRequest.Builder =
            PeriodicWorkRequest.Builder(
                PushwizeInboxMessageWorker::class.java,
                PushwizeConstants.INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL,
                PushwizeConstants.INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL_TIME_UNIT
            )
        builder
            .addTag("Pushwize-Inbox-Message-Work")
        val periodicWork = builder.build()
        val workManager = WorkManager.getInstance(activity)
        // Plain enqueue adds a new request on every activity start; the shared tag is what lets
        // onActivityStopped cancel them all.
        workManager.enqueue(periodicWork)
    }

    /**
     * Starts foreground inbox download task when app resumed from background.
     */
    override fun onActivityResumed(activity: Activity) {
        // Runs on every resume, in addition to the periodic work.
        PushwizeInboxMessageWork(activity).execute(true)
    }

    /**
     * Stops the inbox download task when app stopped.
     */
    override fun onActivityStopped(activity: Activity) {
        val workManager = WorkManager.getInstance(activity)
        // Called only when the whole app goes to the background, not between its activities.
        workManager.cancelAllWorkByTag("Pushwize-Inbox-Message-Work")
    }
}
