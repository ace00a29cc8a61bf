/*
 * Signs in by e-mail through the header's login icon and checks each outcome on the way. The icon
 * starts with the login drawable and opens HVGLoginActivity, which leads on to
 * HVGEmailLoginActivity. Empty fields are refused locally, a wrong password shows the 401 message,
 * and the right password finishes the login screen. The login result is then passed back to the
 * chooser by hand with returnResult. Only after that does the chooser finish and the header switch
 * to the logout drawable.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static hu.ixvetec.android.ui.Steps.*;

/** Sign-in by e-mail from the header's login icon: empty fields, the 401 message, the token kept and seen by the header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EmailSignInTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void emailSignInKeepsTheTokenAndTheHeaderShowsIt() throws Exception {
        Activity main = runner.startApp();
        runner.news.addUser("anna@example.hu", "titok");
        ImageView icon = main.findViewById(R.id.login);
        assertEquals(R.drawable.login_hvg, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        Activity chooser = runner.run(500);
        assertTrue(chooser instanceof HVGLoginActivity);
        chooser.findViewById(R.id.btn_email).performClick();
        Activity login = runner.run(500);
        assertTrue(login instanceof HVGEmailLoginActivity);

        // an empty field is refused before anything is sent
        type(login, R.id.password, "titok");
        login.findViewById(R.id.btn_login).performClick();
        // The e-mail field is still empty here, so the format error shows even though a password
        // is present.
        assertShown(login, R.string.email_format_error);
        type(login, R.id.email, "anna@example.hu");
        type(login, R.id.password, "");
        login.findViewById(R.id.btn_login).performClick();
        assertShown(login, R.string.password_error);
        // Neither refusal sent a login request to the server.
        assertFalse(runner.news.requests().toString().contains("/auth/login"));

        type(login, R.id.password, "rossz");
        login.findViewById(R.id.btn_login).performClick();
        runner.run(1000);
        assertShown(login, R.string.login_401);
        // A rejected login stores no signed-in state.
        assertFalse(AppSharedPref.getInstance().isLoggedIn());

        type(login, R.id.password, "titok");
        login.findViewById(R.id.btn_login).performClick();
        runner.run(1000);
        // Once the server accepts, the login screen finishes itself.
        assertTrue(login.isFinishing());
        returnResult(chooser, login);
        assertTrue(chooser.isFinishing());
        assertTrue(AppSharedPref.getInstance().isLoggedIn());
        // The same icon view now shows the logout drawable, so the header picked up the stored
        // token without being recreated.
        assertEquals(R.drawable.logout_hvg, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // signed in, the icon leads to the user's own feed
        icon.performClick();
        assertTrue(runner.run(1000) instanceof MyHVGActivity);
    }
}
