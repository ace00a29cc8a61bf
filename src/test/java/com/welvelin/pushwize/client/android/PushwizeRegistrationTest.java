/*
 * Drives the public Pushwize calls the way an app would: startPushwize, editor chains from
 * editRegistration() committed through await, getServerTags, and ping. Each test then checks the
 * results twice, once through the library's own getters and once on the server's registration,
 * found by device secret, or in its log of requests. await turns a listener callback into a return
 * value: null for success and a non-null failure otherwise. Most tests need a first successful
 * commit or ping before the server holds a registration to inspect.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.PushServer;

/** The jobs of the push library as the app calls them, against the stand-in push server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library alone: the app's own start stays out
public class PushwizeRegistrationTest extends PushwizeTestSupport {
    @Test
    public void startKeepsTheInstanceForTheSameConfigurationAndRefusesAnIncompleteOne() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        // Starting again with the same secret and sender returns the very same instance.
        assertSame(pushwize, startPushwize(SECRET, "sender-1"));
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        assertNotNull(pushwize.getDeviceSecret());

        // A different secret yields a separate instance, which has no device secret of its own
        // yet.
        Pushwize other = startPushwize("another-secret", "sender-1");
        assertTrue(other != pushwize);
        assertNull(other.getDeviceSecret());
        // Each pair leaves exactly one of the two values empty, and either case must throw
        // PushwizeConfigurationException.
        for (String[] incomplete : new String[][] {{"", "sender-1"}, {SECRET, ""}}) {
            try {
                startPushwize(incomplete[0], incomplete[1]);
                fail();
            } catch (PushwizeConfigurationException expected) {
            }
        }
    }

    @Test
    public void firstSyncRegistersWithBasicAuthAndLaterSyncsUseTheDeviceSecret() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().addTag("rendkivuli").enablePush().commit(l)));
        String deviceSecret = pushwize.getDeviceSecret();
        // The first sync has no device secret yet, so it goes to /api/sync/android. Log entries
        // take the form method, path and status code.
        assertTrue(server.requests().contains("PUT /api/sync/android 200"));
        PushServer.Registration registration = server.registration(deviceSecret);
        assertEquals(pushwize.getRegistrationId(), registration.token);
        assertEquals(Collections.singleton("rendkivuli"), registration.tags);
        assertTrue(registration.pushEnabled);

        assertNull(await(l -> pushwize.editRegistration().disablePush().commit(l)));
        // The second sync puts the device secret in its path. The registration object fetched
        // earlier is updated in place, which lets pushEnabled and the sync count of 2 be read from
        // it directly.
        assertTrue(server.requests().contains("PUT /api/sync/" + deviceSecret + " 200"));
        assertFalse(registration.pushEnabled);
        assertEquals(2, registration.syncs);

        // Once the server is down, the commit's listener receives a non-null failure.
        server.stop(); // a sync that fails reaches the listener as a failure
        assertNotNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
    }

    @Test
    public void tagsAreEditedIgnoringCaseSyncedAndReadBack() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        // The HashSet keeps all three strings because it is case-sensitive, but the library folds
        // "news" and "NEWS" into one tag, leaving 2.
        assertNull(await(l -> pushwize.editRegistration().setTags(new HashSet<>(Arrays.asList("news", "sport", "NEWS")))
                .putProperty("plan", "free").commit(l)));
        assertEquals(2, pushwize.getTags().size());
        // Removing "SPORT" drops the stored "sport", so removal ignores case too.
        assertNull(await(l -> pushwize.editRegistration().removeTag("SPORT").addTag("culture").commit(l)));
        Set<String> expected = new HashSet<>(Arrays.asList("news", "culture"));
        assertEquals(expected, pushwize.getTags());
        PushServer.Registration registration = server.registration(pushwize.getDeviceSecret());
        assertEquals(expected, registration.tags);
        assertEquals("free", registration.properties.get("plan"));

        // The latch and AtomicReference carry the result out of the listener. On failure the latch
        // is released without a value, so the test fails on the null comparison rather than
        // waiting out the timeout.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Set<? extends String>> serverTags = new AtomicReference<>();
        pushwize.getServerTags(new PushwizeTagsRetrieverListener() {
            @Override
            public void onSuccess(Set<? extends String> result) {
                serverTags.set(result);
                done.countDown();
            }

            @Override
            public void onFailure(Throwable cause) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(expected, serverTags.get());
    }

    @Test
    public void tagAndPropertyLimitsRefuseTheEdit() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        // A name of exactly TAG_NAME_MAX_LENGTH characters is accepted. One more character throws,
        // and the exception reports the limit as 191.
        char[] name = new char[PushwizeConstants.TAG_NAME_MAX_LENGTH];
        Arrays.fill(name, 't');
        pushwize.editRegistration().addTag(new String(name));
        try {
            pushwize.editRegistration().addTag(new String(name) + "t");
            fail();
        } catch (PushwizeTagNameTooLongException expected) {
            assertEquals(191, expected.getTagNameLengthLimit());
        }
        // With nothing stored yet, this ping runs a full sync, which has to happen before the
        // configured limit of 3 properties is enforced.
        assertNull(await(l -> pushwize.ping(l))); // the configuration limits a device to 3 properties
        PushwizeRegistrationEditor editor = pushwize.editRegistration();
        // putProperty accepts all four keys, and only commit() checks them against the limit.
        for (String key : new String[] {"a", "b", "c", "d"}) {
            editor.putProperty(key, key);
        }
        try {
            editor.commit();
            fail();
        } catch (PushwizePropertyLimitExceededException expected) {
        }
        // The refused commit stores none of the four properties.
        assertTrue(pushwize.getProperties().isEmpty());
    }

    @Test
    public void pingGoesToThePingServerOnlyWhenNoneWasSentRecently() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.ping(l))); // first call: nothing stored yet, so a full sync
        PushServer.Registration registration = server.registration(pushwize.getDeviceSecret());
        assertEquals(1, registration.syncs);
        assertNull(await(l -> pushwize.ping(l))); // synced just now: neither ping nor sync
        assertEquals(0, registration.pings);

        // lastPingDate is held in milliseconds. Setting it 13 hours back makes the next ping go to
        // the ping server, so the ping count rises to 1 while the sync count stays at 1.
        PushwizeTestSupport.preferences().putLong("lastPingDate", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(13));
        PushwizeTestSupport.preferences().apply();
        assertNull(await(l -> pushwize.ping(l)));
        assertEquals(1, registration.pings);
        assertEquals(1, registration.syncs);
    }
}
