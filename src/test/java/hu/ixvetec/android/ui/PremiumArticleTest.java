/*
 * Follows one premium article through its web view. It checks the loaded URL with and without the
 * sign-in token, and how the WebViewClient handles sign-in, subscription, label and author links.
 * It also covers the dark-mode cookie and recommendations pushed in through the JavaScript bridge.
 * It ends on the author page, following and unfollowing while checking the server's followed list,
 * and on an unknown author showing the offline panel. The client is fetched again after each
 * reopen, because every article activity has its own web view.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Settings;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The premium article view: its link (the token only when signed in, the render flags), dark mode,
 * the links it keeps to itself, the purchase dialog, the recommendations; the author page it leads
 * to, with follow and unfollow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class PremiumArticleTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void articleLinksRecommendationsAndTheAuthorPage() throws Exception {
        MainActivity main = (MainActivity) runner.startApp();
        // Tab 6 holds the premium front page. The longer wait lets its cover load.
        main.scrollToPage(6);
        runner.run(3000);
        JSONObject lead = new JSONObject(get(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Cover))
                .getJSONObject("boxes").getJSONObject("lead");
        tapText(main, lead.getString("title"));
        Activity article = runner.run(1000);
        String page = Settings.getHVG360ArticleBaseURL() + lead.getString("link");
        // Signed out, the URL carries only the two render flags and no token.
        assertEquals(page + "?renderheader=false&renderfooter=false", PremiumFrontTest.loaded(article));
        WebView wv = article.findViewById(R.id.webview);
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // signed out, the sign-in link opens sign-in
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://ixvetec.hu/360/login"));
        assertTrue(runner.run(500) instanceof HVGLoginActivity);
        // Closes the sign-in screen the link opened. Signing in is then done through the helper.
        runner.top().finish();
        runner.news.addUser("anna@example.hu", "titok");
        String token = signIn(runner, article, "anna@example.hu", "titok");
        // The article is reopened so that the new activity builds its URL with the token.
        article.finish();
        tapText(main, lead.getString("title"));
        article = runner.run(1000);
        assertEquals(page + "?token=" + token + "&renderheader=false&renderfooter=false", PremiumFrontTest.loaded(article));
        wv = article.findViewById(R.id.webview);
        client = shadowOf(wv).getWebViewClient();

        // dark mode reaches the site's pages as a cookie
        runner.app().getSharedPreferences("font_settings", Context.MODE_PRIVATE).edit().putBoolean("color", true).commit();
        assertTrue(CookieManager.getInstance().getCookie("https://ixvetec.hu").contains("darkmode=dark"));

        // the paywall's subscription link (no subscription yet) opens the purchase dialog
        Matcher subscribe = Pattern.compile("href=\"([^\"]*elofizetes)\"").matcher(get(PremiumFrontTest.loaded(article)));
        assertTrue(subscribe.find());
        assertTrue(client.shouldOverrideUrlLoading(wv, subscribe.group(1)));
        Dialog purchase = ShadowDialog.getLatestDialog();
        assertTrue(purchase.isShowing());
        // The purchase dialog has its own web view, which loads the subscription page.
        assertTrue(shadowOf((WebView) purchase.findViewById(R.id.webView)).getLastLoadedUrl().contains("/360/elofizetes"));
        purchase.dismiss();

        // an interest and a label link open the premium lists
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://ixvetec.hu/360/cimke/radar"));
        Activity label = runner.run(1500);
        assertTrue(label instanceof HVG360EarlierColumnActivity);
        // Opening the label asks the server for page 0 of that label, with the API key.
        assertTrue(runner.news.requests().contains("GET /premium/v02/label/radar/0?apikey=" + ApiManager.apiKey));
        JSONArray radar = new JSONArray(get(String.format(Settings.getHVG360APIBaseURL() + ApiManager.hvg360ArticlesByLabel, "radar", 0)));
        // The first page's last title being on screen shows the whole page was listed.
        assertTrue(AppRunner.visibleText(label).contains(radar.getJSONObject(radar.length() - 1).getString("title")));
        label.finish();

        // the page's recommendations go into the selector, whose titles open them
        JSONArray earlier = new JSONArray(get(String.format(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Earlier, 0)));
        // Reports the end of the page load first, as a real load would, before the page pushes its
        // recommendations.
        client.onPageFinished(wv, PremiumFrontTest.loaded(article)); // the page has loaded
        // The bridge object is only known by its JavaScript name, so its method is called through
        // reflection.
        Object bridge = shadowOf(wv).getJavascriptInterface("nativeMethods");
        bridge.getClass().getMethod("pushArticleRecommendations", String.class).invoke(bridge, earlier.toString());
        runner.run(300);
        String title = earlier.getJSONObject(1).getString("title");
        tapText(article, title);
        Activity next = runner.run(1000);
        // Tapping a title must start a new content activity, not reload the current one.
        assertTrue(next instanceof HVG360ContentActivity && next != article);
        assertTrue(PremiumFrontTest.loaded(next).startsWith(Settings.getHVG360ArticleBaseURL() + earlier.getJSONObject(1).getString("link") + "?token="));

        // the author's link opens the author page: the author's articles, follow and unfollow
        String author = lead.getJSONObject("author").getString("name");
        // The author link is the callback prefix plus the author's name, with spaces as %20.
        assertTrue(client.shouldOverrideUrlLoading(wv, ApiManager.AUTHOR_CALLBACK + author.replace(" ", "%20")));
        Activity authorPage = runner.run(1500);
        assertTrue(authorPage instanceof AuthorActivity);
        JSONObject works = new JSONObject(get(String.format(Settings.getHVG360APIBaseURL() + ApiManager.myHvgAuthorArticlesUrl,
                author.replace(" ", "%20"), 0)));
        String screen = AppRunner.visibleText(authorPage);
        for (int i = 0; i < works.getJSONArray("articles").length(); i++) {
            assertTrue(screen, screen.contains(works.getJSONArray("articles").getJSONObject(i).getString("caption")));
        }
        android.widget.TextView follow = authorPage.findViewById(R.id.follow);
        assertEquals(authorPage.getString(R.string.author_follow), follow.getText().toString());
        follow.performClick();
        runner.run(1000);
        assertEquals(authorPage.getString(R.string.author_not_follow), follow.getText().toString());
        String followed = ApiManager.myHvgGetFollowedAuthorsUrl + "?token=" + token;
        // The server's followed list holds exactly the author id that the author endpoint
        // reported.
        assertEquals("{\"author\":[\"" + works.getString("authorId") + "\"]}", get(followed));
        follow.performClick();
        // Unfollowing asks for confirmation, and the positive button confirms it.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        runner.run(1000);
        assertEquals(authorPage.getString(R.string.author_follow), follow.getText().toString());
        assertEquals("{\"author\":[]}", get(followed));

        // an author the server does not know: the offline panel
        runner.start(new Intent(runner.app(), AuthorActivity.class).putExtra("AUTHORNAME", "Nincs%20Ilyen"));
        // For a name the server does not know, the offline panel is shown.
        Activity unknown = runner.run(1500);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.panel_offline).getVisibility());
    }
}
