/*
 * Tests the rule for queued delivery statuses. Two statuses are stored, one from now and one 31
 * days old, and a sync then runs against an unknown device secret and fails. That failed run must
 * drop the expired status and keep the fresh one with the failure's details. A second run with the
 * real secret must then send the kept status and empty the queue.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** Queued statuses: a failed send keeps them with the failure's details; after 30 days they are dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushwizeDeliveryStatisticsRuleTest extends PushwizeTestSupport {
    @Test
    public void aFailedSendKeepsFreshStatusesWithDetailsAndDropsExpiredOnes() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        String deviceSecret = pushwize.getDeviceSecret();
        Context context = RuntimeEnvironment.getApplication();
        PushwizePreferences preferences = PushwizeTestSupport.preferences();
        // Timestamps are in seconds. Going 31 days back puts status 43 one day past the 30-day
        // limit.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        preferences.setPendingDeliveryStatuses(Arrays.asList(
                new PushwizeDeliveryStatisticsStatus(42L, null, PushwizeDeliveryStatisticsEvent.OPENED, now),
                new PushwizeDeliveryStatisticsStatus(43L, null, PushwizeDeliveryStatisticsEvent.OPENED, now - TimeUnit.DAYS.toSeconds(31))));

        // The server does not know this secret, so the sync fails with a communication error.
        preferences.setDeviceSecret("unknown-device");
        try {
            new PushwizeDeliveryStatisticsSynchronizationTask(context, preferences).call();
            fail();
        } catch (Exception expected) { // the communication failure
        }
        List<PushwizeDeliveryStatisticsStatus> pending = preferences.getPendingDeliveryStatuses();
        assertEquals(1, pending.size());
        // The server's 404 is kept in the status's JSON under details.status.
        assertEquals("404", pending.get(0).toJson().getJSONObject("details").getString("status"));

        preferences.setDeviceSecret(deviceSecret);
        new PushwizeDeliveryStatisticsSynchronizationTask(context, preferences).call();
        assertTrue(preferences.getPendingDeliveryStatuses().isEmpty());
        // Only 42 reaches the server, because 43 was dropped during the failed run.
        assertEquals(List.of("42 OPENED"), server.registration(deviceSecret).deliveries);
    }
}
