/*
 * A list fragment showing videos from ApiManager.videoURL with column ads mixed in.
 * onActivityCreated attaches a VideoAdapter and calls load, which runs VideoLoaderTask; on success
 * the task replaces the static data list, clears adsManager, starts downloadColumnAds and redraws,
 * and on failure error shows the offline panel. When ads arrive, the adapter's
 * notifyDataSetChanged inserts banner and sponsor items into data before redrawing. After a
 * pull-to-refresh (startUpdate), the ad download also schedules trackAdvertisements, which calls
 * each ad zone's tracking URL on a background thread.
 */
package hu.ixvetec.android.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdsManager;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.Video;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoFragment extends BaseListFragment {

	/**
	 * Step that loadNext adds to page.
	 */
	private static final int PAGE_LIMIT = 20;
	/**
	 * Static, so the list is shared by every instance and outlives the fragment; the adapter reads
	 * it directly, each successful load replaces it and ads are inserted into it.
	 */
	public static ArrayList<Content> data = new ArrayList<Content>();
	private VideoAdapter adapter;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new VideoAdapter();
		setListAdapter(adapter);
		adapter.load();
	}

	/**
	 * Parses the capitalised-key format; any missing or mistyped field returns null so the caller
	 * skips that item.
	 */
	public static Content getVideoFromJSON(JSONObject json) {
		Video video = new Video();

		try {
			video.Title = json.getString("Title");
			video.MediaUrl = json.getString("MediaUrl");
			video.DefaultImageId = json.getString("DefaultImageId");
			video.Source = json.getString("Source");
			video.length = json.getInt("Length");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Content ret = new Content();
		// getItemViewType returns this view type directly.
		ret.uiViewType = Content.VIEW_TYPE_VIDEO;
		ret.video = video;

		return ret;
	}
	
	/**
	 * Parses the lowercase-key format: the media URL comes from the first entry of "sources", and
	 * stays unset if that array is empty; DefaultImageId receives the "image" value.
	 */
	public static Content getVideoFromJWJSON(JSONObject json) {
		Video video = new Video();

		try {
			video.Title = json.getString("title");
			JSONArray sources = json.getJSONArray("sources");
			if (sources != null && sources.length() > 0) {
				video.MediaUrl = sources.getJSONObject(0).getString("file"); 
			}
			video.DefaultImageId =  json.getString("image");
			video.length = json.getInt("duration");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Content ret = new Content();
		ret.uiViewType = Content.VIEW_TYPE_VIDEO;
		ret.video = video;

		return ret;
	}

	public class VideoLoaderTask extends AsyncTask<String, Integer, ArrayList<Content>> {

		@Override
		protected ArrayList<Content> doInBackground(String... params) {

			ArrayList<Content> result = new ArrayList<Content>();

			try {
				URL aURL = new URL(params[0]);
				URLConnection conn = aURL.openConnection();
				ApiManager.setUpUserAgent(conn);
				InputStream in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}

				JSONObject json = new JSONObject(out.toString());
				
				// Entries that fail to parse are skipped, e.g. 10 entries with one lacking
				// "Length" give 9 videos.
				JSONArray videos = json.getJSONArray("Data");

				for(int i = 0;i < videos.length(); i++) {
					Content c = getVideoFromJSON(videos.getJSONObject(i));

					if (c != null) {
						result.add(c);
					}
				}

				return result;
			} catch (Exception e) {
				e.printStackTrace();
				// Null marks failure for onPostExecute; an empty list counts as success.
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Content> result) {
			super.onPostExecute(result);

			if (result != null) {
				// Cleared so the redraw below shows the new list without ads; ads are inserted
				// again only when downloadColumnAds delivers a fresh manager.
				adsManager = null;
				new downloadColumnAds().execute();
				data = result;

				adapter.notifyDataSetChanged();
			} else {
				error();
			}
		}
	}

	/**
	 * Shows the offline panel, choosing the server-failure or connection-failure message by
	 * network availability; Reload refetches and hides the panel only when a connection exists.
	 */
	public void error() {
		if (getView() != null) {
			if (getView().findViewById(R.id.panel_offline) != null) {
				getView().findViewById(R.id.panel_offline).setVisibility(View.VISIBLE);

				if (HVGApplication.haveNetworkConnection()) {
					getView().findViewById(R.id.server_fail).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.connection_fail).setVisibility(View.GONE);
				} else {
					getView().findViewById(R.id.server_fail).setVisibility(View.GONE);
					getView().findViewById(R.id.connection_fail).setVisibility(View.VISIBLE);
				}

				getView().findViewById(R.id.offline_btn_reload).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						adapter.load();

						if (HVGApplication.haveNetworkConnection()) {
							getView().findViewById(R.id.panel_offline).setVisibility(View.GONE);
						}
					}
				});
				return;
			}
		}
	}

	public class VideoAdapter extends BaseAdapter implements BounceListView.UpdateHandler {
		
		/**
		 * Reset to 1 by load(); loadNext steps it by PAGE_LIMIT, e.g. 1, 21, 41.
		 */
		public int page;

		@Override
		public void startUpdate() {
			// Marks that the ad download started by this reload should schedule ad tracking.
			canTrackAdvertisementsAfterLoad = true;
			
			load();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int pos) {
			return data.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			View v;
			
			// ListView passes back only views of the same item view type, so a recycled view
			// matches this item's uiViewType.
			if (convertView == null) {
				v = ContentFactory.makeViewFromContent(data.get(pos), parent.getContext());
			} else {
				v = convertView;
			}
			
			((BaseViewMethods)v).setContent(data.get(pos));

			return v;
		}

		public void load() {
			page = 1;
			load(1);
		}

		public void loadNext() {
			page += PAGE_LIMIT;
			load(page);
		}

		private void load(int page) {
			new VideoLoaderTask().execute(new String[] {ApiManager.videoURL});
		}

		@Override
		public int getViewTypeCount() {
			// Upper bound for uiViewType values, since getItemViewType returns them directly and
			// each must be below this count.
			return 1024;
		}

		@Override
		public int getItemViewType(int position) {
			return data.get(position).uiViewType;
		}

		@Override
		public void notifyDataSetChanged() {
			// set advert
			if (adsManager != null) {
				// Each call with a manager set inserts ads into data again, so ads are added only
				// once per load while the loader clears adsManager before each reload.
				Content ad;

				ad = adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 5, null);

				// Banner 5 goes in at index 6 and banner 4 then goes in before it, so 4 ends up
				// ahead of 5; the same holds for 3 and 2 at index 4. With fewer items, a banner
				// goes at the end of the list.
				if (ad != null) data.add(Math.min(6, data.size()), ad);

				ad = adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 4, null);

				if (ad != null) data.add(Math.min(6, data.size()), ad);

				ad = adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 3, null);

				if (ad != null) data.add(Math.min(4, data.size()), ad);

				ad = adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 2, null);

				if (ad != null) data.add(Math.min(4, data.size()), ad);

				ad = adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 1, null);

				// With 10 videos and every ad present the list becomes sponsor, v0, b1, v1, v2,
				// v3, b2, b3, v4, v5, b4, b5, v6.
				if (ad != null) data.add(Math.min(1, data.size()), ad);

				ad = adsManager.getAdvertContent(AdsManager.TYPE_TAB_BAR_SPONSOR, -1, null);
				// The tab-bar sponsor always goes to the very top.
				if (ad != null) data.add(0, ad);
			}

			super.notifyDataSetChanged();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

	AdsManager adsManager = null;
	/**
	 * Fetches the ads for the "videok" column; the returned AdsManager calls refresh once its
	 * zones are fetched, and a failure yields null, leaving the list without ads.
	 */
	private class downloadColumnAds extends AsyncTask<String, Integer, AdsManager> {

		@Override
		protected AdsManager doInBackground(String... params) {
			try {
				String url = ApiManager.columnAdsUrl.replace("%@", "videok");
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				ApiManager.setUpUserAgent(conn);
				InputStream in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}

				JSONObject json = new JSONObject(out.toString());
				
				return new AdsManager(json, false) {
					@Override
					public void zonesFetched() {
						super.zonesFetched();
						refresh();
					};
				};
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(AdsManager result) {
			super.onPostExecute(result);
			
			adsManager = result;
			
			// Redraw is what actually inserts the ads into data.
			adapter.notifyDataSetChanged();

			if (VideoFragment.this.canTrackAdvertisementsAfterLoad) {
				VideoFragment.this.canTrackAdvertisementsAfterLoad = false;
				// Tracking waits one second after the ads were inserted and runs only for reloads
				// started by startUpdate; the flag is cleared so later ad loads do not track
				// again.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						trackAdvertisements();
					}
				}, 1000L);
			}
		}


	}

	boolean canTrackAdvertisementsAfterLoad = false;
	
	public void trackAdvertisements() {
		
		// Zones are collected on the calling thread so the background thread never iterates data
		// while it is being changed.
		final List<AdverticumAPI.Zone> zones = new ArrayList();
		
		for (Content content : data) {
			if (content.Advert != null && content.Advert.zone != null) {
				zones.add(content.Advert.zone);
			}
		}
		
		if (zones.isEmpty()) return;
		
		System.out.println("(ADS) video fragment trackAdvertisements");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (AdverticumAPI.Zone zone : zones) {
					
					InputStream in = null;
					
					try {
						URL url = new URL(zone.trackingUrl);
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("GET");
						int resultCode = connection.getResponseCode();
						
						// A 2xx status reads the body from the input stream, any other status from
						// the error stream; the body is read only to complete the request.
						if (resultCode >= 200 && resultCode < 300) {
							in = connection.getInputStream();
						} else {
							in = connection.getErrorStream();
						}
						
						BufferedInputStream bis = new BufferedInputStream(in);
						Functions.getBytes(bis);
						
						System.out.println("(ADS) video fragment trackAdvertisement " + zone.id + " result:" + resultCode);
					
					} catch (Exception e) {
						// A failure is logged per zone, and the loop goes on to the next zone.
						System.out.println("(ADS) video fragment trackAdvertisement " + zone.id + " error:"+ e);
					}
					// Custom tracking runs after the GET whether or not that request succeeded.
					if (zone.customTrackingUrl != null) {
						System.out.println("(ADS) video fragment custom tracking advertisement " + zone.id);
						MainActivity.trackCustomTrackingURL(zone.customTrackingUrl);
					} else {
						System.out.println("(ADS) NO video fragment custom tracking advertisement " + zone.id);
					}
				}
			}
		}).start();
	}
}
