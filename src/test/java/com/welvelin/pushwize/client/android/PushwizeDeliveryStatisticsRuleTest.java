/*
 * Tests the queue of pending delivery statuses by writing it straight into the preferences,
 * running PushwizeDeliveryStatisticsSynchronizationTask synchronously with call(), and reading the
 * queue back. The first test makes the shared test server reject the device by swapping its
 * secret, then restores the secret and retries. The second test points the custom ping server at a
 * local HttpServer that accepts or fails each request by its path. Both tests start the library
 * with startPushwize and read the preferences from PushwizeTestSupport.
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

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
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
        // The registration must succeed first so that the server knows a device secret; await
        // yields null when the listener reports success.
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        String deviceSecret = pushwize.getDeviceSecret();
        Context context = RuntimeEnvironment.getApplication();
        PushwizePreferences preferences = PushwizeTestSupport.preferences();
        // Statuses are timestamped in seconds. Status 43 is 31 days old, one day past the 30-day
        // limit, so it should expire, while status 42 stays fresh.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        preferences.setPendingDeliveryStatuses(Arrays.asList(
                new PushwizeDeliveryStatisticsStatus(42L, null, PushwizeDeliveryStatisticsEvent.OPENED, now),
                new PushwizeDeliveryStatisticsStatus(43L, null, PushwizeDeliveryStatisticsEvent.OPENED, now - TimeUnit.DAYS.toSeconds(31))));

        // The server does not know this secret, so the send fails, and the details checked below
        // record the status as 404.
        preferences.setDeviceSecret("unknown-device");
        try {
            // call() runs the task on this thread, so the queue can be checked as soon as it
            // throws.
            new PushwizeDeliveryStatisticsSynchronizationTask(context, preferences).call();
            fail();
        } catch (Exception expected) { // the communication failure
        }
        // Only status 42 survives: the failure drops the expired status 43 and attaches the
        // failure's details to the fresh one.
        List<PushwizeDeliveryStatisticsStatus> pending = preferences.getPendingDeliveryStatuses();
        assertEquals(1, pending.size());
        assertEquals("404", pending.get(0).toJson().getJSONObject("details").getString("status"));

        // With the real secret restored, the retry succeeds and empties the queue, and the server
        // records the remaining status by its id and event.
        preferences.setDeviceSecret(deviceSecret);
        new PushwizeDeliveryStatisticsSynchronizationTask(context, preferences).call();
        assertTrue(preferences.getPendingDeliveryStatuses().isEmpty());
        assertEquals(List.of("42 OPENED"), server.registration(deviceSecret).deliveries);
    }

    @Test
    public void aGroupThatWasSentLeavesTheQueueWhenTheOtherGroupFails() throws Exception {
        startPushwize(SECRET, "sender-1");
        PushwizePreferences preferences = PushwizeTestSupport.preferences();
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // A status with a null numeric id and a UUID goes in a different group from the push
        // request's status 42, which has a null UUID.
        PushwizeDeliveryStatisticsStatus local = new PushwizeDeliveryStatisticsStatus(null, UUID.randomUUID(), PushwizeDeliveryStatisticsEvent.OPENED, now);
        preferences.setPendingDeliveryStatuses(Arrays.asList(
                new PushwizeDeliveryStatisticsStatus(42L, null, PushwizeDeliveryStatisticsEvent.OPENED, now), local));

        // a statistics server that takes the push requests' statuses and fails the local notifications'
        HttpServer statistics = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler reads the whole request body before it answers. It gives 200 to paths under
        // /api/delivery/ and 500 to every other path, and the length -1 sends an empty body.
        statistics.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/api/delivery/") ? 200 : 500, -1);
            exchange.close();
        });
        statistics.start();
        // Port 0 lets the system pick a free port, which is read back here to build the base URL.
        preferences.setCustomPingServer("http://127.0.0.1:" + statistics.getAddress().getPort() + "/api/");
        // Any device secret works here because the local server never checks it.
        preferences.setDeviceSecret("device-1");
        try {
            new PushwizeDeliveryStatisticsSynchronizationTask(RuntimeEnvironment.getApplication(), preferences).call();
            fail();
        } catch (Exception expected) { // the local notifications' failure
        } finally {
            // stop(0) runs in finally, so the server shuts down even if fail() throws.
            statistics.stop(0);
        }
        // The task threw, yet the push status that was accepted has left the queue, and only the
        // failed local status remains.
        assertEquals(List.of(local), preferences.getPendingDeliveryStatuses());
    }
}
