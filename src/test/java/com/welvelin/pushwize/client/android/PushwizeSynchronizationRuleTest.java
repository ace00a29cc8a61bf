/*
 * Checks shouldPerformSynchronization directly on a PushwizeSynchronizationOrPingTask, using the
 * library's preferences without a running library instance. Starting a server and stopping it at
 * once only serves to clear the singletons and set up fresh preferences. The task should want a
 * full sync when there is no device secret, when the data is marked dirty, or when the last full
 * sync is over seven days old. The exception is a message received a minute ago.
 */
package com.welvelin.pushwize.client.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** When a sync or ping task sends the full registration again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library alone: the app's own start stays out
public class PushwizeSynchronizationRuleTest {

    @Test
    public void fullSyncIsNeededWithoutSecretWhenDirtyOrAfterSevenDaysButNotJustAfterAReceive() throws Exception {
        PushwizeTestSupport.startServer().stop();
        Context context = RuntimeEnvironment.getApplication();
        PushwizePreferences preferences = PushwizeTestSupport.preferences();
        PushwizeSynchronizationOrPingTask task = new PushwizeSynchronizationOrPingTask(context, preferences);
        assertTrue(task.shouldPerformSynchronization(preferences));

        // With a secret, the current advertising id, the app version and a full sync just now all
        // stored, nothing calls for a sync.
        preferences.setDeviceSecret("device");
        preferences.setAdvertisingId(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
        preferences.setAppVersion(PushwizeCommonUtility.INSTANCE.getAppVersionCode(context));
        preferences.setLastFullSyncDate();
        assertFalse(task.shouldPerformSynchronization(preferences));

        preferences.setDirtyData(true);
        assertTrue(task.shouldPerformSynchronization(preferences));
        preferences.setDirtyData(false);

        long now = System.currentTimeMillis();
        // Eight days back passes the seven-day limit.
        preferences.putLong("lastFullSyncDate", now - TimeUnit.DAYS.toMillis(8));
        preferences.apply();
        assertTrue(task.shouldPerformSynchronization(preferences));
        preferences.putLong("lastReceiveDate", now - TimeUnit.MINUTES.toMillis(1));
        preferences.apply();
        assertFalse(task.shouldPerformSynchronization(preferences));
    }
}
