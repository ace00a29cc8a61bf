/*
 * Signs in first, then checks the premium front page and the weekly issues tab against the
 * server's JSON, and checks that each page opened from them carries the token. The front page is
 * read twice: at the top, and after scrolling its RecyclerView to the end, since only laid-out
 * items can be seen. The static helpers page, visible and loaded find a tab's fragment view,
 * gather shown text and read the web view's last URL, and the other premium tests reuse them.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Settings;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The premium front page (tab 6) and the weekly issues (tab 5), signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class PremiumFrontTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void frontPageAndWeeklyIssuesOpenTheirPagesWithTheToken() throws Exception {
        MainActivity main = (MainActivity) runner.startApp();
        runner.news.addUser("anna@example.hu", "titok");
        // signIn returns the token the app stored, and later URLs are checked for it.
        String token = signIn(runner, main, "anna@example.hu", "titok");

        main.scrollToPage(6);
        runner.run(3000);
        View front = page(main, HVG360Fragment.class);
        JSONObject cover = new JSONObject(get(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Cover));
        JSONObject lead = cover.getJSONObject("boxes").getJSONObject("lead");
        JSONObject weekly = cover.getJSONObject("weeklyRecommendation");
        String top = visible(front);
        assertTrue(top, top.contains(lead.getString("title")));
        // Adverts may appear before or after the scroll, so their presence is noted here and the
        // later check accepts either moment.
        boolean ads = !views(front, v -> v instanceof BannerAdvertImageItem).isEmpty();
        RecyclerView list = front.findViewById(R.id.recyclerView);
        // Scrolling to the last item lays out the weekly box and the interests at the bottom.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        runner.run(500);
        String bottom = visible(front);
        assertTrue(bottom, bottom.contains(weekly.getString("subtitle")));
        assertTrue(bottom, bottom.contains(weekly.getJSONArray("articles").getJSONObject(0).getString("title")));
        JSONArray interests = new JSONObject(get(Settings.getHVG360APIBaseURL() + ApiManager.hvg360InterestAll)).getJSONArray("interests");
        for (int i = 0; i < interests.length(); i++) {
            assertTrue(bottom, bottom.contains(interests.getString(i)));
        }
        // the cover's adverts, asked for with the token, fetched from the ad zone server and shown
        assertTrue(runner.news.requests().contains("GET /premium/v02/ads/cover?apikey=" + ApiManager.apiKey + "&token=" + token));
        assertTrue(ads || !views(front, v -> v instanceof BannerAdvertImageItem).isEmpty());
        // Back to the top so that the lead title is on screen to tap.
        list.scrollToPosition(0);
        runner.run(500);

        // an article opens the premium article view with the token
        tapText(main, lead.getString("title"));
        Activity article = runner.run(1000);
        assertTrue(article instanceof HVG360ContentActivity);
        assertEquals(Settings.getHVG360ArticleBaseURL() + lead.getString("link") + "?token=" + token + "&renderheader=false&renderfooter=false",
                loaded(article));
        article.finish();

        // weekly issues: this year's, then an earlier year's; an issue opens its page
        main.scrollToPage(5);
        runner.run(2000);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        List<View> issues = issues(main);
        // There must be one clickable issue view for each entry in this year's list.
        assertEquals(new JSONArray(get(String.format(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Weekly, year))).length(), issues.size());
        page(main, WeeklyFragment.class).findViewById(R.id.next).performClick(); // the next, older year
        runner.run(1500);
        issues = issues(main);
        JSONArray earlier = new JSONArray(get(String.format(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Weekly, year - 1)));
        assertEquals(earlier.length(), issues.size());
        issues.get(0).performClick();
        Activity issue = runner.run(1000);
        assertTrue(issue instanceof HVG360ContentActivity);
        // The issue URL is the weekly base, the year and the issue number. Its query starts with
        // the API key and also carries the token.
        String link = Settings.getHVG360WeeklyIssueBaseURL() + "/" + (year - 1) + "/" + earlier.getJSONObject(0).getInt("issueNumber");
        assertTrue(loaded(issue), loaded(issue).startsWith(link + "?apikey="));
        assertTrue(loaded(issue), loaded(issue).contains("&token=" + token));
    }

    private static List<View> issues(MainActivity main) {
        // Issue views are recognized by a JSONObject tag holding issueNumber plus a click
        // listener, which leaves out other tagged views.
        return views(page(main, WeeklyFragment.class), v -> v.getTag() instanceof JSONObject && ((JSONObject) v.getTag()).has("issueNumber")
                && v.hasOnClickListeners());
    }

    /** The view of the main screen's tab showing the fragment. */
    static View page(MainActivity main, Class<?> fragment) {
        // Takes the first fragment of the given class from the support fragment manager. If there
        // is none, the test fails with an AssertionError.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + fragment);
    }

    static String visible(View root) {
        // Joins the text of every TextView under root, one per line, in the order views returns
        // them.
        StringBuilder out = new StringBuilder();
        for (View v : views(root, v -> v instanceof TextView)) {
            out.append(((TextView) v).getText()).append('\n');
        }
        return out.toString();
    }

    static String loaded(Activity a) {
        // Reads the last URL the shadow recorded being loaded into the activity's web view.
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
