/*
 * Helpers that act as the user on screen and check what the app did, plus send and get, which
 * reach the server over HTTP without going through the app. Only answerDialog idles the main
 * looper, and only signIn waits with runner.run; the other screen helpers leave waiting to the
 * caller. tapText finds text with views, then climbs to whatever takes the tap.
 */
package hu.ixvetec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import org.robolectric.shadows.ShadowDialog;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** What the user does on the account screens, shared by the account and premium tests. */
final class Steps {
    private Steps() {
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void assertShown(Activity a, int message) {
        // isShown is true only when this view and every ancestor are visible and attached, so a
        // hidden error fails here even if its text matches.
        TextView error = a.findViewById(R.id.error);
        assertTrue(error.isShown());
        assertEquals(a.getString(message), error.getText().toString());
    }

    /** Hands the finished activity's result to the one that started it, as the system does. */
    static void returnResult(Activity caller, Activity callee) {
        // The callee's own starting intent is the key that picks out the caller's request, so the
        // caller must have started the callee for a result with that same intent.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Taps the latest dialog's button. */
    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A registered user signs in on the e-mail screen; returns the token the app keeps. */
    static String signIn(AppRunner runner, Activity from, String email, String password) {
        Activity login = runner.start(new Intent(from, HVGEmailLoginActivity.class));
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.btn_login).performClick();
        runner.run(1000);
        // A sign-in that fails breaks here, not later in the caller.
        assertTrue(AppSharedPref.getInstance().isLoggedIn());
        return AppSharedPref.getInstance().getAccessToken();
    }

    /** The shown views under root that pass. */
    static List<View> views(View root, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        // A view that is not shown is skipped together with all its children; the rest are visited
        // parent before children, so the results come in that order.
        if (root.isShown()) {
            if (p.test(root)) {
                out.add(root);
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    out.addAll(views(((ViewGroup) root).getChildAt(i), p));
                }
            }
        }
        return out;
    }

    /** Taps the shown text, as a finger on it would: the nearest view around it that takes taps. */
    static void tapText(Activity a, String text) {
        List<View> found = views(a.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
        assertTrue(text + " not shown", !found.isEmpty());
        View v = found.get(0);
        // Climbs to the nearest view with a click listener; a row of an AdapterView is instead
        // tapped as that list's item click at the row's position, the way the list handles a
        // finger on a row.
        while (!v.hasOnClickListeners()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The user's token from the server's sign-in, as another device of the user would get it. */
    static String serverToken(AppRunner runner, String email, String password) throws Exception {
        String body = "{\"user_name\":\"" + email + "\",\"password\":\"" + password + "\"}";
        // The server's answer must be JSON with a token field, or getString throws.
        return new org.json.JSONObject(send("POST", hu.ixvetec.android.data.Settings.getHVG360AuthenticationBaseURL()
                + hu.ixvetec.android.data.ApiManager.hvg360LoginPassword, body)).getString("token");
    }

    static String send(String method, String url, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException for an error status, so a refused request fails the
        // test instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
