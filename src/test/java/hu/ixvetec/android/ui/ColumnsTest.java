/*
 * Opens the "Itthon" column from the side menu, checks its paging, and then follows a label link
 * inside an article. The short screen keeps the later rows of the first page out of view, so the
 * visible text shows how far loading has gone. nextPages counts the column requests the news
 * server recorded beyond the first page. The test uses it to show that binding the loader row
 * twice asks for the next page only once.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Rows.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A column from the side menu with its pages; a label's articles from a link in an article. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a column's first page does not fit
public class ColumnsTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Counts Column.json requests that lack Until=0, the marker the first-page request carries;
     * each later page adds one.
     */
    private long nextPages() {
        return runner.news.requests().stream()
                .filter(r -> r.contains("/Articles/Column.json") && !r.contains("&Until=0&")).count();
    }

    @Test
    public void columnFromMenuPagesAndLabel() throws Exception {
        Activity main = runner.startApp();
        // Added after start, so they appear only when the column is fetched from the menu.
        runner.news.addArticles(20); // the column "itthon" now has more than a page
        main.findViewById(R.id.nav_btn_menu).performClick();
        runner.run(500);
        Rows.tap((ListView) main.findViewById(R.id.listView), "Itthon");
        Activity column = runner.run(2000);
        assertEquals(ColumnActivity.class, column.getClass());
        shows(column, "Felújítják a belvárosi villamosvonalat");
        String first = AppRunner.visibleText(column);
        // Only the top of the first page is visible: neither a later article nor "Hír 20" shows
        // yet.
        assertTrue(first, !first.contains("Erősödött a forint") && !first.contains("Hír 20"));

        // the loader row asks for the next page once, however often it is bound before the page is in
        ListView list = column.findViewById(android.R.id.list);
        long pages = nextPages();
        // The last position is the loader row. Binding it twice before any wait means both
        // bindings happen while the page request is still in flight.
        list.getAdapter().getView(list.getCount() - 1, null, list);
        list.getAdapter().getView(list.getCount() - 1, null, list);
        runner.run(1500);
        assertEquals(pages + 1, nextPages());

        // Scrolls to the end twice with a wait between, because the row count grows once the next
        // page arrives.
        list.setSelection(list.getCount() - 1);
        runner.run(1500);
        list.setSelection(list.getCount() - 1);
        runner.run(500);
        shows(column, "Hír 20");

        // a label link inside an article
        Rows.tap(list, "Hír 20");
        Activity article = runner.run(2000);
        WebView page = article.findViewById(R.id.webView);
        // Hands a label URL to the article's WebViewClient as if the page had linked to it; the
        // result must be a ColumnActivity for that label.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://ixvetec.hu/cimke/közlekedés");
        Activity label = runner.run(2000);
        assertEquals(ColumnActivity.class, label.getClass());
        shows(label, "Kerékpárút köti össze a két falut");
        String labelled = AppRunner.visibleText(label);
        // The newline in "Hír 1\n" keeps "Hír 10" to "Hír 20" from matching; none of the generated
        // articles may carry the label.
        assertTrue(labelled, labelled.contains("Felújítják a belvárosi villamosvonalat") && !labelled.contains("Hír 1\n"));
    }
}
