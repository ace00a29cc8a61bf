/*
 * Helpers the reading tests share for working on screen. list finds the ListView inside a fragment
 * of a given class in the activity. tap finds the laid-out row whose text contains a string and
 * clicks it through the list, as a finger would. pull calls the swipe layout's refresh listener.
 * All of them fail with an assertion, or throw, when what they look for is not there.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import hu.ixvetec.android.AppRunner;
import java.lang.reflect.Field;

/** What the reading tests do on screen: find a list, tap the row showing a text, pull to refresh. */
final class Rows {
    private Rows() {
    }

    /**
     * Checks that the screen's visible text, as AppRunner collects it, contains the text, and puts
     * all of it in the failure message.
     */
    static void shows(Activity screen, String text) {
        String all = AppRunner.visibleText(screen);
        assertTrue(text + " in " + all, all.contains(text));
    }

    /** The list of the activity's fragment of that class. */
    static ListView list(Activity activity, Class<? extends Fragment> type) {
        // Returns the list of the first fragment of that class that has a view. A fragment whose
        // view has no android.R.id.list gives null.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the first shown row whose text contains the given text, as a finger on the list would. */
    static void tap(ListView list, String text) {
        // Only rows currently laid out are children of the list, so a row below the screen cannot
        // be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder all = new StringBuilder();
            texts(row, all);
            if (all.indexOf(text) >= 0) {
                // A child's index differs from its adapter position once the list has scrolled, so
                // the position is looked up from the row view.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("no row shows " + text);
    }

    /**
     * Appends the text of every TextView in the tree, each followed by a newline. A searched text
     * therefore matches within one view and never across two.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The pull-down gesture's end: the layout tells its listener. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reads the layout's private field mListener by reflection. If no listener is set,
        // onRefresh is called on null and throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
