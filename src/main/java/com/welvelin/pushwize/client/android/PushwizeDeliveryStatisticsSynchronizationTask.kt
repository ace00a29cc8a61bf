/*
 * Sends stored, unexpired delivery statuses to the server and then trims the stored list based on
 * the outcome. call() reads the pending list from preferences and drops entries older than the
 * expiry limit. It sends statuses that have a request id and statuses that have a local
 * notification id as two separate API calls, and getStatisticsApiCall picks the endpoint for each.
 * A communication failure first stamps the affected statuses with the response code and message
 * and then rethrows. call() then deletes only the expired statuses and those of groups that were
 * sent, and rethrows an error so the task ends as failed.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit

internal class PushwizeDeliveryStatisticsSynchronizationTask(
    context: Context,
    preferences: PushwizeGlobalPreferences,
): PushwizeBackgroundTask<Void?>(context, preferences) {
    override val name: String
        get() = "Delivery statistics synchronization"

    override fun call(): Void? {
        val pendingDeliveryStatuses = preferences.getPendingDeliveryStatuses()
        val nonExpiredStatuses = getNonExpiredStatuses(pendingDeliveryStatuses)
        if (nonExpiredStatuses.isNotEmpty()) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d(
                    "Pushwize",
                    "Number of pending statistics: ${nonExpiredStatuses.count()}"
                )
            }

            var error1: Throwable? = null

            val requestStatuses = nonExpiredStatuses.filter { it.requestId != null }
            if (requestStatuses.isNotEmpty()) {
                // Each error is caught here instead of propagating, so the second group is still
                // attempted when the first one fails.
                error1 = try {
                    synchronizeNotificationStatistics(requestStatuses)
                    null
                } catch (ex: Throwable) {
                    ex
                }
            }

            var error2: Throwable? = null

            val localNotificationStatuses = nonExpiredStatuses.filter { it.localNotificationId != null }
            if (localNotificationStatuses.isNotEmpty()) {
                error2 = try {
                    synchronizeNotificationStatistics(localNotificationStatuses)
                    null
                } catch (ex: Throwable) {
                    ex
                }
            }

            // A status with neither id joins no group: it is deleted when both groups succeed, but
            // stays pending when either fails.
            if (error1 == null && error2 == null) {
                // Success removes the whole list read at the start, expired entries included.
                preferences.removePendingDeliveryStatuses(pendingDeliveryStatuses)
            } else {
                // Remove the expired statuses and those of a group that was sent; the others stay
                // pending.
                val unsentStatuses = nonExpiredStatuses -
                        (if (error1 == null) requestStatuses else emptyList()) -
                        (if (error2 == null) localNotificationStatuses else emptyList())
                // unsentStatuses is a subset of the pending list, so equal counts mean there is
                // nothing to remove. Example: five pending, one expired, three with a request id
                // and one local; if only the request group fails, unsent holds those three, the
                // removal list keeps the expired and the local entry, and the request error is
                // thrown.
                if (unsentStatuses.count() != pendingDeliveryStatuses.count()) {
                    // This mutates the list returned by preferences, leaving only the entries to
                    // remove.
                    pendingDeliveryStatuses.removeAll(unsentStatuses)
                    preferences.removePendingDeliveryStatuses(pendingDeliveryStatuses)
                }
                // The request-id error takes precedence; when both groups fail, the second error
                // is never thrown.
                error1?.let {
                    throw it
                }
                error2?.let {
                    throw it
                }
            }
        } else {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "There is no pending delivery statistics. No need to synchronize them.")
            }
            // Every pending status has expired here, so all are deleted without sending.
            if (pendingDeliveryStatuses.isNotEmpty()) {
                preferences.removePendingDeliveryStatuses(pendingDeliveryStatuses)
            }
        }

        return null
    }

    private fun getStatisticsApiCall(notificationStatistics: List<PushwizeDeliveryStatisticsStatus>): PushwizeApiCall<out Void?> {
        val statistics = notificationStatistics.firstOrNull()
        // The first status decides the endpoint for the whole list, which holds because call()
        // passes lists filtered on one id kind; an empty list falls to the local-notification
        // call.
        return if (statistics?.requestId != null) {
            PushwizeDeliveryStatisticsSynchronizationApiCall(context, preferences, notificationStatistics)
        } else {
            PushwizeLocalNotificationDeliveryStatisticsSynchronizationApiCall(context, preferences, notificationStatistics)
        }
    }

    private fun synchronizeNotificationStatistics(notificationStatistics: List<PushwizeDeliveryStatisticsStatus>) {
        val statisticsApiCall = getStatisticsApiCall(notificationStatistics)
        try {
            statisticsApiCall.call()
        } catch (ex: PushwizeCommunicationException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "Failed to synchronize pending delivery statuses.", ex)
            }
            updateNonExpiredStatusesWithError(preferences, notificationStatistics, ex)
            throw ex
        }
    }

    /**
     * Only statuses with no extra detail yet are stamped, so the first failure recorded for a
     * status survives later retries, and the list is written back only when something was added.
     */
    private fun updateNonExpiredStatusesWithError(
        preferences: PushwizeGlobalPreferences,
        nonExpiredStatuses: List<PushwizeDeliveryStatisticsStatus>,
        exception: PushwizeCommunicationException,
    ) {
        var changedStatuses = false
        nonExpiredStatuses.filter {
            !it.hasExtraDetails()
        }.forEach {
            exception.responseCode?.let { statusCode ->
                changedStatuses = it.addExtraDetailIfNotExist(KEY_EXTRA_DETAIL_STATUS, statusCode.toString()) || changedStatuses
            }
            exception.message?.let { error ->
                if (error.isNotEmpty() && !it.hasExtraDetail(KEY_EXTRA_DETAIL_ERROR)) {
                    changedStatuses = it.addExtraDetailIfNotExist(KEY_EXTRA_DETAIL_ERROR, error) || changedStatuses
                }
            }
        }

        if (changedStatuses) {
            preferences.updatePendingDeliveryStatuses(nonExpiredStatuses)
        }
    }

    private fun getNonExpiredStatuses(statuses: List<PushwizeDeliveryStatisticsStatus>): List<PushwizeDeliveryStatisticsStatus> {
        return statuses.filter { isValid(it) }
    }

    private fun isValid(status: PushwizeDeliveryStatisticsStatus): Boolean {
        // Timestamps are seconds since the epoch, since the current time is converted to seconds
        // before subtracting; a timestamp in the future gives a negative age and counts as valid.
        val age = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - status.timestamp
        // An age exactly at the limit is still valid.
        return age <= PushwizeConstants.PENDING_DELIVERY_STATISTICS_EXPIRATION_TIME
    }

    companion object {
        /**
         * Keys under which a failure's HTTP status code and message are stored in a status's extra
         * details.
         */
        private const val KEY_EXTRA_DETAIL_STATUS = "status"
        private const val KEY_EXTRA_DETAIL_ERROR = "error"
    }
}
