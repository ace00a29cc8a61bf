/*
 * loadZones either calls fetch directly or runs it on a new thread; fetch makes one GET for all
 * requested ids, parses every zone and then reports through the abstract callbacks, posted to the
 * main looper in the asynchronous case. The callbacks fire in a fixed order: zoneError alone on
 * any failure, otherwise zoneFetched for each zone and then allZoneFetched once with the full
 * list, which may be empty.
 */
package hu.ixvetec.android.data;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import hu.ixvetec.android.Functions;

import java.io.BufferedInputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads ad zones from the ad zone server. Its address is the "adzones" entry of the settings'
 * CustomPages (stored by Settings.SettingsAsyncTask); the request is
 * GET &lt;adzones&gt;?zones=id1,id2 and the answer {"Zones":[{Id, Url, Image, Width, TrackingUrl,
 * CustomTrackingUrl}]} holds the requested zones that the server knows; a PR zone also holds its
 * sponsored article: Caption, Lead, ReleaseDate (epoch seconds), DefaultImageId, ColumnWebId, WebId.
 */
public abstract class AdverticumAPI
{
	private static final String AD_ZONE_SERVER = "adzones";

	public static class Zone implements Serializable
	{
		public String id;
		/** click target */
		public String url;
		/** creative */
		public String image;
		public int width;
		public String trackingUrl;
		/** null when the zone has none */
		public String customTrackingUrl;
		/** a PR zone's sponsored article (caption null for other zones), released at releaseDate (ms) */
		public String caption;
		public String lead;
		public long releaseDate;
		public String imageId;
		public String columnWebId;
		public String webId;
	}

	public abstract void zoneFetched(Zone zone);
	public abstract void allZoneFetched(ArrayList<Zone> zoneArray);
	public abstract void zoneError(String error);

	/**
	 * With async the zones are fetched on a new thread and the callbacks run on the main thread;
	 * without it they are fetched and reported on the calling thread, which must not be the main
	 * one.
	 */
	public void loadZones(final String[] zoneIds, boolean async)
	{
		if (!async)
		{
			fetch(zoneIds, false);
			return;
		}
		// Each asynchronous call starts a thread of its own.
		new Thread(() -> fetch(zoneIds, true)).start();
	}

	private void fetch(String[] zoneIds, boolean onMainThread)
	{
		final ArrayList<Zone> zones = new ArrayList<>();
		String error = null;
		try
		{
			String server = Settings.getSettingByName(AD_ZONE_SERVER);
			// A missing server takes the same error path as a failed request.
			if (TextUtils.isEmpty(server))
				throw new Exception("no ad zone server in the settings");

			// Commas are left unescaped so they separate the ids: ids 12 and 34 give ?zones=12,34,
			// while a space inside an id would be percent-encoded.
			HttpURLConnection conn = (HttpURLConnection) new URL(server + "?zones=" + Uri.encode(TextUtils.join(",", zoneIds), ",")).openConnection();
			ApiManager.setUpUserAgent(conn);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("ad zone server answered " + conn.getResponseCode());

			JSONArray list = new JSONObject(Functions.getBytes(new BufferedInputStream(conn.getInputStream()))).getJSONArray("Zones");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject o = list.getJSONObject(i);
				Zone zone = new Zone();
				// Id is required: one zone without it fails the whole answer.
				zone.id = o.getString("Id");
				zone.url = o.optString("Url", null);
				zone.image = o.optString("Image", null);
				zone.width = o.optInt("Width");
				zone.trackingUrl = o.optString("TrackingUrl", null);
				zone.customTrackingUrl = o.optString("CustomTrackingUrl", null);
				// The isNull check matters because org.json's optString turns an explicit JSON
				// null into the text "null", which would make the zone look like a PR zone.
				zone.caption = o.isNull("Caption") ? null : o.optString("Caption", null);
				zone.lead = o.optString("Lead");
				// Seconds to milliseconds: 90 becomes 90000; a missing value gives 0.
				zone.releaseDate = o.optLong("ReleaseDate") * 1000;
				zone.imageId = o.optString("DefaultImageId");
				zone.columnWebId = o.optString("ColumnWebId");
				zone.webId = o.optString("WebId");
				zones.add(zone);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Prefixing "" keeps error non-null even when the exception has no message, since null
			// here means success.
			error = "" + e.getMessage();
		}

		final String finalError = error;
		Runnable report = () -> {
			if (finalError != null)
			{
				zoneError(finalError);
				return;
			}
			for (Zone zone : zones)
				zoneFetched(zone);
			allZoneFetched(zones);
		};
		// The Handler is tied to the main looper, so the report runs there whatever thread
		// fetched.
		if (onMainThread)
			new Handler(Looper.getMainLooper()).post(report);
		else
			report.run();
	}
}
