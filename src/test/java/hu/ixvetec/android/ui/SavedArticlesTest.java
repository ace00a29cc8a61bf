/*
 * Checks bookmarking on the main screen and on the screen its login button opens once the user is
 * signed in. Rows are matched by the article Id of the ContentItem that encloses each
 * BookmarkView. Taps are sent as real touch events, so the view's own touch handling runs. The
 * test checks each view's checked state and the saved list the server returns for the user's
 * token.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Saving an article: signed out the tap opens sign-in; signed in it reaches the server and every
 * view of the article shows it, also one on a screen behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SavedArticlesTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void savingReachesTheServerAndEveryViewOfTheArticle() throws Exception {
        Activity main = runner.startApp();
        // Takes the first bookmark found in view order on the main screen.
        BookmarkView first = bookmarks(main).get(0);
        String id = idOf(first);
        // Signed out, the tap opens the sign-in screen and leaves the bookmark unchecked.
        tap(first);
        Activity login = runner.run(500);
        assertTrue(login instanceof HVGLoginActivity);
        assertFalse(first.isChecked());
        login.finish();

        runner.news.addUser("anna@example.hu", "titok");
        // signIn returns the access token, which the saved-list URL needs.
        String token = signIn(runner, main, "anna@example.hu", "titok");
        runner.run(2000);
        // The view is looked up again by article Id after sign-in, not reused.
        BookmarkView onMain = viewOf(main, id);
        tap(onMain);
        runner.run(1000);
        assertTrue(onMain.isChecked());
        String saved = ApiManager.myHvgGetSavedArticlesUrl + "?token=" + token;
        // The server answers with a JSON list of saved Ids, here only the one article.
        assertEquals("{\"saved\":[\"" + id + "\"]}", get(saved));

        // the feed's saved filter shows it, saved; removing it there clears the view behind too
        main.findViewById(R.id.login).performClick();
        Activity feed = runner.run(2000);
        feed.findViewById(R.id.saved_articles).performClick();
        runner.run(1500);
        BookmarkView inFeed = viewOf(feed, id);
        // With the filter on, only the one saved article shows a bookmark.
        assertEquals(1, bookmarks(feed).size());
        assertTrue(inFeed.isChecked());
        tap(inFeed);
        runner.run(1000);
        assertFalse(inFeed.isChecked());
        // The main screen's view, behind the screen now on top, was cleared as well.
        assertFalse(onMain.isChecked());
        assertEquals("{\"saved\":[]}", get(saved));
    }

    private static List<BookmarkView> bookmarks(Activity a) {
        // views returns a list of plain Views, so the cast goes through List<?>. Every element
        // passed the BookmarkView check.
        return (List<BookmarkView>) (List<?>) views(a.getWindow().getDecorView(), v -> v instanceof BookmarkView);
    }

    /** The article of the row the view is in. */
    private static String idOf(View v) {
        ViewParent p = v.getParent();
        // Climbs the parents until a ContentItem is found. A view outside any row reaches null and
        // throws.
        while (!(p instanceof ContentItem)) {
            p = p.getParent();
        }
        return ((ContentItem) p).getContent().Id;
    }

    private static BookmarkView viewOf(Activity a, String id) {
        for (BookmarkView v : bookmarks(a)) {
            if (idOf(v).equals(id)) {
                return v;
            }
        }
        throw new AssertionError("no view of " + id);
    }

    /** A finger's tap: down, then up at once. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Both events fall at (2, 2) inside the view, and the release comes 20 ms after the press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2, 2, 0));
    }
}
