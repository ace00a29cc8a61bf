/*
 * Drives the sign-in chooser's Google button under Robolectric. A made-up sign-in result carrying
 * a server auth code is fed back to the chooser, and the test then waits on the runner's Google
 * and news servers. An unknown code must be rejected and leave the user signed out. A code the
 * Google server handed out must end signed in, with a Login analytics event and a social-login
 * request on the news server, and then return to the main screen.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Google button: the sign-in's server auth code goes to Google's token endpoint (the stand-in
 * behind the https proxy), its access token to the news server, which signs the user in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class GoogleSignInTest {
    /**
     * A fresh runner per test. tearDown stops it so servers and app state do not carry over into
     * the next test.
     */
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    private void signInWith(Activity chooser, String code) {
        chooser.findViewById(R.id.btn_google).performClick();
        // The button starts an activity for result, and the shadow records it so its intent can be
        // answered as if the sign-in screen had returned.
        ShadowActivity.IntentForResult google = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(google.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, code).putExtra(GoogleSignIn.EXTRA_EMAIL, "g@example.hu"));
    }

    private boolean loginLogged() {
        // Reads the analytics events recorded on the instance as name and params pairs. A Login
        // event counts only when its params' text mentions google.
        for (Pair<String, Bundle> e : FirebaseAnalytics.getInstance(runner.app()).events) {
            if (e.first.equals("Login") && e.second.toString().contains("google")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theHandedOutCodeSignsInAndAnotherIsRefused() throws Exception {
        Activity main = runner.startApp();
        main.findViewById(R.id.login).performClick();
        Activity chooser = runner.run(500);

        signInWith(chooser, "4/ismeretlen");
        // Waits until the Google server has logged a request. Its log entries read as the code and
        // the HTTP status, so the unknown code appears with 400.
        runner.runUntil(() -> !runner.google.requests().isEmpty());
        assertEquals("[4/ismeretlen 400]", runner.google.requests().toString());
        runner.run(500);
        assertFalse(AppSharedPref.getInstance().isLoggedIn());

        // The runner's Google server issues a code for this address that its token endpoint will
        // then accept.
        String code = runner.google.signIn("g@example.hu");
        signInWith(chooser, code);
        // Both conditions are waited on together, since the stored sign-in and the analytics event
        // may be set at different moments.
        runner.runUntil(() -> AppSharedPref.getInstance().isLoggedIn() && loginLogged());
        assertTrue(AppSharedPref.getInstance().isLoggedIn());
        assertTrue(loginLogged());
        assertTrue(runner.news.requests().toString(), runner.news.requests().stream().anyMatch(r -> r.contains("social-login")));
        assertTrue(runner.run(500) instanceof MainActivity);
    }
}
