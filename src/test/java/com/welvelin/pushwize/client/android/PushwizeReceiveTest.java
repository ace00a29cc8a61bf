/*
 * Drives the library's message service as the push platform would. deliver builds a
 * messaging-event intent from key and value pairs and starts the service with it, and
 * awaitNotifications polls the notification manager until the expected count is posted. The test
 * enables push, delivers a message with a title and text, and expects one notification showing
 * both. It then delivers a revoke of all and expects none. The quiet-time test uses both helpers
 * as well.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/** A data message handed to the push service ends as a posted notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushwizeReceiveTest extends PushwizeTestSupport {
    /**
     * Arguments alternate key and value, so their count must be even; each pair becomes one string
     * extra on the intent.
     */
    static void deliver(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // create followed by startCommand runs the service's start the way the system would, with
        // flags 0 and start id 1.
        Robolectric.buildService(PushwizeGooglePushHandlerService.class, intent).create().startCommand(0, 1);
    }

    static List<Notification> awaitNotifications(int count) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 200 times at 50 ms, about 10 s, running the main looper each round until
        // exactly count notifications are posted. On time-out it returns whatever is posted, so
        // the caller's assertion fails.
        for (int i = 0; i < 200 && shadowOf(manager).getAllNotifications().size() != count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aDataMessageIsPostedByTheBasicBuilderAndRevokedByItsId() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        deliver("PNS-Request-Id", "42", "PNS-Message-Title", "Breaking", "PNS-Message-Text", "News text", "entityId", "7");
        List<Notification> posted = awaitNotifications(1);
        assertEquals(1, posted.size());
        assertEquals("Breaking", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("News text", shadowOf(posted.get(0)).getContentText().toString());

        deliver("PNS-Revoke", "all");
        assertTrue(awaitNotifications(0).isEmpty());
    }
}
