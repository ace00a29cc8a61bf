/*
 * Works through a gallery reached from the front page. First, the column label on a front-page row
 * must open ColumnActivity for that column's id. Then the gallery row opens GalleryActivity, whose
 * pager holds the pictures followed by a closing page. The caption must follow the pager's
 * position. On the closing page, share must send the gallery link, review must return to the first
 * page, and next must open the following gallery. Its list button must lead back to MainActivity
 * on the front-page tab.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A gallery from its front-page row: pictures with captions, the page indicator, the last page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class GalleryTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void picturesCaptionsAndLastPage() throws Exception {
        Activity main = runner.startApp();

        // a tap on the row's column label opens the column
        ListView rows = Rows.list(main, CimlapFragment.class);
        View label = null;
        // Scans rows from the top for the first whose rovat label is shown. The loop has no upper
        // bound, so if no label shows, getChildAt returns null and the test fails with a
        // NullPointerException.
        for (int i = 0; label == null || !label.isShown(); i++) {
            label = rows.getChildAt(i).findViewById(R.id.rovat);
        }
        long t = SystemClock.uptimeMillis();
        // A raw down and up at (2, 2), inside the label's top-left corner, make the tap on the
        // label itself rather than on its row.
        label.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        label.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2, 2, 0));
        Activity column = runner.run(2000);
        assertEquals(ColumnActivity.class, column.getClass());
        assertEquals("nagyitas", column.getIntent().getStringExtra("ColumnId"));
        // Goes back to MainActivity for the gallery row.
        runner.back();

        // The list is looked up again after going back.
        Rows.tap(Rows.list(main, CimlapFragment.class), "Ősz a hegyekben");
        Activity gallery = runner.run(2000);
        assertEquals(GalleryActivity.class, gallery.getClass());
        ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount()); // four pictures and the last page
        TextView caption = gallery.findViewById(R.id.lead);

        // the indicator follows the pager and hands the page on to the gallery
        pager.setCurrentItem(1);
        runner.run(500);
        assertEquals("Vörös és sárga lombok", caption.getText().toString());
        pager.setCurrentItem(3);
        runner.run(500);
        assertEquals("Pihenő a patak partján", caption.getText().toString());

        pager.setCurrentItem(4);
        runner.run(500);
        gallery.findViewById(R.id.gallery_share).performClick();
        // Share starts a chooser, and the actual share intent is carried inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(runner.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("osz-a-hegyekben"));
        gallery.findViewById(R.id.gallery_review).performClick();
        // Review must move the pager back to the first page.
        assertEquals(0, pager.getCurrentItem());

        pager.setCurrentItem(4);
        runner.run(500);
        gallery.findViewById(R.id.gallery_next).performClick();
        Activity next = runner.run(2000);
        assertEquals(GalleryActivity.class, next.getClass());
        // The next gallery's title appears in its content view.
        assertEquals("Régi mesterségek vására", ((TextView) next.findViewById(R.id.content)).getText().toString());

        // the list goes back to the main screen's front page
        ViewPager nextPager = next.findViewById(R.id.pager);
        // Goes to the last page of the next gallery, whatever its page count.
        nextPager.setCurrentItem(nextPager.getAdapter().getCount() - 1);
        runner.run(500);
        next.findViewById(R.id.gallery_list).performClick();
        Activity list = runner.run(2000);
        assertEquals(MainActivity.class, list.getClass());
        ViewPager tabs = list.findViewById(R.id.pager);
        // The main pager's adapter loops its pages; getRealPosition maps the raw current item back
        // to a tab index, and 0 is the front page.
        assertEquals(0, ((InfinitePagerAdapter) tabs.getAdapter()).getRealPosition(tabs.getCurrentItem()));
    }
}
