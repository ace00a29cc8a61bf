/*
 * Checks the premium earlier-articles list opened from the side menu: its first page, the next
 * page requested from the count shown, and narrowing the list with an interest chip. It then finds
 * an interest chip on the premium front page by scrolling up from the end. Following that interest
 * must open sign-in while signed out, and once signed in it must flip the button and add the
 * interest on the server. No Config qualifiers are set, so the default screen size applies.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Settings;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The premium lists: earlier articles paged, by interest, and following an interest once signed in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumListTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void earlierArticlesPageAndAnInterestIsFollowedOnlySignedIn() throws Exception {
        MainActivity main = (MainActivity) runner.startApp();
        String api = Settings.getHVG360APIBaseURL();
        main.findViewById(R.id.nav_btn_menu).performClick();
        runner.run(500);
        tapText(main, main.getString(R.string.hvg360_earlier_articles));
        Activity earlier = runner.run(2000);
        assertTrue(earlier instanceof HVG360EarlierColumnActivity);
        JSONArray first = new JSONArray(get(String.format(api + ApiManager.hvg360Earlier, 0)));
        assertTrue(AppRunner.visibleText(earlier).contains(first.getJSONObject(0).getString("title")));

        // the end of the list asks for the next page from the number of articles shown
        RecyclerView list = earlier.findViewById(R.id.recyclerView);
        // Scrolling just past the first page reaches its end, which triggers the request for the
        // next page.
        list.scrollToPosition(first.length());
        runner.run(1500);
        // The skip in the path is the number of articles already shown, here the first page's
        // length.
        assertTrue(runner.news.requests().contains("GET /premium/v02/earlier/" + first.length() + "?apikey=" + ApiManager.apiKey));
        JSONArray second = new JSONArray(get(String.format(api + ApiManager.hvg360Earlier, first.length())));
        // The adapter holds both pages plus one extra item. For example, pages of 20 and 20 give
        // 41.
        assertEquals(first.length() + second.length() + 1, list.getAdapter().getItemCount());

        // an interest chip narrows the list to the interest's articles
        list.scrollToPosition(0);
        runner.run(500);
        tapText(earlier, "Tudomány");
        runner.run(1500);
        // The interest name is percent-encoded as UTF-8. The list then holds that interest's
        // articles plus the same extra item.
        JSONArray science = new JSONArray(get(String.format(api + ApiManager.hvg360ArticlesByInterest, "Tudom%C3%A1ny", 0)));
        assertEquals(science.length() + 1, list.getAdapter().getItemCount());
        earlier.finish();

        // the front page's interest chip opens that interest; signed out, following opens sign-in
        main.scrollToPage(6);
        runner.run(3000);
        RecyclerView front = PremiumFrontTest.page(main, HVG360Fragment.class).findViewById(R.id.recyclerView);
        List<View> chip = java.util.Collections.emptyList();
        // Items are laid out only when on screen, so the loop scrolls upward from the last item
        // until a Közélet chip appears. If none is found, chip.get(0) fails the test.
        for (int p = front.getAdapter().getItemCount() - 1; p >= 0 && chip.isEmpty(); p--) {
            front.scrollToPosition(p);
            runner.run(200);
            chip = views(front, v -> v.hasOnClickListeners() && v.getTag() instanceof JSONObject
                    && "Közélet".equals(((JSONObject) v.getTag()).optString("title")));
        }
        chip.get(0).performClick();
        Activity interest = runner.run(2000);
        assertTrue(interest instanceof HVG360EarlierColumnActivity);
        TextView follow = interest.findViewById(R.id.follow);
        assertEquals(interest.getString(R.string.interest_follow), follow.getText().toString());
        follow.performClick();
        Activity login = runner.run(500);
        assertTrue(login instanceof HVGLoginActivity);
        login.finish();

        runner.news.addUser("anna@example.hu", "titok");
        signIn(runner, interest, "anna@example.hu", "titok");
        // The follow view is looked up again after signing in, before it is tapped.
        follow = interest.findViewById(R.id.follow);
        follow.performClick();
        runner.run(1000);
        assertEquals(interest.getString(R.string.interest_not_follow), follow.getText().toString());
        // The server's interest list for the app's stored token must hold exactly this one
        // interest.
        assertEquals("[\"Közélet\"]", get(ApiManager.myHvgGetInterestsUrl + "?token=" + hu.ixvetec.android.data.AppSharedPref.getInstance().getAccessToken()));
    }
}
