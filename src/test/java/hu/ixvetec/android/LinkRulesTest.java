/*
 * Checks the link-routing rules that the reading screens depend on, against the news server
 * AppRunner provides. Helpers start a ContentActivity for a URL and drive the looper. They also
 * feed URLs to the article WebView's client as if tapped, and read the main pager's real tab index
 * through the infinite adapter. The single test runs in a fixed order: host checks, in-page taps
 * from an own-host article, main-screen tab routing through the static MainActivity.uri and
 * onResume, then day paging through ContentManager's listener. tearDown stops the runner after
 * each test.
 */
package hu.ixvetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.ui.ColumnActivity;
import hu.ixvetec.android.ui.ContentActivity;
import hu.ixvetec.android.ui.MainActivity;
import hu.ixvetec.android.ui.SearchActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the reading jobs rest on: which hosts open in the app, the main screen's tab links, day paging. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own runner, and
     * tearDown stops it.
     */
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    private Activity article(String url) {
        // The article URL travels in the "url" extra, and 1500 ms lets the article fetch and
        // layout finish before the top activity is returned.
        runner.start(new Intent(runner.app(), ContentActivity.class).putExtra("url", url));
        return runner.run(1500);
    }

    /** A link tapped in the article page: the activity it opens, or the browser intent. */
    private Intent tapInPage(Activity article, String url) {
        WebView page = article.findViewById(R.id.webView);
        // A true result means the app consumed the link instead of letting the WebView load it.
        // Idling the main looper then lets any posted startActivity run before the started intent
        // is read.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the recorded intent off the list, so each tap reads only
        // the intent it caused.
        return shadowOf(runner.app()).getNextStartedActivity();
    }

    private static int tab(Activity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        // The infinite adapter repeats its pages, so the pager's current item is mapped back to a
        // real tab index, for example 0 for the front page and 2 for videos.
        return ((InfinitePagerAdapter) pager.getAdapter()).getRealPosition(pager.getCurrentItem());
    }

    @Test
    public void articleHostsTabLinksAndDayPaging() throws Exception {
        // The main screen is kept for the tab checks further down.
        MainActivity main = (MainActivity) runner.startApp();

        // The app's article hosts open in the app, others in the browser.
        String template = runner.news.url() + "/gazdasag/erosodott-a-forint";
        assertEquals(ContentActivity.class, article(template).getClass());
        // The slug of the column/article path becomes the Article JSON request, so the column
        // segment is dropped when the article is fetched.
        assertTrue(runner.news.requests().stream().anyMatch(r -> r.contains("/Article/erosodott-a-forint.json")));
        Activity own = article("https://m.ixvetec.hu/vilag/uj-kikoto-epul-a-tengerparton");
        assertEquals(ContentActivity.class, own.getClass());
        // This is started without article() because a foreign host makes ContentActivity finish at
        // once and hand the URL to the browser, so there is nothing to wait for.
        Activity foreign = runner.start(new Intent(runner.app(), ContentActivity.class)
                .putExtra("url", "https://example.org/vilag/uj-kikoto-epul-a-tengerparton"));
        assertTrue(foreign.isFinishing());
        Intent viewer = shadowOf(runner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("example.org", viewer.getData().getHost());
        // a link of the app's host with a column alone holds no article: the offline panel shows
        Activity columnOnly = article(runner.news.url() + "/gazdasag");
        assertEquals(View.VISIBLE, columnOnly.findViewById(R.id.panel_offline).getVisibility());

        // Inside an article the app's hosts route in the app (handleLink); another host goes to the browser.
        Intent search = tapInPage(own, "https://news.example/kereses?mit=forint");
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        Intent column = tapInPage(own, "https://m.portal.example/sport");
        assertEquals(ColumnActivity.class.getName(), column.getComponent().getClassName());
        // The column's path segment, "sport", arrives as the ColumnId extra.
        assertEquals("sport", column.getStringExtra("ColumnId"));
        Intent browser = tapInPage(own, "https://example.org/sport");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/sport"), browser.getData());

        // The main screen's section links go to the tabs SectionsPagerAdapter builds.
        main.scrollToPage(0, false);
        MainActivity.uri = Uri.parse("http://magazine.example/videok");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(2, tab(main));
        MainActivity.uri = Uri.parse("http://magazine.example/nagyitas");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(0, tab(main)); // the front page, with the gallery rows

        // A day's next page: the articles released before the last one shown.
        List<ArrayList<Content>> pages = new ArrayList<>();
        ContentManager cm = new ContentManager(runner.app());
        cm.setOnUpdateListener(new ContentManager.OnUpdateListener() {
            @Override
            public void onUpdateFinished(ArrayList<Content> contents) {
                pages.add(contents);
            }

            @Override
            public void onUpdateError() {
            }
        });
        // The first call loads the day with no cursor. The second passes the ReleaseDate of the
        // article at index 1, so the next page must be exactly the articles from index 2 onward;
        // with five articles that means the captions at 2, 3 and 4.
        cm.getFullDay(1);
        runner.run(1000);
        ArrayList<Content> day = pages.get(0);
        cm.getFullDay(1, day.get(1).ReleaseDate);
        runner.run(1000);
        List<String> rest = new ArrayList<>();
        for (Content c : pages.get(1)) {
            rest.add(c.Caption);
        }
        List<String> expected = new ArrayList<>();
        for (Content c : day.subList(2, day.size())) {
            expected.add(c.Caption);
        }
        assertEquals(expected, rest);
    }
}
