/*
 * Keeps bookmark flags in a private SharedPreferences file named "bookmark", with one boolean per
 * content web id. Writes commit synchronously, reads default to false, and listeners registered
 * here see every change to that file.
 */
package hu.ixvetec.android.data;

import android.app.Activity;
import android.content.SharedPreferences;

import hu.ixvetec.android.HVGApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BookmarkManager {

	private SharedPreferences prefs;
	private ArrayList<Content> allContents;
	
	public BookmarkManager()
	{
		prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("bookmark", Activity.MODE_PRIVATE);
	}
	
	public boolean isBookmarked(String webId)
	{
		return prefs.getBoolean(webId, false);
	}
	
	public void setBookmarked(String webId, boolean bookmarked)
	{
		SharedPreferences.Editor editor = prefs.edit();
		// Unbookmarking stores false rather than removing the key, so the id stays in the file and
		// getAllBookmarkedId filters it out.
		editor.putBoolean(webId, bookmarked);
		editor.commit();
	}
	
	public void clearAll()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
	
	public ArrayList<String> getAllBookmarkedId()
	{
		HashMap<String, ?> map = (HashMap<String, ?>)prefs.getAll();
		Set<String> ids = map.keySet();
		ArrayList<String> ret = new ArrayList<String>();
		for( String id : ids )
		{
			// Assumes every stored value is a Boolean, which holds while setBookmarked is the only
			// writer to this file.
			if ( (Boolean)map.get(id) )
				ret.add(id);
		}
		return ret;
	}
	
	public void setOnPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public void clearOnPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	
	
}
