/*
 * Walks through the side menu's pages on one main screen and checks where each one leads and what
 * it stores. The column list opens a column screen. The preferences write the start tab and the
 * exit-question switch to the "settings" preferences file. Feedback and info start a mail chooser
 * and show the device id, help fills its text views, and info's help button opens a gallery. A
 * second main screen started at the end must read the stored choices back.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ColumnsManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The side menu's pages: columns, preferences (start tab, exit question), feedback, info and help. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsMenuTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * getRealPosition maps the endless pager's current item back to a tab index.
     */
    private static int realTab(Activity main) {
        ViewPager pager = ((MainActivity) main).mViewPager;
        return ((InfinitePagerAdapter) pager.getAdapter()).getRealPosition(pager.getCurrentItem());
    }

    @Test
    public void theMenuPagesRouteAndKeepTheirChoices() throws Exception {
        Activity main = runner.startApp();
        assertEquals(0, realTab(main)); // the front page by default
        main.onBackPressed(); // leaving asks first by default
        Dialog question = ShadowDialog.getLatestDialog();
        // By default, pressing back shows a dialog and leaves the activity running.
        assertTrue(question.isShowing() && !main.isFinishing());
        question.dismiss();
        main.findViewById(R.id.nav_btn_menu).performClick();
        runner.run(1000);

        // Columns: a column row opens that column.
        ListView columns = main.findViewById(R.id.listView);
        // sport stays -1 if no row is named Sport, and the last matching row wins.
        int sport = -1;
        for (int i = 0; i < columns.getAdapter().getCount(); i++) {
            Object row = columns.getAdapter().getItem(i);
            if (row instanceof ColumnsManager.Column && "Sport".equals(((ColumnsManager.Column) row).Name)) {
                sport = i;
            }
        }
        // A null view is passed, with the row index used as both position and id.
        columns.performItemClick(null, sport, sport);
        Activity column = runner.run(2000);
        assertTrue(String.valueOf(column), column instanceof ColumnActivity);
        // The column screen gets the column's web id as an extra.
        assertEquals("sport", column.getIntent().getStringExtra("ColumnWebId"));
        column.finish();
        runner.run(500);

        // Preferences: the start page choice and the exit question.
        main.findViewById(R.id.radio_settings_prefs).performClick();
        runner.run(1000);
        ((Spinner) main.findViewById(R.id.cimlapvalaszto)).setSelection(2); // Friss
        main.findViewById(R.id.exitSwitch).performClick();
        runner.run(500);
        SharedPreferences settings = runner.app().getSharedPreferences("settings", 0);
        // The spinner's position is stored as is under "cimlaplist".
        assertEquals(2, settings.getInt("cimlaplist", -1));
        assertTrue(settings.getBoolean("exitSwitcher", false));

        // Feedback: a mail to the address in the code.
        main.findViewById(R.id.radio_settings_feedback).performClick();
        runner.run(500);
        main.findViewById(R.id.send).performClick();
        Intent chooser = shadowOf(runner.app()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail's EXTRA_EMAIL holds exactly one address.
        assertArrayEquals(new String[] {"feedback@magazine.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Info: the device id and the help gallery.
        main.findViewById(R.id.radio_settings_info).performClick();
        runner.run(500);
        // The info page shows the id that HVGApplication.getHVGDeviceId returns.
        assertEquals(HVGApplication.getHVGDeviceId(), ((TextView) main.findViewById(R.id.text)).getText().toString());
        main.findViewById(R.id.btnHelp).performClick();
        Activity gallery = runner.run(2000);
        assertTrue(String.valueOf(gallery), gallery instanceof GalleryActivity);
        gallery.finish();
        runner.run(500);

        // Help: the pages of the settings document.
        main.findViewById(R.id.radio_settings_help).performClick();
        runner.run(500);
        assertTrue(((TextView) main.findViewById(R.id.impressum)).getText().toString().startsWith("Impresszum"));
        assertTrue(((TextView) main.findViewById(R.id.aszf)).getText().toString().startsWith("Súgó"));

        // The main screen opens on the chosen tab from then on.
        Activity again = runner.start(new Intent(runner.app(), MainActivity.class));
        assertEquals(1, realTab(again));
        // With exitSwitcher on, back closes the screen without a dialog.
        again.onBackPressed(); // and leaves without asking
        assertTrue(again.isFinishing());
    }
}
