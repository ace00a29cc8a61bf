/*
 * Queues delivery statistics events in preferences and uploads them through a single Timer. Each
 * send appends a timestamped status to the stored pending list and schedules an immediate
 * delivery. The timer task hands a synchronization task to PushwizeExecutor, and on failure
 * delivery is rescheduled 5 to 14 seconds later. The shared deliveryTimer is cancelled on every
 * scheduleDelivery, so at most one scheduled delivery waits at a time. Nothing is stored when the
 * device secret is missing or sending is disabled.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

internal object PushwizeDeliveryStatisticsManager {

    /**
     * Null until the first schedule; it is replaced by a fresh Timer on every scheduleDelivery.
     */
    private var deliveryTimer: Timer? = null

    fun sendDeliveryStatistics(context: Context, preferences: PushwizeGlobalPreferences, requestId: Long, deliveryStatisticsEvent: PushwizeDeliveryStatisticsEvent) {
        sendDeliveryStatistics(context, preferences, requestId, null, deliveryStatisticsEvent)
    }

    /**
     * The UUID goes into the local notification id slot, leaving the remote request id null.
     */
    fun sendDeliveryStatistics(context: Context, preferences: PushwizeGlobalPreferences, requestId: UUID, deliveryStatisticsEvent: PushwizeDeliveryStatisticsEvent) {
        sendDeliveryStatistics(context, preferences, null, requestId, deliveryStatisticsEvent)
    }

    private fun sendDeliveryStatistics(context: Context, preferences: PushwizeGlobalPreferences, requestId: Long?, localNotificationId: UUID?, deliveryStatisticsEvent: PushwizeDeliveryStatisticsEvent) {
        if (canSendDeliveryStatistics(preferences)) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "Sending delivery statistics events.")
            }

            // The timestamp is in whole seconds; for example, 1,700,000,000,999 ms becomes
            // 1,700,000,000.
            savePendingDeliveryStatistics(preferences, requestId, localNotificationId, deliveryStatisticsEvent, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))

            // A zero delay sends promptly, and a timer still waiting from an earlier call is
            // cancelled and replaced.
            scheduleDelivery(context, preferences, false)
        } else if (PushwizeLog.LOG_ENABLED) {
            Log.d("Pushwize", "Delivery statistics not enabled for the app.")
        }
    }

    private fun canSendDeliveryStatistics(preferences: PushwizeGlobalPreferences): Boolean {
        if (preferences.deviceSecret.isNullOrEmpty()) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.i("Pushwize", "Device secret is not available, cannot send statistics.")
            }
            return false
        }

        if (!preferences.isDeliveryStatisticsSendingEnabled) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.i("Pushwize", "Delivery statistics sending is disabled.")
            }
            return false
        }

        return true
    }

    private fun savePendingDeliveryStatistics(preferences: PushwizeGlobalPreferences, requestId: Long?, localNotificationId: UUID?, deliveryStatisticsEvent: PushwizeDeliveryStatisticsEvent, timestamp: Long) {
        // The whole stored list is read, extended and written back, so the new status joins
        // earlier unsent ones.
        val deliveryStatuses = preferences.getPendingDeliveryStatuses()
        deliveryStatuses.add(PushwizeDeliveryStatisticsStatus(requestId, localNotificationId, deliveryStatisticsEvent, timestamp))
        preferences.setPendingDeliveryStatuses(deliveryStatuses)
    }

    internal fun sendPendingDeliveryStatistics(context: Context, preferences: PushwizeGlobalPreferences) {
        val deliverySynchronizationTask = PushwizeDeliveryStatisticsSynchronizationTask(context, preferences)
        val deliverySynchronizationListener = getDeliveryStatisticsSynchronizationListener(context, preferences)
        val executor = PushwizeExecutor.getInstance()

        executor.executeTask(deliverySynchronizationTask, deliverySynchronizationListener)
    }

    private fun getDeliveryStatisticsSynchronizationListener(context: Context, preferences: PushwizeGlobalPreferences): PushwizeListener<Void> {
        return object : PushwizeListener<Void> {

            override fun onSuccess(result: Void?) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.i("Pushwize", "Successfully synchronized push delivery statistics.")
                }
            }

            override fun onFailure(cause: Throwable) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.w("Pushwize", "Failed to synchronize push delivery statistics.", cause)
                }

                // Every failure schedules another delayed attempt, so retries continue until one
                // succeeds or a newer schedule replaces it.
                scheduleDelivery(context, preferences, true)
            }

        }
    }

    /**
     * Synchronized on the object together with releaseDeliveryTimer; the nested call re-enters the
     * same lock.
     */
    @Synchronized
    fun scheduleDelivery(context: Context, preferences: PushwizeGlobalPreferences, useDelay: Boolean) {
        if (deliveryTimer != null) {
            releaseDeliveryTimer()
        }

        // Delayed deliveries wait the base delay plus up to 9 random seconds
        val delay = if (useDelay) DELIVERY_TIME_DELAY_BASE + TimeUnit.SECONDS.toMillis(Random().nextInt(10).toLong()) else 0L
        if (PushwizeLog.LOG_ENABLED) {
            Log.d("Pushwize", "Delivery statistics delayed by $delay")
        }

        // For example, useDelay with nextInt(10) returning 3 gives 5000 + 3000 = 8000 ms before
        // the task runs.
        deliveryTimer = Timer()
        deliveryTimer?.schedule(createNewDeliveryTask(context, preferences), delay)
    }

    private fun createNewDeliveryTask(context: Context, preferences: PushwizeGlobalPreferences): TimerTask {
        return object : TimerTask() {
            override fun run() {
                // Runs on the timer's thread and only hands work to the executor, which performs
                // the upload.
                sendPendingDeliveryStatistics(context, preferences)
            }
        }
    }

    @Synchronized
    private fun releaseDeliveryTimer() {
        // Cancelling drops a task that has not yet fired; a task already running finishes.
        deliveryTimer?.cancel()
        deliveryTimer = null
    }

}
