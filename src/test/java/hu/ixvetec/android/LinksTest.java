/*
 * Opens each kind of outside link as an ACTION_VIEW intent once the app is running, and checks
 * which screen ends on top and what text it shows. open() lets network work run, then advances the
 * main looper's clock past the article view's 5 s reveal delay, and only then takes the top
 * activity. tab() maps the infinite pager's item to a real tab, and shows() asserts against all
 * the visible text of a screen. The qualifier gives a tall screen, so lists lay out more rows at
 * once.
 */
package hu.ixvetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import hu.ixvetec.android.ui.ColumnActivity;
import hu.ixvetec.android.ui.ContentActivity;
import hu.ixvetec.android.ui.GalleryActivity;
import hu.ixvetec.android.ui.MainActivity;
import hu.ixvetec.android.ui.SearchActivity;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Links tapped outside the app reach HvgURLReceiver, which hands them to the main screen's router. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class LinksTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    private Activity open(String link) {
        // The intent has no component, as a browser or another app would send it, so the app's
        // link receiver must resolve the target.
        runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        runner.run(2000);
        // the article view shows its page when the page has loaded, or after 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return runner.run(500);
    }

    private static int tab(Activity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        return ((InfinitePagerAdapter) pager.getAdapter()).getRealPosition(pager.getCurrentItem());
    }

    private static void shows(Activity screen, String text) {
        String all = AppRunner.visibleText(screen);
        // The failure message carries all the visible text, so a miss shows what was on screen
        // instead.
        assertTrue(text + " in " + all, all.contains(text));
    }

    @Test
    public void eachLinkFormOpensItsScreen() throws Exception {
        runner.startApp();

        Activity top = open("https://ixvetec.hu/itthon/felujitjak-a-belvarosi-villamosvonalat");
        assertEquals(ContentActivity.class, top.getClass());
        shows(top, "Felújítják a belvárosi villamosvonalat");

        // an article the server does not have: the error screen of a device that is online
        top = open("https://ixvetec.hu/nincs-ilyen-rovat/nincs-ilyen-cikk");
        assertEquals(ContentActivity.class, top.getClass());
        assertTrue(top.findViewById(R.id.server_fail).isShown());

        top = open("http://magazine.example/nagyitas/osz-a-hegyekben");
        assertEquals(GalleryActivity.class, top.getClass());
        shows(top, "Ősz a hegyekben");

        top = open("https://news.example/kereses?mit=forint");
        assertEquals(SearchActivity.class, top.getClass());
        shows(top, "Erősödött a forint");

        top = open("https://m.portal.example/vilag");
        assertEquals(ColumnActivity.class, top.getClass());
        String column = AppRunner.visibleText(top);
        assertTrue(column, column.contains("Új kikötő épül a tengerparton"));
        // The column screen must hold only its own column's articles, so the forint article from
        // the economy column must be absent.
        assertTrue(column, !column.contains("Erősödött a forint"));

        // The main screen's tabs: 1 latest by day, 2 videos (SectionsPagerAdapter.getItem).
        top = open("https://ixvetec.hu/videok");
        assertEquals(MainActivity.class, top.getClass());
        assertEquals(2, tab(top));
        shows(top, "Így készül az új villamos");

        // Builds the date two days back in the yyyy.MM.dd form that the frisshirek link path uses;
        // 86400000 ms is one day.
        String twoDaysAgo = new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        top = open("https://ixvetec.hu/frisshirek/" + twoDaysAgo);
        assertEquals(1, tab(top));
        // The day tab heads its list with the same date in Hungarian long form, "yyyy. MMMM dd.",
        // with the month name spelled out.
        shows(top, new SimpleDateFormat("yyyy. MMMM dd.", new Locale("hu")).format(new Date(System.currentTimeMillis() - 2 * 86400000L)));
        shows(top, "Kerékpárút köti össze a két falut");
    }
}
