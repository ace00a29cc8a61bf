/*
 * Checks the latest-news tab on a screen short enough that a day's first page overflows. It steps
 * the date header back and forth with the arrow buttons, picks a day from the calendar popup, and
 * scrolls to the list end to load more of the day's items. It also checks CalendarPopup's day
 * counting across a clock change. Each check compares the header with day(n) and the text of the
 * rows currently laid out, so anything scrolled away is not seen.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The latest-news tab: today's list, the calendar's previous/next day and its popup, older items on scrolling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // the first page does not fit
public class LatestTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Formats the date n days before today in the header's Hungarian long form, so day(0) is today
     * and day(1) is yesterday.
     */
    private static String day(int daysBefore) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBefore);
        return new SimpleDateFormat("yyyy. MMMM dd.", new Locale("hu")).format(c.getTime());
    }

    /**
     * Reads only the ListView's attached children, so rows scrolled off or never laid out are
     * missing from the text.
     */
    private static String texts(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), out);
        }
        return out.toString();
    }

    /**
     * Walks the view tree depth first and adds one line per TextView, so each row contributes all
     * of its texts in order.
     */
    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Checks the header date first, then that the expected title is shown and the other day's
     * title is not. On failure the message prints the rows that were seen.
     */
    private static void check(ListView list, TextView date, int daysBefore, String has, String hasNot) {
        String rows = texts(list);
        assertTrue(date.getText().toString(), date.getText().toString().equals(day(daysBefore)));
        assertTrue(has + " in " + rows, rows.contains(has));
        assertTrue(hasNot + " in " + rows, !rows.contains(hasNot));
    }

    private void click(Activity main, int id) {
        main.findViewById(id).performClick();
        // 1500 ms of runner time lets the day's request finish and the list refill before anything
        // is checked.
        runner.run(1500);
    }

    @Test
    public void daysPreviousNextPopupAndOlderItems() throws Exception {
        Activity main = runner.startApp();
        ((MainActivity) main).scrollToPage(1, false);
        runner.run(1500);
        ListView list = Rows.list(main, FrissFragment.class);
        TextView date = main.findViewById(R.id.date);
        check(list, date, 0, "Erősödött a forint", "Olcsóbbak lettek a pékáruk");
        // The articles are added now so that the later return to today loads more than a page. The
        // day already on screen is unaffected.
        runner.news.addArticles(20); // today now has more than a page

        click(main, R.id.btnLeft);
        check(list, date, 1, "Olcsóbbak lettek a pékáruk", "Erősödött a forint");
        click(main, R.id.btnLeft);
        check(list, date, 2, "Kerékpárút köti össze a két falut", "Olcsóbbak lettek a pékáruk");
        click(main, R.id.btnRight);
        check(list, date, 1, "Olcsóbbak lettek a pékáruk", "Kerékpárút köti össze a két falut");

        // The popup shows yesterday's month: today is picked, or on the 1st the day before yesterday.
        click(main, R.id.openPopup);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        int dayOfMonth = yesterday.get(Calendar.DAY_OF_MONTH);
        boolean firstOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1;
        // Day buttons are found by their day number as view id. Worked case: on the 15th,
        // yesterday is the 14th and id 15 picks today. On 1 March, yesterday is 28 or 29 February,
        // so the id one lower picks the day before yesterday, which is still in the month shown.
        main.findViewById(R.id.days).findViewById(firstOfMonth ? dayOfMonth - 1 : dayOfMonth + 1).performClick();
        runner.run(1500);
        // From two days back, two steps right return to today, so both branches end at the same
        // check.
        if (firstOfMonth) {
            check(list, date, 2, "Kerékpárút köti össze a két falut", "Olcsóbbak lettek a pékáruk");
            click(main, R.id.btnRight);
            click(main, R.id.btnRight);
        }
        // The newline after Hír 1 keeps Hír 10 to Hír 19 from matching. Hír 20 must not be on the
        // first page yet.
        check(list, date, 0, "Hír 1\n", "Hír 20");

        // the end of the first page asks for the day's older items
        list.setSelection(list.getCount() - 1);
        runner.run(1500);
        list.setSelection(list.getCount() - 1);
        runner.run(500);
        // Hír 20 is now shown and yesterday's title is still absent, so the older items stayed
        // within today.
        check(list, date, 0, "Hír 20", "Olcsóbbak lettek a pékáruk");

        // a day picked across the spring clock change is as many days back as the calendar says
        Calendar before = Calendar.getInstance(TimeZone.getTimeZone("Europe/Budapest"));
        before.clear();
        before.set(2024, Calendar.MARCH, 30);
        Calendar after = (Calendar) before.clone();
        after.set(2024, Calendar.APRIL, 2);
        assertEquals(3, new CalendarPopup(main).getDaysBetweenDates(before.getTime(), after.getTime()));
    }
}
