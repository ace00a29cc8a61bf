/*
 * Checks that the push topic switches in the settings page mirror the library's tags, and that
 * flipping them changes the server's registration. It opens the page from the side menu only after
 * PushInAppTest.awaitTags has seen the default tags, so the switches start from a known state.
 * Each switch change is followed by awaitTags with the full expected set. The test ends with the
 * time-limit switch and the preference it writes.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.PushInAppTest.awaitTags;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import com.welvelin.pushwize.client.android.Pushwize;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Push topics in the settings: switches from the library's tags; a switch syncs its tag to the push server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PushTopicsTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Looks for the row by its exact label among the group's direct children and fails if no row
     * has it. Every child is cast to CheckedTextView, so any other kind of child throws.
     */
    private static CheckedTextView row(Activity a, int group, String name) {
        ViewGroup rows = a.findViewById(group);
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckedTextView t = (CheckedTextView) rows.getChildAt(i);
            if (t.getText().toString().equals(name)) {
                return t;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    @Test
    public void topicsFollowTheTagsAndASwitchSyncsItsTag() throws Exception {
        Activity main = runner.startApp();
        awaitTags(runner, "fontoshirek", "rendkivuli");
        main.findViewById(R.id.nav_btn_menu).performClick();
        main.findViewById(R.id.radio_settings_prefs).performClick();
        // Gives the settings page two seconds of app time to build its rows.
        runner.run(2000);

        assertTrue(row(main, R.id.notifications, "Rendkívüli hírek").isChecked());
        assertTrue(row(main, R.id.notifications, "Fontos hírek").isChecked());
        assertFalse(row(main, R.id.columnNotifications, "Sport").isChecked());

        row(main, R.id.columnNotifications, "Sport").performClick();
        // awaitTags compares the whole set, so this also proves the two earlier tags were kept.
        awaitTags(runner, "fontoshirek", "rendkivuli", "sport");
        assertTrue(Pushwize.getInstance(runner.app()).getTags().contains("sport"));

        // Every topic off: the tags go and push is switched off.
        row(main, R.id.columnNotifications, "Sport").performClick();
        row(main, R.id.notifications, "Fontos hírek").performClick();
        row(main, R.id.notifications, "Rendkívüli hírek").performClick();
        // With no arguments, awaitTags waits for an empty tag set. The registration it returns
        // must then report push as off.
        assertFalse(awaitTags(runner).pushEnabled);

        // The time limit is kept where the notification code reads it.
        View limit = main.findViewById(R.id.notificationTimeLimit);
        limit.performClick();
        assertTrue(((Checkable) limit).isChecked());
        // Preferences file "gcm" opened with mode 0 (private). The default false means a missing
        // key fails the check.
        assertTrue(runner.app().getSharedPreferences("gcm", 0).getBoolean("notificationTimeLimit", false)); // GcmBroadcastReceiver reads it there
    }

}
