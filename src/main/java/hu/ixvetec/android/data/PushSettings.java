/*
 * Keeps the list of push notification topics a user can toggle, shared statically by all
 * instances. Constructing a subclass either reports the cached list at once through
 * settingsRefreshed or starts SettingsDownloader. The downloader fetches the topics, marks each as
 * on when Pushwize already holds a tag with its key, sorts them by order and stores them in
 * SharedPreferences. If the download fails or comes back empty, the stored copy is used instead;
 * settingsError fires only when that is empty too. settingsRefreshed may run inside this
 * constructor, before the subclass constructor body.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.welvelin.pushwize.client.android.Pushwize;

import hu.ixvetec.android.HVGApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PushSettings {
	private static ArrayList<Setting> settings = new ArrayList<Setting>();

	/**
	 * Serializable because each setting is stored as Base64 of its Java serialization; the fixed
	 * serialVersionUID keeps stored copies readable across compatible builds.
	 */
	public static class Setting implements Serializable {
		private static final long serialVersionUID = -7276440063885367547L;
		public String key = "";
		public Integer group = 0;
		public String name = "";
		public Boolean value = false;
		public int order = 0;
	}

	/**
	 * edit is created once in the constructor and reused for every save.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;

	public PushSettings() {
		prefs = HVGApplication.getStaticApplicationContext()
				.getSharedPreferences("PushSettings", Context.MODE_PRIVATE);
		edit = prefs.edit();

		if (settings == null) {
			settings = new ArrayList<PushSettings.Setting>();
		}

		if (settings.size() > 0)
			settingsRefreshed();
		else
			refresh();
	}

	public abstract void settingsRefreshed();

	public abstract void notRegistered();

	public abstract void settingsError();

	public void refresh() {
		final SettingsDownloader sd = new SettingsDownloader();
		sd.execute(ApiManager.pushSettingsURL);
	}

	/**
	 * Values are read as the strings saveSettingsToPrefs wrote; an entry that can't be decoded is
	 * skipped. Entries come back in map order, not ordered by key or by the order field.
	 */
	private ArrayList<Setting> loadSettingsFromPrefs() {
		ArrayList<Setting> settings = new ArrayList<PushSettings.Setting>();
		Map<String, ?> prefsMap = prefs.getAll();
		for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(
						Base64.decode((String) entry.getValue(),
								Base64.NO_WRAP | Base64.CRLF));
				ObjectInputStream ois = new ObjectInputStream(bis);
				Object out;
				try {
					out = ois.readObject();
					ois.close();
					settings.add((Setting) out);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return settings;
	}

	private void saveSettingsToPrefs(ArrayList<Setting> settings) {
		// Keys are the list indexes 0, 1, 2 and so on; clearing first removes entries beyond the
		// new list's size.
		edit.clear();
		edit.commit();
		for (int i = 0; i < settings.size(); ++i) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(settings.get(i));
				oos.close();
				String serialSetting = Base64.encodeToString(bos.toByteArray(),
						Base64.NO_WRAP | Base64.CRLF);
				edit.putString("" + i, serialSetting);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		edit.commit();
	}

	public class SettingsDownloader extends
			AsyncTask<String, Integer, ArrayList<Setting>> {

		@Override
		protected ArrayList<Setting> doInBackground(String... url) {
			ArrayList<Setting> settings = new ArrayList<Setting>();
			String Url = url[0];
			BufferedReader r = null;
			StringBuilder total = null;
			try {
				URL urlx = new URL(Url);
				URLConnection urlConnection = urlx.openConnection();
				ApiManager.setUpUserAgent(urlConnection);

				InputStream in = urlConnection.getInputStream();
				r = new BufferedReader(new InputStreamReader(in));
				total = new StringBuilder();
				String line = null;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				String ts = total.toString();
				JSONArray settingsJson = new JSONObject(ts)
						.getJSONArray("Settings");
				// The device's current Pushwize tags give each setting its on/off state, while the
				// server list supplies the topics.
				Set<String> currentSettings = Pushwize.getInstance(
						HVGApplication.getStaticApplicationContext())
						.getTags();

				for (int i = 0; i < settingsJson.length(); ++i) {
					JSONObject settingJson = settingsJson.getJSONObject(i);
					String settingKey = settingJson.getString("Key");
					Integer group = settingJson.getJSONObject("Group").getInt("Id");
					String name = settingJson.getString("Name");
					// Key, Group.Id and Name are required, and a missing one makes the whole
					// download return null. Order defaults to 0.
					int order = settingJson.optInt("Order", 0);
					Setting set = new Setting();
					set.key = settingKey;
					set.group = group;
					set.name = name;
					set.order = order;
					set.value = currentSettings.contains(settingKey);

					settings.add(set);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// Sorts ascending by order; Collections.sort is stable, so equal orders keep server
			// order.
			Collections.sort(settings, new Comparator<Setting>() {

				@Override
				public int compare(Setting s1, Setting s2) {
					return new Integer(s1.order).compareTo(new Integer(
							s2.order));
				}
			});

			return settings;
		}

		@Override
		protected void onPostExecute(ArrayList<Setting> result) {
			super.onPostExecute(result);
			// Only a non-empty download overwrites the stored settings, so a failed or empty reply
			// never wipes the saved copy.
			if (result != null && result.size() != 0) {
				saveSettingsToPrefs(result);
			} else {
				result = loadSettingsFromPrefs();
			}

			if (result.size() == 0) {
				settingsError();
			} else {
				// The static list is replaced, so every PushSettings instance sees the new
				// settings.
				settings = result;
				settingsRefreshed();
			}
		}
	}

	public ArrayList<Setting> getSettings() {
		return settings;
	}

	/**
	 * Changes every setting with that key in memory only; nothing is written to preferences or
	 * sent to Pushwize here.
	 */
	public void setValue(String key, boolean value) {
		for (Setting s : settings) {
			if (s.key.contentEquals(key)) {
				s.value = value;
			}
		}
	}
}
