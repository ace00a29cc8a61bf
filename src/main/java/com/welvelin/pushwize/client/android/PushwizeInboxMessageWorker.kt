/*
 * WorkManager calls doWork on a background thread; it hands off to PushwizeInboxMessageWork with
 * true and reports success whenever that call returns, so no run is retried.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Periodic work that downloads the inbox when the last update is old enough.
 */
class PushwizeInboxMessageWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        PushwizeInboxMessageWork(applicationContext).execute(true)
        return Result.success()
    }
}
