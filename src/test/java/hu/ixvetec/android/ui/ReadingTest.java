/*
 * Chooses night colours, large text and a serif font in the side menu's preferences and checks the
 * three booleans stored in "font_settings". It then finds the front page row showing LEAD and
 * checks its size and typeface. Tapping that row opens the article, whose loaded URL must carry
 * the three settings. Finally it tries the footer's share and back-to-top buttons. The tall screen
 * keeps the wanted row laid out, so it can be found and tapped.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Rows.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Reading settings chosen in the side menu apply to the rows and the article view; the article's footer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class ReadingTest {
    /**
     * text() needs an exact match, so this must equal the lead text of a front page row word for
     * word.
     */
    private static final String LEAD = "A beruházás a környékbeli halászfalvak életét is megváltoztathatja.";
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text. It returns
     * null when none does, so the caller's lead would throw on use.
     */
    private static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void nightLargeSerifAreStoredAndAppliedByRowsAndArticle() throws Exception {
        Activity main = runner.startApp();
        main.findViewById(R.id.nav_btn_menu).performClick();
        main.findViewById(R.id.radio_settings_prefs).performClick();
        runner.run(500);
        main.findViewById(R.id.font_color_night).performClick();
        main.findViewById(R.id.font_size_large).performClick();
        main.findViewById(R.id.font_type_serif).performClick();
        SharedPreferences font = main.getSharedPreferences("font_settings", 0);
        // All three are booleans defaulting to false, so each must have been written as true by
        // the clicks.
        assertTrue(font.getBoolean("color", false) && font.getBoolean("size", false) && font.getBoolean("type", false));

        runner.run(500);
        ListView list = Rows.list(main, CimlapFragment.class);
        TextView lead = text(list, LEAD);
        // 22 sp converted to pixels with this screen's display metrics, compared with a tolerance
        // of 0.1 px.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, main.getResources().getDisplayMetrics());
        assertEquals(sp, lead.getTextSize(), 0.1f);
        assertEquals(HVGApplication.SERIF, lead.getTypeface());

        Rows.tap(list, LEAD);
        // Gives the app two seconds to open the article, then six seconds of looper time for
        // delayed work, before taking the top activity.
        runner.run(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Activity article = runner.run(500);
        assertEquals(ContentActivity.class, article.getClass());
        shows(article, "Új kikötő épül a tengerparton");
        WebView page = article.findViewById(R.id.webView);
        String loaded = shadowOf(page).getLastLoadedUrl();
        // The article's page loads from the news server's path, with an apiKey query parameter
        // following.
        assertTrue(loaded, loaded.startsWith(runner.news.url() + "/vilag/uj-kikoto-epul-a-tengerparton?apiKey="));
        // Each of the three settings chosen earlier shows up as 1 in the URL fragment.
        assertTrue(loaded, loaded.contains("#font-size=1&font-style=1&read-mode=1"));

        article.findViewById(R.id.footer_share).performClick();
        // Sharing goes through a chooser, and the real send intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(runner.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the article URL followed by a space.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(runner.news.url() + "/vilag/uj-kikoto-epul-a-tengerparton "));

        page.scrollTo(0, 400);
        assertEquals(400, page.getScrollY());
        article.findViewById(R.id.footer_up).performClick();
        // Scrolling back to the top may be animated, so two seconds of looper time pass before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, page.getScrollY());
    }
}
