/*
 * Keeps one lazily created wrapper around the app's private preferences file, holding the access
 * token. Screens call isLoggedIn or getAccessToken to read it, and setAccessToken writes it, with
 * null on logout. Listeners registered here hear each write, because every write goes through the
 * same SharedPreferences object.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import hu.ixvetec.android.HVGApplication;

/**
 * Holds the signed-in user's access token in the private "AppSharedPref" preferences file. The
 * login listeners of the screens compare the changed key with "XXXXXX", so the token is stored
 * under that key: every login and logout fires them.
 */
public class AppSharedPref {

	/**
	 * Every token read and write uses this single key.
	 */
	private static final String ACCESS_TOKEN = "XXXXXX";

	/**
	 * Created on the first getInstance call and then shared for the life of the process.
	 */
	private static AppSharedPref instance;

	private SharedPreferences prefs;

	private AppSharedPref(Context context) {
		prefs = context.getSharedPreferences("AppSharedPref", Context.MODE_PRIVATE);
	}

	/**
	 * Uses the application context, so HVGApplication.onCreate must have run.
	 */
	public static synchronized AppSharedPref getInstance() {
		if (instance == null) {
			instance = new AppSharedPref(HVGApplication.getStaticApplicationContext());
		}
		return instance;
	}

	/**
	 * An empty token (a reply without one) counts as logged out, like a missing one.
	 */
	public boolean isLoggedIn() {
		return !TextUtils.isEmpty(getAccessToken());
	}

	public String getAccessToken() {
		// Returns null when no token was ever stored or it was removed.
		return prefs.getString(ACCESS_TOKEN, null);
	}

	/**
	 * null removes the token (logout), as putString does with a null value. commit writes before
	 * returning, so a caller that reads the token right after setting it gets the new value.
	 */
	public void setAccessToken(String accessToken) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ACCESS_TOKEN, accessToken);
		editor.commit();
	}

	/**
	 * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference.
	 */
	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Registers on the same prefs object that setAccessToken writes to, so each login and
		// logout triggers it.
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
