/*
 * Tests search from the side menu's box and from the results screen's own box. Each search sets
 * the box text, fires the search action and runs the app. The number of search requests the news
 * server recorded shows whether an empty box sent one. Matches show in the results, and a query
 * with no match shows the no-result view.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Rows.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search from the side menu's box: matching articles, the no-result view, an empty box searches nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SearchTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Counts recorded requests to the search endpoint. It counts all since start, so later checks
     * compare with an earlier count.
     */
    private long searches() {
        return runner.news.requests().stream().filter(r -> r.contains("/Search.json")).count();
    }

    /** Types into the box and presses search. */
    private Activity search(TextView box, String text) {
        box.setText(text);
        // Fires the search action, as the keyboard's search key does.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Returns the activity on top after 1.5 seconds, which tells whether a results screen
        // opened.
        return runner.run(1500);
    }

    @Test
    public void matchesNoResultAndEmptyBox() throws Exception {
        Activity main = runner.startApp();
        main.findViewById(R.id.nav_btn_menu).performClick();
        runner.run(500);
        // An empty box leaves the main screen on top.
        assertSame(main, search((TextView) main.findViewById(R.id.search), ""));
        assertEquals(0, searches());

        Activity results = search((TextView) main.findViewById(R.id.search), "villamos");
        assertEquals(SearchActivity.class, results.getClass());
        shows(results, "Felújítják a belvárosi villamosvonalat");
        assertEquals(View.GONE, results.findViewById(R.id.no_result).getVisibility());

        // The results screen has its own search box inside topContainer.
        search(results.findViewById(R.id.topContainer).findViewById(R.id.search), "tengeralattjáró");
        assertEquals(View.VISIBLE, results.findViewById(R.id.no_result).getVisibility());
        long before = searches();
        search(results.findViewById(R.id.topContainer).findViewById(R.id.search), "");
        // Compared with the count taken just before, since the two earlier searches were already
        // recorded.
        assertEquals(before, searches());
    }
}
