/*
 * Starts the app through the splash and checks the main screen against the server's own JSON. The
 * first lead caption of the cover feed must be on screen, and every column name must be in the
 * side menu. It then checks that HVGApplication.currentActivity stays on the newest activity even
 * when an older one stops after it.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import androidx.test.platform.app.InstrumentationRegistry;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: splash to the main screen with the server's front page and its columns in the side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp") // tall enough for every row of the lists
public class MainScreenTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void startShowsTheServersLeadArticleAndItsColumnsInTheSideMenu() throws Exception {
        Activity main = runner.startApp();
        assertTrue(main instanceof MainActivity);
        String screen = AppRunner.visibleText(main);
        // The expected caption is read from the same URL the app uses, so the test follows
        // whatever the server serves.
        String lead = get(ApiManager.coverURL).getJSONArray("LeadArticles").getJSONObject(0).getString("Caption");
        assertTrue(screen, screen.contains(lead));

        main.findViewById(R.id.nav_btn_menu).performClick();
        // runner.run returns the top activity after the wait, and the menu text is taken from it.
        String menu = AppRunner.visibleText(runner.run(1000));
        JSONArray columns = get(ApiManager.columnsURL).getJSONArray("Data");
        for (int i = 0; i < columns.length(); i++) {
            String name = columns.getJSONObject(i).getString("Name");
            // Names are compared ignoring case, since the menu may show them in a different case.
            assertTrue(name + " in " + menu, menu.toLowerCase().contains(name.toLowerCase()));
        }

        // a screen opened over the main screen stays the current one when the main screen stops after it
        Activity article = runner.start(new Intent(runner.app(), ContentActivity.class)
                .putExtra("url", runner.news.url() + "/gazdasag/erosodott-a-forint"));
        // The main screen is stopped after the article has started, which is the order that must
        // not move the current activity back to the stopped screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        assertSame(article, HVGApplication.currentActivity);
    }

    private static JSONObject get(String url) throws Exception {
        // Reads the whole body as UTF-8. Try-with-resources closes the stream even when parsing
        // throws.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
