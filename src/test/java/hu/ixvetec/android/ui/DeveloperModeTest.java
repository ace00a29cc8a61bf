/*
 * Reaches the hidden developer screen through the feedback page. There it saves a settings URL the
 * test server does not serve, an API key and the test-push box. It then checks that the app
 * restarts on that URL and, after the download fails, shows an offer dialog different from the
 * password dialog. views collects views of one type in depth-first order, and the test relies on
 * that order to pick the first field, the first checkbox and the first plain button.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.Settings;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Developer mode: the feedback page's long press and password, the settings it keeps, the offer after a failed download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class DeveloperModeTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Adds matching views to the given list in pre-order, parent before its children, and returns
     * that list. Callers can therefore index the results by their layout order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    @Test
    public void theHiddenPageKeepsTheSettingsAndAFailedDownloadOffersItAgain() throws Exception {
        Activity main = runner.startApp();
        main.findViewById(R.id.nav_btn_menu).performClick();
        main.findViewById(R.id.radio_settings_feedback).performClick();
        runner.run(500);
        View send = main.findViewById(R.id.send);
        long t = SystemClock.uptimeMillis();
        // No UP follows, so the press stays down while the runner advances time.
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)); // held for 5 s
        runner.run(1500);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(password.isShowing());
        // The password dialog's first EditText takes the password.
        views(password.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("DEVELOPER_PASSWORD");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity developer = runner.run(1000);
        assertTrue(String.valueOf(developer), developer instanceof DeveloperActivity);

        // A path the test server does not serve, so the settings download is bound to fail.
        String missing = runner.news.url() + "/api/Nincs.json";
        View page = developer.getWindow().getDecorView();
        List<EditText> fields = views(page, EditText.class, new ArrayList<>());
        // By layout order, the first field is the settings URL and the second the API key; the
        // Settings asserts below confirm the mapping.
        fields.get(0).setText(missing);
        fields.get(1).setText("proba-kulcs");
        views(page, CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
        // CheckBox is a subclass of Button, so checkboxes are filtered out to reach the save
        // button.
        views(page, android.widget.Button.class, new ArrayList<>()).stream()
                .filter(b -> !(b instanceof CheckBox)).findFirst().get().performClick();
        assertEquals(missing, Settings.getSettingsUrl());
        assertEquals("proba-kulcs", Settings.getApiKey());
        assertTrue(Settings.getIsTestPush());

        // The app starts again on the new URL; the download fails and the password is asked again.
        Activity top = runner.run(5000);
        if (top instanceof GalleryActivity) {
            top.findViewById(R.id.closeButton).performClick();
            top = runner.run(3000);
        }
        assertTrue(String.valueOf(top), top instanceof MainActivity);
        // The static settingsError flag records that the settings download failed.
        assertTrue(DeveloperActivity.settingsError);
        Dialog offer = ShadowDialog.getLatestDialog();
        // Must be a new dialog that is showing, not the password dialog from before.
        assertTrue(offer != password && offer.isShowing());
        String text = "";
        // Joins the text of every TextView in the dialog, so the phrase is found wherever it sits.
        for (TextView v : views(offer.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            text += v.getText() + "\n";
        }
        assertTrue(text, text.contains("Settings JSON"));
    }
}
