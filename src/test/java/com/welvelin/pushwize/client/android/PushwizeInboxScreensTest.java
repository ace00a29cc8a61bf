/*
 * Tests the inbox screens against the test server. setUp starts the library, registers for push
 * and takes this device's server registration. Each test fills that registration's inbox with JSON
 * from item. The tests then drive the message activity, the list fragment, the foreground worker
 * and the lifecycle callback manager. Because the library's work completes asynchronously, they
 * poll with waitFor or the main looper.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.welvelin.pushwize.client.android.inbox.R;
import server.PushServer;

/** The inbox screens: a popup item's message activity, the message list, and the periodic download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushwizeInboxScreensTest extends PushwizeTestSupport {
    private Pushwize pushwize;
    /**
     * The server-side view of this device: the inbox it will serve and the deliveries reported so
     * far.
     */
    private PushServer.Registration registration;

    @Before
    public void setUp() throws Exception {
        pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        registration = server.registration(pushwize.getDeviceSecret());
    }

    /**
     * Builds one item's JSON. Its timestamp hour is 1 followed by the id's last digit, so 100 gets
     * 10:00 and 101 gets 11:00, and the timestamps follow the ids. A null zipUrl leaves out the
     * zip field.
     */
    private static String item(long id, String format, boolean popup, String zipUrl) {
        return "{\"id\":" + id + ",\"title\":\"Title " + id + "\",\"text\":\"<b>Text</b> " + id + "\",\"retain\":true,"
                + "\"format\":\"" + format + "\",\"popup\":" + popup + ",\"timestamp\":\"2026-01-01T1" + id % 10 + ":00:00\""
                + (zipUrl == null ? "" : ",\"zip\":\"" + zipUrl + "\"") + "}";
    }

    private List<PushwizeInboxItem> stored() {
        // Reads the items the inbox manager holds on the device, reflecting downloads and
        // removals.
        return pushwize.getInboxManager().getDownloadedInboxes();
    }

    @Test
    public void popupItemsOpenInTheMessageActivityWhichShowsThemAndMarksThemRead() throws Exception {
        registration.inbox.add(item(200, "banner", true, null));
        registration.inbox.add(item(201, "fullscreen", true, server.addFile("201.zip", PushwizeInboxTest.zip("index.html"))));
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        pushwize.getInboxManager().downloadInbox(); // the basic listener opens each popup item
        // The loop runs at most 200 rounds of 50 ms, about ten seconds, and stops once two starts
        // are seen. Each round runs the main looper's queued work, then takes the next started
        // activity or sleeps.
        for (int i = 0; i < 200 && started.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            } else {
                started.add(next);
            }
        }

        // The start order is not fixed, so the intents are sorted by the item's request id: 200
        // first, then 201.
        started.sort(Comparator.comparing(intent -> ((PushwizeInboxItem) intent.getSerializableExtra(
                "com.welvelin.pushwize.client.android.pushwizeInboxItem")).getRequestId()));
        Activity banner = Robolectric.buildActivity(PushwizeInboxMessageActivity.class, started.get(0)).setup().get();
        assertEquals("Title 200", ((TextView) banner.findViewById(R.id.title_view)).getText().toString());
        // The served text "<b>Text</b> 200" shows without its tags in the plain text view.
        assertEquals("Text 200", ((TextView) banner.findViewById(R.id.message_view)).getText().toString());
        assertEquals(View.GONE, banner.findViewById(R.id.message_view_html).getVisibility());
        // A banner popup gets its fixed height from the dimension resource.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.pushwize_inbox_message_banner_popup_height),
                banner.findViewById(R.id.root).getLayoutParams().height);
        banner.findViewById(R.id.close).performClick();
        assertTrue(banner.isFinishing());

        Activity fullscreen = Robolectric.buildActivity(PushwizeInboxMessageActivity.class, started.get(1)).setup().get();
        PushwizeInboxWebView page = fullscreen.findViewById(R.id.message_view_html);
        assertEquals(View.VISIBLE, page.getVisibility());
        // Item 201's zip is unpacked into a folder named by its id under the files directory, and
        // the page loads from that folder.
        assertEquals("file://" + new File(app.getFilesDir(), "201/index.html"), shadowOf(page).getLastLoadedUrl());
        assertEquals(-1, fullscreen.findViewById(R.id.root).getLayoutParams().height); // match_parent
        waitFor(() -> registration.deliveries.contains("201 OPENED"));
        // This check runs once the open has reached the server, and it covers both items, the
        // banner included.
        assertTrue(stored().stream().allMatch(item -> item.isRead()));
    }

    @Test
    public void theListShowsTheItemsNewestFirstOrAsItsAttributeSaysAndClearingAsksFirst() throws Exception {
        registration.inbox.add(item(100, "banner", false, null));
        registration.inbox.add(item(101, "banner", false, null));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PushwizeInboxMessageListFragment newestFirst = new PushwizeInboxMessageListFragment();
        // There are two fragments over the same inbox: one keeps the default order, and one has
        // the order attribute set to false.
        PushwizeInboxMessageListFragment oldestFirst = new PushwizeInboxMessageListFragment();
        // as a layout's <fragment app:orderDescendingByDate="false"> would
        oldestFirst.onInflate((Context) activity, Robolectric.buildAttributeSet()
                .addAttribute(hu.ixvetec.android.R.attr.orderDescendingByDate, "false").build(), null);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, newestFirst).add(android.R.id.content, oldestFirst).commitNow();
        waitFor(() -> titles(newestFirst).size() == 2 && titles(oldestFirst).size() == 2); // each downloads the inbox
        // 101 has the later hour, 11:00 against 10:00, so it comes first in the default
        // newest-first order.
        assertEquals(List.of("Title 101", "Title 100"), titles(newestFirst));
        assertEquals(List.of("Title 100", "Title 101"), titles(oldestFirst));

        // Passing true asks for confirmation first: a dialog appears, and nothing is removed until
        // its positive button is clicked.
        newestFirst.clearMessages(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, stored().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main-thread work that follows the click run before the store and the empty view
        // are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(stored().isEmpty());
        assertEquals(View.VISIBLE, newestFirst.requireView().findViewById(R.id.empty_view).getVisibility());
        waitFor(() -> registration.deliveries.containsAll(List.of("100 DISMISSED", "101 DISMISSED"))); // unread
    }

    /**
     * Reads the title of each row the RecyclerView has attached, from top to bottom. Rows not laid
     * out are not counted.
     */
    private static List<String> titles(PushwizeInboxMessageListFragment fragment) {
        RecyclerView list = fragment.requireView().findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void thePeriodicWorkerDownloadsTheInboxWhileTheAppIsInTheForeground() throws Exception {
        registration.inbox.add(item(300, "banner", false, null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushwizeInboxLifecycleCallback callback = new PushwizeInboxLifecycleCallback();
        callback.onActivityStarted(activity); // the app's ON_START, as the library's lifecycle manager hands it on
        // The first download starts at once, as the stored item and the inbox request in the
        // server log show.
        waitFor(() -> stored().size() == 1);
        assertTrue(server.requests().contains("GET /api/inbox/" + pushwize.getDeviceSecret() + " 200"));

        // Stopping cancels the periodic work. The wait reads the state of the first work under
        // that tag until it becomes CANCELLED.
        callback.onActivityStopped(activity);
        WorkManager workManager = WorkManager.getInstance(activity);
        waitFor(() -> {
            try {
                return workManager.getWorkInfosByTag("Pushwize-Inbox-Message-Work").get().get(0).getState() == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                // Checked failures of the future are rethrown as AssertionError, so the test fails
                // on them.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theAppsStopReachesTheCallbacksAfterAnActivityFinishedForTheNext() throws Exception {
        // Collects the activities that the registered callback receives on the app's stop.
        List<Activity> stopped = new ArrayList<>();
        PushwizeLifecycleCallbackManager manager = PushwizeLifecycleCallbackManager.getInstance();
        manager.addPushwizeLifecycleCallback(new PushwizeLifecycleCallback() {
            @Override
            public void onActivityStopped(Activity activity) {
                stopped.add(activity);
            }
        });
        ActivityController<Activity> splash = Robolectric.buildActivity(Activity.class).setup();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get(); // the splash starts the next one
        // The splash ends its life after main has started, as a splash that hands off and then
        // finishes would.
        splash.pause().stop().destroy(); // and finishes
        manager.onAppBackground(); // the app's ON_STOP
        // Only main, the activity still alive, reaches the callbacks; the finished splash does
        // not.
        assertEquals(List.of(main), stopped);
    }
}
