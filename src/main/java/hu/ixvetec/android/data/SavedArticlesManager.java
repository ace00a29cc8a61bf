/*
 * Tracks which articles are saved, as a boolean per article id in the savedArticles preferences.
 * setSaved records a change locally, flags trending items for refresh and mirrors the change to
 * the server through HVG360Manager. download replaces the local set with the server's list for a
 * logged-in user. setSavedLocale writes only locally, and the listener methods let screens react
 * to any change of the stored flags.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.ui.TrendingItem;

import java.util.List;

public class SavedArticlesManager {

	/**
	 * Initialised when the class loads, so the application context must already be available by
	 * then.
	 */
	private static SharedPreferences prefs = HVGApplication
			.getStaticApplicationContext().getSharedPreferences("savedArticles",
					Context.MODE_PRIVATE);

	public static synchronized boolean isSaved(final String id) {
		return prefs.getBoolean(id, false);
	}

	public static synchronized void setSaved(final String id, boolean saved) {
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(id, saved);
		edit.apply();
		
		TrendingItem.mNeedsRefresh = true;
		// Server results are ignored, so the local flag stays as set whatever the request returns.
		if (saved)
			HVG360Manager.myHvgPostSavedArticle(id, new HVG360Manager.ResultListener() {
				@Override
				public void onReceive(int status, Object extra) {
				}
			});
		else
			HVG360Manager.myHvgDeleteSavedArticle(id, new HVG360Manager.ResultListener() {
				@Override
				public void onReceive(int status, Object extra) {
				}
			});
	}
	
	/**
	 * Writes only the local flag, with no server call and no refresh flag; download uses it to
	 * apply the server's list.
	 */
	public static synchronized void setSavedLocale(final String id, boolean saved) {
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(id, saved);
		edit.apply();
	}

	public static synchronized void clearAll() {
		final SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.apply();
	}
	
	public static void download() {
		if (!AppSharedPref.getInstance().isLoggedIn())
			return;
		HVG360Manager.myHvgGetSavedArticles(new HVG360Manager.ResultListener() {
			@Override
			public void onReceive(int status, final Object extra) {
				// extra is read as the list of saved article ids. Clearing and rewriting run
				// together in one main-thread task, so the stored set ends up exactly the server's
				// list.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						clearAll();
						for (String s : (List<String>) extra) {
							setSavedLocale(s, true);
						}
					}
				});
				
			}
		});
	}
	
	public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

}
