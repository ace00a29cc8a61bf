/*
 * Checks the move from the old client's preferences file into the library. The test writes a
 * device secret, a quiet window from 22:00 to 06:00, location reporting and one tag into that
 * file, and adds the secret as a device on the push server. It then starts the library. Start-up
 * must empty the old file and take over its settings. The first ping's sync must register the old
 * tag under a new device secret, then send a DELETE for the old device, and finally drop the
 * migrated secret from the library's preferences.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** The old client's settings are taken over at start; its registration is deleted after the first sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushwizeMigrationTest extends PushwizeTestSupport {
    @Test
    public void oldSettingsAreTakenOverAndTheOldRegistrationDeleted() throws Exception {
        // The old device is added on the server first, so the test can later see it removed there.
        String oldDevice = server.addDevice(SECRET);
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences("SPNS client SDK for Android", 0);
        old.edit().putString("deviceSecret", oldDevice).putBoolean("quietTimeEnabled", true)
                .putInt("quietStartTime", 22 * 60).putInt("quietEndTime", 6 * 60).putBoolean("locationEnabled", true)
                .putStringSet("tags", new HashSet<>(Collections.singleton("old-tag"))).commit();

        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertTrue(old.getAll().isEmpty());
        assertNotNull(pushwize.getQuietTime());
        // The old file stores times as minutes of the day, so 22 * 60 = 1320 must read back as
        // hour 22.
        assertEquals(22, pushwize.getQuietTime().getStart().getHours());
        assertTrue(pushwize.isAutomaticBackgroundLocationReportingEnabled());
        // The ping runs the first sync, which is when the old registration is dealt with; the
        // assertions after it depend on that.
        assertNull(await(l -> pushwize.ping(l)));
        assertEquals(Collections.singleton("old-tag"), server.registration(pushwize.getDeviceSecret()).tags);
        assertTrue(server.requests().contains("DELETE /api/sync/" + oldDevice + " 200"));
        assertNull(server.registration(oldDevice));
        assertNull(PushwizeTestSupport.preferences().getString("migratedDeviceSecret", null));
    }
}
