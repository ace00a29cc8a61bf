/*
 * Checks that the app reports to three analytics services, each of which lists here what it
 * received so the test can read it. Both recorders are cleared before the app starts, so only this
 * run's traffic counts. The test goes through the splash screen, a tab change, the menu and an
 * e-mail sign-in. After each step it checks the Gemius page names and the Firebase event bundles,
 * and at the end the customer.io identity and its push attribute.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;
import com.gemius.sdk.audience.AudienceEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvelin.pushwize.client.android.Pushwize;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import io.customer.sdk.CustomerIO;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page names to Gemius, events to Firebase analytics, the signed-in user to customer.io. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AnalyticsTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Collects the page parameter of every Gemius event sent so far, in order of sending. It also
     * asserts that each event carries the script identifier from the settings.
     */
    private static List<String> pages() {
        List<String> pages = new ArrayList<>();
        for (AudienceEvent e : AudienceEvent.SENT) {
            assertEquals("stand-in-gemius", e.scriptIdentifier); // the settings document's key
            pages.add(e.extraParameters.get("page"));
        }
        return pages;
    }

    /**
     * Returns the bundle of the first logged event with this name, so a repeated event is checked
     * by its earliest occurrence. Fails if the event was never logged.
     */
    private Bundle event(String name) {
        for (Pair<String, Bundle> e : FirebaseAnalytics.getInstance(runner.app()).events) {
            if (e.first.equals(name)) {
                return e.second;
            }
        }
        throw new AssertionError(name + " not logged");
    }

    @Test
    public void pagesEventsAndTheSignedInUserReachTheirServices() throws Exception {
        AudienceEvent.SENT.clear();
        FirebaseAnalytics.getInstance(runner.app()).events.clear();
        Activity main = runner.startApp();
        assertTrue(pages().toString(), pages().contains("SPLASH_SCREEN"));
        // Before anyone signs in, the user_data event reports a guest.
        assertEquals("guest", event("user_data").getString("login_status"));

        ViewPager pager = ((MainActivity) main).mViewPager;
        // Moves one tab to the right of the current one; that tab's title must then appear both as
        // a Gemius page and as the event label.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        runner.run(500);
        assertTrue(pages().toString(), pages().contains("FRISS")); // the tab title as the strip shows it
        assertEquals("FRISS", event("OpenHeaderTab").getString("LABEL"));
        main.findViewById(R.id.nav_btn_menu).performClick();
        // Called only for its check that MenuOpen was logged.
        event("MenuOpen");

        runner.news.addUser("olvaso@example.org", "jelszo123");
        Activity login = runner.start(new Intent(runner.app(), HVGEmailLoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText("olvaso@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("jelszo123");
        login.findViewById(R.id.btn_login).performClick();
        // Sign-in completes asynchronously, so this polls up to 30 times at 100 ms each, about 3 s
        // in all, until customer.io has an identifier.
        for (int i = 0; i < 30 && CustomerIO.instance().identifier == null; i++) {
            runner.run(100);
        }
        assertEquals("email", event("Login").getString("LABEL"));
        assertTrue(CustomerIO.instance().identifier.length() > 0);
        // The push device secret must be stored on the identified customer.io user as an
        // attribute.
        assertEquals(Pushwize.getInstance(runner.app()).getDeviceSecret(),
                CustomerIO.instance().attributes.get("pushwize_device_secret"));
    }
}
