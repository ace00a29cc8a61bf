/*
 * Runs the app end to end under Robolectric to check that an article flagged for adults goes
 * through AdultActivity before it reaches ContentActivity. The test reads the cover the test
 * server serves and marks that cover's first lead article as adult on the server. It then
 * relaunches the app so the front page carries the flag. frontPage finds the front-page list in
 * the main window, and tap clicks the row with the matching Content Id; both are used twice, once
 * for refusing and once for accepting. On acceptance, the gate's result is passed to MainActivity
 * by hand through its shadow.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.CimlapManager;
import hu.ixvetec.android.data.Content;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** An article for adults opens the gate first: no goes back, yes opens the article. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AdultGateTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so each test starts the app anew.
        runner.stop();
    }

    /**
     * Searches the view tree depth first and returns the first ListView whose adapter is a
     * CimlapManager. It returns null if there is none, so a missing front page shows up as a
     * NullPointerException inside tap.
     */
    private static ListView frontPage(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() instanceof CimlapManager) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = frontPage(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Content && id.equals(((Content) row).Id)) {
                // performItemClick needs the row's child view, and children are counted from the
                // first visible position. For row 7 with first visible 5, the view is
                // getChildAt(2); a row scrolled out of view gives a null view.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        // Reached only when no row carries that Id.
        throw new AssertionError(id + " not on the front page");
    }

    @Test
    public void anArticleForAdultsAsksFirst() throws Exception {
        runner.startApp();
        JSONObject lead;
        // The cover is read from the same URL the app uses, so the test follows whatever article
        // the server leads with rather than a fixed id.
        try (InputStream in = new URL(ApiManager.coverURL).openStream()) {
            lead = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("LeadArticles").getJSONObject(0);
        }
        String id = lead.getString("Id");
        runner.news.markAdult(id);
        // The mark is made on the server, so only a fresh load of the cover shows it.
        runner.launch(); // the next start loads the marked front page
        Activity main = runner.run(5000);
        // A gallery can open on top of the main screen at start; closing it and waiting again
        // brings MainActivity back.
        if (main instanceof GalleryActivity) {
            main.findViewById(R.id.closeButton).performClick();
            main = runner.run(3000);
        }
        assertTrue(String.valueOf(main), main instanceof MainActivity);

        tap(frontPage(main.getWindow().getDecorView()), id);
        Activity gate = runner.run(1000);
        assertTrue(String.valueOf(gate), gate instanceof AdultActivity);
        gate.findViewById(R.id.btnNo).performClick();
        // Refusing finishes the gate and leaves the same MainActivity instance on top.
        assertEquals(main, runner.run(500));

        tap(frontPage(main.getWindow().getDecorView()), id);
        gate = runner.run(1000);
        assertTrue(String.valueOf(gate), gate instanceof AdultActivity);
        gate.findViewById(R.id.btnYes).performClick();
        ShadowActivity shadow = shadowOf(gate);
        // The system hands the gate's answer back to the screen that asked.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Activities that main started for a result earlier are skipped until the request for
        // AdultActivity is found. If there is none, asked ends up null and the next step fails.
        while (asked != null && !asked.intent.getComponent().getClassName().equals(AdultActivity.class.getName())) {
            asked = shadowOf(main).getNextStartedActivityForResult();
        }
        shadowOf(main).receiveResult(asked.intent, shadow.getResultCode(), shadow.getResultIntent());
        // The accepted article must open with a URL ending in the lead's WebId.
        assertTrue(PushInAppTest.awaitStart(runner, ContentActivity.class, 2000).getStringExtra("url").endsWith("/" + lead.getString("WebId")));
    }
}
