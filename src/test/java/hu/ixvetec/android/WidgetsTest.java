/*
 * Drives the app's home-screen widget providers through Robolectric's widget manager and compares
 * what they draw with the day's captions read straight from the news server. today() fetches those
 * captions, titles() walks a widget's view tree for title views, and tap()/deliver() hand a
 * broadcast to a fresh provider instance and then let background work run. The test goes in order:
 * paging, refresh and opening in the one-article widget; the four-slot widget at chosen indexes
 * and at the end of the stored list; and finally a widget created with an empty database.
 */
package hu.ixvetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.ContentManagerDB;
import hu.ixvetec.android.ui.ContentActivity;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Home-screen widgets show the stored articles of the day, page, refresh, and open an article. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Today's captions, newest first, as the server holds them. */
    private List<String> today() throws Exception {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Reads the same Day.json endpoint the app requests, for the local date, so the expected
        // captions come in the server's order; the try block closes the stream.
        try (InputStream in = new URL(runner.news.url() + "/api/AndroidApp/Articles/Day.json?Date=" + day).openStream()) {
            JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Data");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                out.add(data.getJSONObject(i).getString("Caption"));
            }
            return out;
        }
    }

    private static List<String> titles(View widget) {
        List<String> out = new ArrayList<>();
        collect(widget, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only TextViews with the title id are collected. Recursion enters every ViewGroup, so the
        // list follows the view tree's depth-first order.
        if (v instanceof TextView && v.getId() == R.id.title) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Taps a widget button and hands its broadcast to a new instance of the provider it names, as
     * the system does for a manifest receiver.
     */
    private void tap(View button) throws Exception {
        button.performClick();
        List<Intent> sent = shadowOf(runner.app()).getBroadcastIntents();
        // The last recorded broadcast is the one this click just sent, since the list keeps all
        // the earlier ones.
        Intent intent = sent.get(sent.size() - 1);
        deliver(intent);
    }

    private void deliver(Intent intent) throws Exception {
        ((android.content.BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(runner.app(), intent);
        runner.run(1500);
    }

    @Test
    public void widgetsPageRefreshAndOpenTheArticle() throws Exception {
        runner.startApp();
        List<String> today = today();
        AppWidgetManager manager = AppWidgetManager.getInstance(runner.app());
        ShadowAppWidgetManager shadow = shadowOf(manager);

        // createWidget makes the provider draw, and 1500 ms lets its fetch finish so the first
        // article's title appears.
        int one = shadow.createWidget(HvgAppWidgetProvider.class, R.layout.widget);
        runner.run(1500);
        // The one-article widget starts at index 0; right moves it to index 1 and left back to 0.
        assertEquals(today.subList(0, 1), titles(shadow.getViewFor(one)));
        tap(shadow.getViewFor(one).findViewById(R.id.widgetButtonRight));
        assertEquals(today.subList(1, 2), titles(shadow.getViewFor(one)));
        tap(shadow.getViewFor(one).findViewById(R.id.widgetButtonLeft));
        assertEquals(today.subList(0, 1), titles(shadow.getViewFor(one)));

        // refresh fetches the day again
        long days = runner.news.requests().stream().filter(r -> r.contains("/Articles/Day.json")).count();
        tap(shadow.getViewFor(one).findViewById(R.id.widget_btn_update));
        assertEquals(days + 1, runner.news.requests().stream().filter(r -> r.contains("/Articles/Day.json")).count());

        tap(shadow.getViewFor(one).findViewById(R.id.widgetButtonRight));
        // After the right tap the widget shows index 1, so tapping its container must open that
        // article. idleFor passes the article view's reveal delay.
        shadow.getViewFor(one).findViewById(R.id.widget_container).performClick();
        runner.run(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Activity article = runner.run(500);
        assertEquals(ContentActivity.class, article.getClass());
        assertTrue(AppRunner.visibleText(article).contains(today.get(1)));

        // the four-slot widget shows four articles from the index it is asked for
        int four = shadow.createWidget(HvgAppWidgetProvider2For4.class, R.layout.widget2);
        runner.run(2000);
        for (int index : new int[] {0, 2}) {
            deliver(new Intent("hu.ixvetec.android.UPDATE_WIDGET").setClass(runner.app(), HvgAppWidgetProvider2For4.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, four).putExtra("contentIndex", index));
            // the slots are pushed once their pictures have loaded
            for (int wait = 0; wait < 20 && !today.subList(index, index + 4).equals(titles(shadow.getViewFor(four))); wait++) {
                runner.run(500);
            }
            assertEquals(today.subList(index, index + 4), titles(shadow.getViewFor(four)));
        }

        // the slot widget asked for the last two stored articles shows those two
        List<Content> stored = new ContentManager(runner.app()).getContentsByDate(new Date(), 10);
        int last = stored.size() - 1;
        deliver(new Intent("hu.ixvetec.android.UPDATE_WIDGET").setClass(runner.app(), HvgAppWidgetProvider2For4.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, four).putExtra("contentIndex", last - 1));
        List<String> lastTwo = List.of(stored.get(last - 1).Caption, stored.get(last).Caption);
        runner.runUntil(() -> lastTwo.equals(titles(shadow.getViewFor(four))));
        assertEquals(lastTwo, titles(shadow.getViewFor(four)));

        // the article widget offers no next button at the last stored article
        deliver(new Intent("hu.ixvetec.android.UPDATE_WIDGET").setClass(runner.app(), HvgAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, one).putExtra("contentIndex", last));
        assertEquals(List.of(stored.get(last).Caption), titles(shadow.getViewFor(one)));
        // An empty right-button container means the widget drew no next control.
        assertEquals(0, ((ViewGroup) shadow.getViewFor(one).findViewById(R.id.widgetButtonRight)).getChildCount());

        // with nothing stored, as on a fresh install, a new slot widget is drawn from the fetch
        ContentManagerDB.getInstance(runner.app(), null, null, 0).getWritableDatabase()
                .delete(ContentManagerDB.DB_TABLE, null, null);
        // its pushes come from two worker threads at once: each is drawn afresh, as a launcher applies them one by one
        shadow.setAlwaysRecreateViewsDuringUpdate(true);
        int fresh = shadow.createWidget(HvgAppWidgetProvider2For4.class, R.layout.widget2);
        runner.runUntil(() -> today.subList(0, 4).equals(titles(shadow.getViewFor(fresh))));
        assertEquals(today.subList(0, 4), titles(shadow.getViewFor(fresh)));
    }
}
