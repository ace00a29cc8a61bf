/*
 * Tests the remote configuration: its flags apply before the task they guard, a fresh copy is
 * reused, and an expired copy is revalidated. configRequests narrows the server's request log to
 * configuration fetches, each logged with its status. This lets the tests count fetches and tell a
 * full 200 download from a 304 revalidation.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The remote configuration, fetched before each guarded task, cached by ETag and Cache-Control. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library alone: the app's own start stays out
public class PushwizeConfigurationTest extends PushwizeTestSupport {
    private List<String> configRequests() {
        // Each entry reads like "GET /config/ 200": method, path, then response status.
        return server.requests().stream().filter(r -> r.startsWith("GET /config/")).collect(Collectors.toList());
    }

    @Test
    public void configurationFlagsTakeEffectBeforeTheGuardedTask() throws Exception {
        server.addApp(SECRET, "{\"inApp\":{\"enabled\":false},\"localNotifications\":{\"enabled\":true},"
                + "\"deliveryStatistics\":{\"enabled\":false},\"maximumPropertyCountPerDevice\":5}");
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        assertFalse(pushwize.isInAppEnabled());
        assertFalse(PushwizeTestSupport.preferences().isDeliveryStatisticsSendingEnabled());
        // The limit of 5 comes straight from maximumPropertyCountPerDevice in the served JSON.
        assertEquals(5, PushwizeTestSupport.preferences().getMaximumPropertyCountPerDevice());
        // The server's own record shows the in-app flag was already applied when the registration
        // was sent.
        assertFalse(server.registration(pushwize.getDeviceSecret()).inAppEnabled);
    }

    @Test
    public void aFreshConfigurationIsNotFetchedAgain() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.ping(l)));
        assertNull(await(l -> pushwize.ping(l)));
        // Two pings cause only one fetch, because the first copy is still within its max-age when
        // the second ping runs.
        assertEquals(List.of("GET /config/ 200"), configRequests());
    }

    @Test
    public void anExpiredConfigurationIsRevalidatedWithItsETag() throws Exception {
        // A max-age of 0 makes each stored copy stale at once, so every later guarded task asks
        // the server again.
        server.setMaxAgeSeconds(0);
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.ping(l)));
        assertNull(await(l -> pushwize.ping(l)));
        List<String> requests = configRequests();
        assertEquals("GET /config/ 200", requests.get(0));
        assertTrue(requests.size() > 1);
        assertTrue(requests.subList(1, requests.size()).stream().allMatch("GET /config/ 304"::equals));
        // A 304 keeps the cached body, so the in-app flag from the first download still holds.
        assertTrue(pushwize.isInAppEnabled());
    }
}
