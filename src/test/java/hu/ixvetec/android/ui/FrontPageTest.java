/*
 * Checks the front-page list against the cover the test server serves, and checks that each kind
 * of row opens its screen. A gallery row opens GalleryActivity, a right-box row loads its article
 * JSON into ContentActivity, and a video row passes the video URL to another app with ACTION_VIEW.
 * The tall screen lays out most rows, and the list is scrolled to its end for the rates and video
 * rows. covers counts Cover.json requests, so the test can show that pulling down causes exactly
 * one new fetch.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Rows.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The front page's rows show the server's cover and open their screens; pulling reloads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class FrontPageTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    private long covers() {
        return runner.news.requests().stream().filter(r -> r.contains("/Cover.json")).count();
    }

    @Test
    public void rowsShowTheCoverAndOpenTheirScreens() throws Exception {
        Activity main = runner.startApp();
        ListView list = Rows.list(main, CimlapFragment.class);
        shows(main, "Felújítják a belvárosi villamosvonalat"); // lead
        shows(main, "Ősz a hegyekben"); // gallery

        Rows.tap(list, "Ősz a hegyekben");
        Activity gallery = runner.run(2000);
        assertEquals(GalleryActivity.class, gallery.getClass());
        // Finished without a wait; the next tap still goes to the main list.
        gallery.finish();

        Rows.tap(list, "A beruházás a környékbeli halászfalvak"); // a right-box row
        Activity article = runner.run(2000);
        assertEquals(ContentActivity.class, article.getClass());
        // The right-box row's article is fetched as its own JSON, by its slug.
        assertTrue(runner.news.requests().stream().anyMatch(r -> r.contains("/Article/uj-kikoto-epul-a-tengerparton.json")));
        article.finish();
        runner.run(500);

        list.setSelection(list.getCount() - 1);
        runner.run(500);
        shows(main, "EUR"); // rates
        shows(main, "Így készül az új villamos"); // video
        Rows.tap(list, "Így készül az új villamos");
        // The video is not opened inside the app; the shadow application reports it as the next
        // started intent.
        Intent video = shadowOf(runner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString(), video.getDataString().endsWith("/media/video-1.mp4"));

        long before = covers();
        // The swipe layout is found from the list's root view, because it sits outside the list.
        Rows.pull(list.getRootView().findViewById(R.id.swipeToRefresh));
        runner.run(2000);
        assertEquals(before + 1, covers());
    }
}
