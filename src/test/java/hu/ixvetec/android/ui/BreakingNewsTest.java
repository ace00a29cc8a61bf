/*
 * Checks the push inbox from the server to the screen. The test waits for the device's push tags,
 * then puts three retained items into that device's inbox on the push test server and triggers a
 * download. The count must then show on MainActivity's badge and on a widget created afterwards.
 * The badge opens BreakingActivity, which must list the items newest first. There, a swipe removes
 * a row and its inbox item, a tap opens the item's article, and clear empties the inbox and resets
 * the stored count to zero.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.welvelin.pushwize.client.android.Pushwize;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.HvgAppWidgetProvider;
import hu.ixvetec.android.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import server.PushServer;

/** The inbox count on the header badge and the widget; the badge opens the breaking news: newest first, a swipe deletes, a tap opens, clear empties. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class BreakingNewsTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Builds one inbox item as JSON. The id goes in unquoted as a number, and again as the quoted
     * entityId that later shows up as "Id":"102" in the opened article's content. Title and time
     * are inserted unescaped, so they must not contain quotes.
     */
    private static String item(String id, String title, String time) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"text\":\"Rendkívüli\",\"retain\":true,\"popup\":false,"
                + "\"timestamp\":\"" + time + "\",\"extra\":{\"entityId\":\"" + id + "\"}}";
    }

    /**
     * Sends one touch at half the view's height; a DOWN and an UP at the same time make a tap.
     * Here x = width - 1 puts the tap on the icon's right edge.
     */
    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void theInboxCountShowsOnTheBadgeAndTheListShowsItNewestFirst() throws Exception {
        Activity main = runner.startApp();
        // The tags must be registered before the push server has a registration for this device.
        PushInAppTest.awaitTags(runner, "fontoshirek", "rendkivuli");
        PushServer.Registration registration = runner.push.registration(Pushwize.getInstance(runner.app()).getDeviceSecret());
        registration.inbox.add(item("101", "Felújítják a belvárosi villamosvonalat", "2026-01-01T08:00:00"));
        registration.inbox.add(item("102", "Erősödött a forint", "2026-01-01T09:00:00"));
        registration.inbox.add(item("103", "Harmadik hír", "2026-01-01T10:00:00"));
        MainActivity.downloadPushwizeInbox();
        runner.run(2000);

        TextView badge = main.findViewById(R.id.badge);
        assertTrue(badge.isShown());
        assertEquals("3", badge.getText().toString());
        AppWidgetManager widgets = AppWidgetManager.getInstance(runner.app());
        ShadowAppWidgetManager shadow = shadowOf(widgets);
        // The widget is created only after the download; the wait lets its provider update it, and
        // it must show the same count of 3.
        int widget = shadow.createWidget(HvgAppWidgetProvider.class, R.layout.widget);
        runner.run(2000);
        assertEquals("3", ((TextView) shadow.getViewFor(widget).findViewById(R.id.widget_badge)).getText().toString());

        View icon = main.findViewById(R.id.badge_icon);
        touch(icon, MotionEvent.ACTION_DOWN, icon.getWidth() - 1);
        touch(icon, MotionEvent.ACTION_UP, icon.getWidth() - 1);
        Activity breaking = runner.run(2000);
        assertTrue(String.valueOf(breaking), breaking instanceof BreakingActivity);
        String screen = AppRunner.visibleText(breaking);
        // The text positions must rise in the order third, second, first: item 103 at 10:00 sits
        // above 102 at 09:00, which sits above 101 at 08:00.
        int third = screen.indexOf("Harmadik hír"), second = screen.indexOf("Erősödött a forint"),
                first = screen.indexOf("Felújítják a belvárosi villamosvonalat");
        assertTrue(screen, third >= 0 && third < second && second < first);

        // A swipe deletes the row and its inbox item.
        ListView list = breaking.findViewById(android.R.id.list);
        // Child 0 is the newest row, item 103.
        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        // Ten moves 20 ms apart each shift the finger left by width/12, from width - 10. The UP at
        // width/6 at 240 ms ends the swipe near the left edge. With width 1080, x runs from 1070
        // down to 170, and the UP lands at 180.
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, row.getWidth() - 10 - i * row.getWidth() / 12f, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, row.getWidth() / 6f, y, 0));
        // An offscreen bitmap the size of the list, used only as a drawing target.
        Canvas screenFrame = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) { // the slide-out runs frame by frame as the list is drawn
            runner.run(100);
            list.draw(screenFrame);
        }
        screen = AppRunner.visibleText(breaking);
        assertTrue(screen, !screen.contains("Harmadik hír") && screen.contains("Erősödött a forint"));
        // Two of the three inbox items remain after the swipe.
        assertEquals(2, Pushwize.getInstance(runner.app()).getInboxManager().getDownloadedInboxes().size());

        // A tap opens the article.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // After the deletion, child 0 is item 102, so the opened article's content must carry that
        // id.
        assertTrue(PushInAppTest.awaitStart(runner, ContentActivity.class, 3000).getStringExtra("downloadedContent").contains("\"Id\":\"102\""));
        runner.run(500);

        // The clear button empties the inbox and the badge (the rows go as their slide-out ends).
        breaking.findViewById(R.id.btn_clear_all).performClick();
        runner.run(500);
        assertEquals(0, Pushwize.getInstance(runner.app()).getInboxManager().getDownloadedInboxes().size());
        // The int stored under "push" in the "gcm" preferences must be 0; the -1 default would
        // mean the key is missing.
        assertEquals(0, runner.app().getSharedPreferences("gcm", 0).getInt("push", -1));
    }
}
