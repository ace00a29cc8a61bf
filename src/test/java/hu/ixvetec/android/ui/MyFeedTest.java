/*
 * Exercises the trending strips and the personal feed end to end. The expected trending list is
 * built the way the app builds it, by posting the short trends to the trending endpoint, and
 * compared with the screen. The user's own strip must be absent until sign-in. A second token,
 * used as if on another device, follows eight authors and an interest; signing in here must then
 * show the strip and open the feed. The feed's adapter contents are compared with the server's
 * full list, and with filtered lists after an author and then an interest is picked.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Settings;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The front page's trending strips (the user's own articles only when signed in) and the user's
 * feed: followed authors' articles paged, and the author and interest filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MyFeedTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void trendingStripsAndTheFeedOfFollowedAuthorsAndInterests() throws Exception {
        MainActivity main = (MainActivity) runner.startApp();
        String screen = AppRunner.visibleText(main);
        assertTrue(screen.contains(main.getString(R.string.trending_trending)));
        JSONArray trends = new JSONArray(get(ApiManager.myHvgShortTrendsUrl));
        // The trends array is posted as the request body, repeating the app's request to get the
        // expected captions.
        JSONArray trending = new JSONArray(send("POST", Settings.getHVG360APIBaseURL() + ApiManager.hvg360TrendingArticles, trends.toString()));
        for (int i = 0; i < trending.length(); i++) {
            assertTrue(screen.contains(trending.getJSONObject(i).getString("caption")));
        }
        assertFalse(screen.contains(main.getString(R.string.trending_my_articles)));

        // the user follows every author and an interest (on another device), then signs in here
        runner.news.addUser("anna@example.hu", "titok");
        // serverToken signs in against the server directly, not through the app, so the follow
        // calls below act like another device.
        String other = serverToken(runner, "anna@example.hu", "titok");
        // Author ids 1 to 8. The full-list request further down names the same eight, so both
        // sides cover the same authors.
        for (int id = 1; id <= 8; id++) {
            send("POST", ApiManager.myHvgPostFollowAuthorUrl + id + "?token=" + other, "");
        }
        // Kultúra is percent-encoded as UTF-8 in the path.
        send("POST", ApiManager.myHvgGetInterestsUrl + "/Kult%C3%BAra?token=" + other, "");
        signIn(runner, main, "anna@example.hu", "titok");
        runner.run(2000);
        screen = AppRunner.visibleText(main);
        assertTrue(screen, screen.contains(main.getString(R.string.trending_my_articles)));

        // the feed: a full page, then (its last row shown) the rest from where it ended
        main.findViewById(R.id.login).performClick();
        Activity feed = runner.run(2000);
        assertTrue(feed instanceof MyHVGActivity);
        ListView list = feed.findViewById(android.R.id.list);
        // The list adapter wraps header or footer views, so counting uses the wrapped adapter,
        // which holds only Content items.
        ListAdapter contents = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Showing the last row makes the feed load its next page, starting where the first page
        // ended.
        list.setSelection(list.getCount() - 1);
        runner.run(2000);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < contents.getCount(); i++) {
            ids.add(((Content) contents.getItem(i)).Id);
        }
        JSONObject all = new JSONObject(send("POST", Settings.getHVG360APIBaseURL() + ApiManager.myHvgUserAtriclesUrl + "&token=" + other,
                "{\"skip\":0,\"limit\":100,\"followedAuthorIds\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\"]}"));
        // One request with a limit of 100 returns every article, and that count must match all the
        // pages loaded. The set size then shows that no article appears twice across pages.
        assertEquals(all.getJSONArray("articles").length(), contents.getCount());
        assertEquals(contents.getCount(), ids.size());

        // the filters: a followed author's articles, a followed interest's articles
        feed.findViewById(R.id.filter).performClick();
        runner.run(500);
        tapText(feed, "KISS JÚLIA");
        runner.run(1500);
        // The format arguments are the author id and the skip, so only the first page of the
        // author's articles is compared.
        JSONArray byAuthor = new JSONObject(get(String.format(Settings.getHVG360APIBaseURL() + ApiManager.myHvgAuthorArticlesUrl, "6", 0)))
                .getJSONArray("articles");
        assertEquals(byAuthor.length(), contents.getCount());
        feed.findViewById(R.id.filter).performClick();
        runner.run(500);
        tapText(feed, "KULTÚRA");
        runner.run(1500);
        // The interest filter is checked against the same articles endpoint, with followedTags in
        // place of authors.
        JSONObject byInterest = new JSONObject(send("POST", Settings.getHVG360APIBaseURL() + ApiManager.myHvgUserAtriclesUrl + "&token=" + other,
                "{\"skip\":0,\"followedTags\":[\"Kultúra\"]}"));
        assertEquals(byInterest.getJSONArray("articles").length(), contents.getCount());
    }
}
