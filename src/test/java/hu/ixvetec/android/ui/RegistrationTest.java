/*
 * Walks through the account screens with the news server's user list as the other side. An address
 * already on the server makes registration fail with the 409 message. A new address then signs the
 * user in and returns to the main screen. The test then covers the password reminder, the profile
 * link carrying the access token, logout, and deleting a freshly signed-in account. It checks both
 * the app's signed-in state and the requests the server recorded.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static hu.ixvetec.android.ui.Steps.*;

/** Registration from the sign-in screen (409), the password reminder, and the settings menu's profile link, logout and account deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class RegistrationTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void registrationReminderLogoutAndDeletion() throws Exception {
        Activity main = runner.startApp();
        // Adding this user first makes the later registration with the same address a conflict.
        runner.news.addUser("bela@example.hu", "regi");
        main.findViewById(R.id.login).performClick();
        Activity chooser = runner.run(500);
        chooser.findViewById(R.id.btn_register).performClick();
        Activity register = runner.run(500);
        assertTrue(register instanceof HVGEmailRegistrationActivity);
        type(register, R.id.email, "bela@example.hu");
        type(register, R.id.password, "uj");
        type(register, R.id.password_again, "uj");
        register.findViewById(R.id.btn_register).performClick();
        runner.run(1000);
        // The registration screen stays open and shows the conflict message.
        assertShown(register, R.string.registration_409);

        // Only the address changes; the two typed passwords are still in their fields.
        type(register, R.id.email, "cili@example.hu");
        register.findViewById(R.id.btn_register).performClick();
        // run(3000) returns the activity on top once registration has finished.
        Activity top = runner.run(3000);
        assertTrue(top instanceof MainActivity);
        assertTrue(AppSharedPref.getInstance().isLoggedIn());

        // the reminder, from the e-mail sign-in screen
        Intent i = new Intent(top, HVGEmailLoginActivity.class);
        Activity login = runner.start(i);
        login.findViewById(R.id.password_reminder).performClick();
        Activity reminder = runner.run(500);
        assertTrue(reminder instanceof HVGPasswordReminderActivity);
        type(reminder, R.id.email, "bela@example.hu");
        reminder.findViewById(R.id.btn_send).performClick();
        runner.run(1000);
        // The server records the address of each reminder requested.
        assertEquals("[bela@example.hu]", runner.news.reminders().toString());
        // Confirming the dialog closes the reminder screen.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reminder.isFinishing());

        // the settings menu: profile link with the token, logout
        String token = AppSharedPref.getInstance().getAccessToken();
        top.findViewById(R.id.nav_btn_menu).performClick();
        top.findViewById(R.id.radio_settings_prefs).performClick();
        runner.run(1000);
        View profile = top.findViewById(R.id.profile);
        assertTrue(profile.isShown());
        profile.performClick();
        Intent view = shadowOf(runner.app()).getNextStartedActivity();
        // The profile link is the news server's profile page with the access token as a query
        // parameter.
        assertEquals(runner.news.url() + "/pages/profil?token=" + token, view.getDataString());
        top.findViewById(R.id.logout).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        runner.run(1500);
        assertFalse(AppSharedPref.getInstance().isLoggedIn());
        // The same profile view is hidden once logged out.
        assertFalse(profile.isShown());
        assertTrue(runner.news.requests().contains("DELETE /auth/logout"));

        // signed in again, the account is deleted and the user is gone from the server
        runner.news.addUser("dani@example.hu", "jelszo");
        Activity again = runner.start(new Intent(top, HVGEmailLoginActivity.class));
        type(again, R.id.email, "dani@example.hu");
        type(again, R.id.password, "jelszo");
        again.findViewById(R.id.btn_login).performClick();
        runner.run(1000);
        assertTrue(AppSharedPref.getInstance().isLoggedIn());
        // Whichever activity is on top after sign-in holds the side menu.
        Activity menu = runner.top();
        menu.findViewById(R.id.nav_btn_menu).performClick();
        menu.findViewById(R.id.radio_settings_prefs).performClick();
        runner.run(1000);
        menu.findViewById(R.id.accountDelete).performClick();
        // Deleting the account also asks for confirmation first.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        runner.run(1500);
        assertFalse(AppSharedPref.getInstance().isLoggedIn());
        assertTrue(runner.news.requests().contains("DELETE /auth/account"));
    }
}
