/*
 * Drives the sign-in chooser under Robolectric and answers for the Facebook and Google sign-in
 * screens, which nothing answers here, by handing results to the chooser with receiveResult. Three
 * attempts run in order on the same chooser, and the sign-in state is read from the AppSharedPref
 * singleton after each one.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import android.os.Looper;
import static hu.ixvetec.android.ui.Steps.*;

/**
 * The Facebook button: a token the sign-in hands back goes on to the server, which signs in only a
 * token it accepts. The Google button asks for a sign-in with a server auth code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SocialSignInTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own runner, which
     * tearDown stops.
     */
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void facebookSignInGoesOnWithTheTokenItHandsBack() throws Exception {
        Activity main = runner.startApp();
        main.findViewById(R.id.login).performClick();
        // All later taps and results go to the activity that run hands back after the login tap.
        Activity chooser = runner.run(500);
        chooser.findViewById(R.id.btn_facebook).performClick();
        // Popping this recorded start empties the queue, so the pop after the Google tap gets the
        // Google request and not this one.
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, request.getAction());

        // a token the server does not know signs no one in
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-ismeretlen").putExtra(LoginManager.EXTRA_PROFILE, "{\"email\":\"e@example.hu\"}"));
        // Gives the app time to send the token to runner.news and handle its refusal before the
        // state is read.
        runner.run(1000);
        assertFalse(AppSharedPref.getInstance().isLoggedIn());
        assertFalse(chooser.isFinishing());

        // Google: the sign-in is asked for; a result without an account signs no one in
        chooser.findViewById(R.id.btn_google).performClick();
        ShadowActivity.IntentForResult google = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(113, google.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, google.intent.getAction());
        assertEquals(chooser.getString(R.string.googleplus_web_id), google.intent.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
        // An empty result has neither an ID token nor a server auth code, so the GoogleSignIn stub
        // reports it as canceled.
        shadowOf(chooser).receiveResult(google.intent, Activity.RESULT_CANCELED, new Intent());
        // Idling runs the work that the result posted, without the timed wait of runner.run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSharedPref.getInstance().isLoggedIn());

        // Only from here does runner.news accept this token for this e-mail, which matches the
        // profile sent below.
        runner.news.acceptProviderToken("facebook", "fb-123", "e@example.hu");
        chooser.findViewById(R.id.btn_facebook).performClick();
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-123").putExtra(LoginManager.EXTRA_PROFILE, "{\"email\":\"e@example.hu\"}"));
        runner.run(1000);
        assertTrue(AppSharedPref.getInstance().isLoggedIn());
        assertTrue(chooser.isFinishing());
    }
}
