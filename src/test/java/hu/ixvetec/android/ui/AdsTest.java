/*
 * Exercises ad placement across the front page, an article, a column, the videos tab and a second
 * launch, and counts impressions by the news server's tracking hits. A lifecycle callback
 * registered before start counts every FullscreenOverlayDialog attached in any FragmentActivity.
 * Polling helpers wait for a zone's tracking hit or count column-page requests with a given Until
 * value. Everything runs as one ordered test, because later steps reuse the main activity and the
 * zones already fetched. The last step binds a banner row directly, outside any screen.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.welvelin.pushwize.client.android.PushwizeLifecycleCallback;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdsManager;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.Content;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ad server's zones in the front page (a PR zone's sponsored article among them), an article, a
 * column and the videos; their impressions; a short column's next page; the full-screen zone once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AdsTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Counts the full-screen overlays the app's screens add. The advert closes itself after
     * seven seconds, so they are counted as they are added, not by what is on screen at the end.
     */
    private final AtomicInteger overlays = new AtomicInteger();

    private void countOverlays() {
        // This is registered before startApp so that it also sees the first main screen. It hooks
        // each FragmentActivity's fragment manager as the activity is created, and the false flag
        // counts only that manager's own fragments.
        runner.app().registerActivityLifecycleCallbacks(new PushwizeLifecycleCallback() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof FragmentActivity) {
                    ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                            new FragmentManager.FragmentLifecycleCallbacks() {
                                @Override
                                public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                                    if (f instanceof FullscreenOverlayDialog) {
                                        overlays.incrementAndGet();
                                    }
                                }
                            }, false);
                }
            }
        });
    }

    private void awaitHit(String zone) {
        // Polls at most 100 times 100 ms for the zone's first tracking hit, then asserts.
        for (int i = 0; i < 100 && runner.news.trackingHits(zone) == 0; i++) {
            runner.run(100);
        }
        assertTrue(zone, runner.news.trackingHits(zone) > 0);
    }

    private long columnPages(String until) {
        // Matches Until with "&" on both sides, so a request with Until=-10 is not counted as
        // Until=-1.
        return runner.news.requests().stream()
                .filter(r -> r.contains("/Articles/Column.json") && r.contains("&Until=" + until + "&")).count();
    }

    @Test
    public void zonesFillTheRowsCountTheirImpressionsAndTheFullScreenOneShowsOnce() throws Exception {
        countOverlays();
        Activity main = runner.startApp();
        // Waits up to 50 times 100 ms for the zones request, then 500 ms more for the rows to be
        // built with them.
        for (int i = 0; i < 50 && runner.news.requests().stream().noneMatch(r -> r.contains("/ads/zones.json")); i++) {
            runner.run(100);
        }
        runner.run(500);
        String screen = AppRunner.visibleText(main);
        assertTrue(screen, screen.contains("A címlapot támogatja: Minta Kft."));
        // The front page counts its impressions when it is shown with its zones in: the start
        // may show it before they arrive, so the user turns to the next tab and back.
        ViewPager pager = ((MainActivity) main).mViewPager;
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        runner.run(300);
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        awaitHit("zona-fejlec");
        awaitHit("zona-cikk");
        // No full-screen zone has been placed yet, so no overlay may have been added.
        assertEquals(0, overlays.get());

        // An article brings its own zones: its sponsor bar heads the page.
        Rows.tap(Rows.list(main, CimlapFragment.class), "A beruházás a környékbeli halászfalvak életét is megváltoztathatja.");
        Activity article = runner.run(3000);
        assertTrue(String.valueOf(article), article instanceof ContentActivity);
        assertTrue(AppRunner.visibleText(article).contains("A cikket támogatja: Minta Kft."));

        // A PR zone's row shows the article it sponsors; a tap opens that article with the zone.
        article.finish();
        ListView front = Rows.list(main, CimlapFragment.class);
        // Scrolls the front list to the PR zone's row so it is laid out and can be tapped; if
        // several rows match, the last one wins.
        for (int i = 0; i < front.getCount(); i++) {
            Content row = (Content) front.getItemAtPosition(i);
            if (row.Advert != null && row.Advert.zoneId.equals("zona-pr")) {
                front.setSelection(i);
            }
        }
        runner.run(500);
        Rows.tap(front, "Ingyenes koncerteket tartanak a parkban");
        assertTrue(runner.runUntil(() -> runner.news.requests().stream()
                .anyMatch(r -> r.contains("/Article/ingyenes-koncerteket-tartanak-a-parkban.json"))));
        Activity sponsored = runner.top();
        assertTrue(String.valueOf(sponsored), sponsored instanceof ContentActivity);
        // The sponsoring zone's id reaches the article in the "ad" extra.
        assertEquals("zona-pr", sponsored.getIntent().getStringExtra("ad"));

        Intent column = new Intent(runner.app(), ColumnActivity.class)
                .putExtra("ColumnId", "1").putExtra("ColumnWebId", "itthon").putExtra("Rovat", true);
        // The column places its banners on a list that comes in after its zones; when the list
        // comes first, they are placed at the next pull, as the user pulls.
        Activity rovat = runner.start(column);
        for (int i = 0; i < 50 && runner.news.requests().stream().noneMatch(r -> r.contains("zona-rovat")); i++) {
            runner.run(100);
        }
        runner.run(500);
        // The pull refresh places the banners in the case where the list arrived before the zones.
        Rows.pull(rovat.findViewById(R.id.swipeToRefresh));
        awaitHit("zona-rovat");
        // The column has fewer articles than its adverts' positions, so an advert (released at 0)
        // ends the list: its loader row asks for the page before it (Until=-1) once a load, gets
        // none, and stops.
        runner.runUntil(() -> columnPages("-1") > 0);
        runner.run(2000);
        // The -1 page must be asked for at least once, and no more often than the Until=0 loads.
        assertTrue(columnPages("-1") + " next pages", columnPages("-1") > 0 && columnPages("-1") <= columnPages("0"));

        // The videos tab places the zones of its own list.
        ((MainActivity) main).scrollToPage(2, false);
        runner.run(1500);
        ListView videos = Rows.list(main, VideoFragment.class);
        int placed = 0;
        for (int i = 0; i < videos.getAdapter().getCount(); i++) {
            // Counts the rows that carry an advert, which are the zones placed into the videos
            // list.
            placed += ((Content) videos.getAdapter().getItem(i)).Advert != null ? 1 : 0;
        }
        assertEquals(2, placed);
        assertTrue(runner.news.requests().stream().anyMatch(r -> r.contains("/Ads/videok.json")));

        // The next start brings the full-screen zone the ad desk placed. The splash does not wait
        // for the zones, so it shows on a main screen made after they are in (or on the front page
        // whose own download brought them), and on one only.
        runner.news.addPlacement("cover", "zona-teljes", "Fullscreen", "-1", "");
        runner.launch();
        Activity next = runner.run(5000);
        // The relaunch may first put a gallery on top, and closing it returns to the main screen.
        if (next instanceof GalleryActivity) {
            next.findViewById(R.id.closeButton).performClick();
            next = runner.run(3000);
        }
        assertTrue(String.valueOf(next), next instanceof MainActivity);
        for (int i = 0; i < 50 && runner.news.requests().stream().noneMatch(r -> r.contains("zona-teljes")); i++) {
            runner.run(100);
        }
        runner.run(500);
        // Two more main screens start after the zones are in. A count of 1 shows the full-screen
        // zone appeared on only one main screen in this whole test.
        runner.start(new Intent(runner.app(), MainActivity.class));
        runner.start(new Intent(runner.app(), MainActivity.class));
        assertEquals(1, overlays.get());

        // a banner row removed for want of an image is bound again, as a list reuses it, to an advert with one
        BannerAdvertImageItem banner = new BannerAdvertImageItem(main);
        Content none = new Content();
        none.Advert = new AdsManager.Advert();
        none.Advert.zone = new AdverticumAPI.Zone();
        // The first bind uses a zone with no image, which removes the banner. Binding again with
        // an image must make the row's first child visible once more.
        banner.setContentRemoveNullBanner(none);
        Content ad = new Content();
        ad.Advert = new AdsManager.Advert();
        ad.Advert.zone = new AdverticumAPI.Zone();
        ad.Advert.zone.image = runner.news.url() + "/Img/banner.jpg";
        banner.setContent(ad);
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
    }
}
