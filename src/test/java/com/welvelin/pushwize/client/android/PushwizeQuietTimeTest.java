/*
 * Tests the quiet window in two ways. One test builds windows around the current clock time and
 * checks when isQuietNow holds. The other sets a window around now, hands in a data message, and
 * checks that the server gets a RECEIVED delivery while no notification is posted. The window
 * helper works in minutes of the day, so both ends of every window stay in 0 to 1439.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.PushServer;

/** Inside the quiet window a message is counted as received but not shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushwizeQuietTimeTest extends PushwizeTestSupport {
    /** The window from now + fromMinutes to now + toMinutes, wrapped round midnight. */
    private static PushwizeQuietTime window(int fromMinutes, int toMinutes) {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight; at 23:30 this is 1410. window(-60, 60) then gives 1350 and
        // floorMod(1470, 1440) = 30, a window from 22:30 to 00:30.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return new PushwizeQuietTime(new PushwizeClockTime(Math.floorMod(minute + fromMinutes, 1440)),
                new PushwizeClockTime(Math.floorMod(minute + toMinutes, 1440)));
    }

    @Test
    public void aMessageInsideTheWindowIsReportedButNotShown() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        pushwize.enableQuietTime(window(-60, 60));
        PushwizeReceiveTest.deliver("PNS-Request-Id", "5", "PNS-Message-Title", "Night");
        PushServer.Registration registration = server.registration(pushwize.getDeviceSecret());
        // The delivery report reaches the server from a background task, so the loop polls for up
        // to about 5 s (100 rounds of 50 ms).
        for (int i = 0; i < 100 && registration.deliveries.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(registration.deliveries.contains("5 RECEIVED"));
        assertTrue(PushwizeReceiveTest.awaitNotifications(1).isEmpty());
    }

    @Test
    public void theWindowIncludesBothEndsAndMayGoRoundMidnight() {
        assertTrue(window(-60, 60).isQuietNow());
        assertTrue(window(0, 0).isQuietNow());
        assertTrue(window(1, 0).isQuietNow()); // starts after it ends: round midnight, all but a minute
        // window(1, -1) runs from a minute after now, round midnight, to a minute before now, so
        // now itself falls just outside.
        assertFalse(window(1, -1).isQuietNow());
        assertFalse(window(60, 120).isQuietNow());
    }
}
