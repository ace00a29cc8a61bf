/*
 * Tests the inbox download end to end. Three items are served, each with a zip built by zip.
 * downloadInbox then runs while a local broadcast receiver waits for the count of new items.
 * Retained items must stay on the device with their pages unpacked under the files directory, and
 * every item must be reported received. Removing an item must delete its folder.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.PushServer;

/** The inbox: downloaded, reported received, retained items and their unpacked pages kept, then removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushwizeInboxTest extends PushwizeTestSupport {
    /**
     * Builds a zip with one entry of the given name, holding a short HTML page. The name may point
     * outside the folder, as "../outside.html" does.
     */
    static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("<html>message</html>".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Builds one item's JSON with the retain flag, the zip URL, and an extra map whose entityId is
     * the id as a string.
     */
    private static String item(long id, boolean retain, String zipUrl) {
        return "{\"id\":" + id + ",\"title\":\"Title " + id + "\",\"text\":\"Text\",\"retain\":" + retain
                + ",\"popup\":false,\"timestamp\":\"2026-01-01T10:00:00\",\"zip\":\"" + zipUrl
                + "\",\"extra\":{\"entityId\":\"" + id + "\"}}";
    }

    @Test
    public void downloadKeepsRetainedItemsWithTheirPagesAndRemovalDeletesTheFolder() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        PushServer.Registration registration = server.registration(pushwize.getDeviceSecret());
        registration.inbox.add(item(100, true, server.addFile("100.zip", zip("index.html"))));
        registration.inbox.add(item(101, false, server.addFile("101.zip", zip("index.html"))));
        // Item 102 is retained, but its only entry points to the parent folder.
        registration.inbox.add(item(102, true, server.addFile("102.zip", zip("../outside.html"))));
        Context context = RuntimeEnvironment.getApplication();
        // -1 means no broadcast has arrived yet. The loop below polls until the receiver sets the
        // value, for up to 200 rounds of 50 ms.
        AtomicInteger newItems = new AtomicInteger(-1);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                newItems.set(intent.getIntExtra(PushwizeConstants.INTENT_EXTRA_NEW_INBOX_ITEMS_NUMBER, 0));
            }
        }, new IntentFilter(PushwizeConstants.ACTION_INBOX_ITEMS_UPDATED));

        pushwize.getInboxManager().downloadInbox();
        for (int i = 0; i < 200 && newItems.get() < 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // All three items count as new, the unretained 101 included.
        assertEquals(3, newItems.get());
        List<PushwizeInboxItem> kept = pushwize.getInboxManager().getDownloadedInboxes();
        // Only 100 and 102 are kept, because 101 has retain set to false.
        assertEquals(2, kept.size());
        // entityId comes back through getExtra from the item's extra object.
        assertEquals("100", kept.get(0).getExtra().get("entityId"));
        assertTrue(new File(context.getFilesDir(), "100/index.html").isFile());
        assertFalse(new File(context.getFilesDir(), "outside.html").exists()); // zip entries stay in the item's folder
        // Deliveries are reported separately from the download, so this waits up to 100 rounds of
        // 50 ms for three of them.
        for (int i = 0; i < 100 && registration.deliveries.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(registration.deliveries.containsAll(List.of("100 RECEIVED", "101 RECEIVED", "102 RECEIVED")));

        pushwize.getInboxManager().removeInboxItem(kept.get(0));
        // Removal deletes the item's whole folder, not only its page, and the list shrinks from 2
        // to 1.
        assertFalse(new File(context.getFilesDir(), "100").exists());
        assertEquals(1, pushwize.getInboxManager().getDownloadedInboxes().size());
    }
}
