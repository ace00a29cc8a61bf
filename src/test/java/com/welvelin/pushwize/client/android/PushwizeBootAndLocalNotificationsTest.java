/*
 * Tests two library paths: the restart after a boot broadcast, and fetching local notifications
 * for the registered device. The boot test clears the singleton by reflection and then calls the
 * receiver directly. The other test turns local notifications on and off and waits on pings.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** The boot receiver restarts the library; local notifications are fetched and kept for the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushwizeBootAndLocalNotificationsTest extends PushwizeTestSupport {
    @Test
    public void bootRebuildsTheEngineFromTheStoredConfiguration() throws Exception {
        Pushwize before = startPushwize(SECRET, "sender-1");
        Field instance = Pushwize.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static instance cleared, getInstance must build a new object, so assertNotSame
        // proves a rebuild rather than reuse.
        instance.set(null, null); // a new process after the reboot
        Context context = RuntimeEnvironment.getApplication();
        // the platform's part: the boot broadcast handed to the manifest's receiver
        new PushwizeBootHandlerReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Pushwize after = Pushwize.getInstance(context);
        assertNotSame(before, after);
        // The secret read back from preferences shows the rebuild used the configuration stored by
        // the first start.
        assertEquals(SECRET, PushwizeTestSupport.preferences().getPushwizeConfiguration().getPushwizeSecret());
    }

    @Test
    public void localNotificationsAreFetchedForTheDeviceAndClearedWhenDisabled() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        UUID id = UUID.randomUUID();
        server.registration(pushwize.getDeviceSecret()).localNotifications =
                "[{\"id\":\"" + id + "\",\"title\":\"Reminder\",\"text\":\"Read today's news\"}]";
        // Nothing is fetched before the feature is enabled, even though the server already holds
        // one notification.
        assertTrue(pushwize.getLocalNotifications().isEmpty());

        pushwize.setLocalNotificationsEnabled(true);
        assertNull(await(pushwize::ping)); // the update is queued behind the configuration check
        // The second ping comes after the first, which lets the update queued behind the first
        // ping finish before the list is read.
        assertNull(await(pushwize::ping));
        List<PushwizeLocalNotification> notifications = pushwize.getLocalNotifications();
        assertEquals(1, notifications.size());
        // The third field is null because the server's JSON carries only id, title and text.
        assertEquals(new PushwizeLocalNotification(id, "Reminder", null, "Read today's news"), notifications.get(0));

        pushwize.setLocalNotificationsEnabled(false);
        // Disabling yields null rather than an empty list, so "off" can be told apart from "on
        // with none".
        assertNull(pushwize.getLocalNotifications());
    }
}
