/*
 * Lists galleries through one GalleryManager that serves as both the list adapter and the item
 * click listener, and reacts to its update callbacks: a finished update reports ad zones, a failed
 * one shows the offline panel with a reload button. In parallel it downloads the column's ad
 * configuration and hands the resulting AdsManager to the GalleryManager; trackAdvertisements does
 * nothing until that has arrived. Tracking requests run on one background thread, one zone after
 * another.
 */
package hu.ixvetec.android.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdsManager;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Gallery;
import hu.ixvetec.android.data.GalleryManager;
import hu.ixvetec.android.data.GalleryManager.OnUpdateListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GalleryFragment extends BaseListFragment implements OnUpdateListener {
	
	GalleryManager gm = new GalleryManager();
	AdsManager adsManager = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The manager supplies both the rows and the click handling for them.
		getListView().setAdapter(gm);

		getListView().setOnItemClickListener(gm);
		
		gm.setOnUpdateListener(this);
		gm.startUpdate();
		
		getListView().setDividerHeight(2);
		getListView().setDivider(new ColorDrawable(Color.BLACK));

		getActivity().findViewById(R.id.btnRefresh).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gm.startUpdate();
			}
		});

        // The ad download runs independently of the gallery update, so either may finish first.
        new downloadColumnAds().execute();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {}

	@Override
	public void onUpdateStart() {
	
	}
	
	@Override
	public void onUpdateSuccess() {
		trackAdvertisements();
	}

	@Override
	public void onUpdateError() {

		// Returns when the fragment's view or its offline panel is gone.
		if(getView() == null || getView().findViewById(R.id.panel_offline) == null) return;
		
		getView().findViewById(R.id.panel_offline).setVisibility(View.VISIBLE);

		// With a network connection the failure is shown as a server error, without one as a
		// connection error.
		if (HVGApplication.haveNetworkConnection()) {
			getView().findViewById(R.id.server_fail).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.connection_fail).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.server_fail).setVisibility(View.GONE);
			getView().findViewById(R.id.connection_fail).setVisibility(View.VISIBLE);
		}
		
		getView().findViewById(R.id.offline_btn_reload).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel is hidden only when a connection exists; otherwise it stays visible
				// while the update retries.
				gm.startUpdate();
				
				if (HVGApplication.haveNetworkConnection())
					getView().findViewById(R.id.panel_offline).setVisibility(View.GONE);
			}
		});
	}

    /**
     * Fetches the ad configuration for a fixed column and wraps it in an AdsManager whose
     * zonesFetched also calls refresh. Any exception returns null.
     */
    private class downloadColumnAds extends AsyncTask<String, Integer, AdsManager> {

        @Override
        protected AdsManager doInBackground(String... params) {
            try {
                URL url = new URL(ApiManager.columnAdsUrl.replace("%@", "nagyitas"));
                URLConnection urlConnection = url.openConnection();
                ApiManager.setUpUserAgent(urlConnection);
                InputStream in = urlConnection.getInputStream();

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);

                return new AdsManager(new JSONObject(responseStrBuilder.toString()), false) {
                    @Override
                    public void zonesFetched() {
                        super.zonesFetched();
                        refresh();
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AdsManager result) {
            super.onPostExecute(result);

            // A null result is stored and passed on just the same.
            adsManager = result;
            gm.setAdsManager(adsManager);
            gm.notifyDataSetChanged();
        }

    }

	/**
	 * Collects the ad zone of each gallery with a non-zero adId whose ad content and zone both
	 * exist, then requests their tracking URLs off the UI thread. Returns early without an
	 * AdsManager or when no zone was found.
	 */
	public void trackAdvertisements() {
		if (adsManager == null) return;
		
		final List<AdverticumAPI.Zone> zones = new ArrayList<AdverticumAPI.Zone>();
		
		for (Gallery g : GalleryManager.galleries) {
			if (g.adId == 0) continue;
			
			Content c = adsManager.getAdvertContent(g.adType, g.adId, null);
			
			if (c == null) continue;
			if (c.Advert.zone == null) continue;
			
			zones.add(c.Advert.zone);
		}

		if (zones.isEmpty()) return;
		
		System.out.println("(ADS) gallery fragment trackAdvertisements");
		
	    // Each zone is handled in turn; a failed request is only logged and the loop goes on, and
	    // the custom tracking URL is called whether or not the request succeeded.
	    Thread backgroundThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				for(AdverticumAPI.Zone z : zones){
					try {
		                URL aurl = new URL(z.trackingUrl);
		                HttpURLConnection conn = (HttpURLConnection)aurl.openConnection();
		                conn.setRequestMethod("GET");
		                int code = conn.getResponseCode();
		                InputStream inputStream;
		                // 2xx responses are read from the input stream, other codes from the error
		                // stream; the body is read and discarded.
		                if (code >= 200 && code < 300) {
		                    inputStream = conn.getInputStream();
		                } else {
		                    inputStream = conn.getErrorStream();
		                }
		                BufferedInputStream in = new BufferedInputStream(inputStream);
		                Functions.getBytes(in);
		                
		                System.out.println("(ADS) gallery fragment trackAdvertisement " + z.id + " result:" + code);
		            } catch (Exception e) {
		            	System.out.println("(ADS) gallery fragment trackAdvertisement " + z.id + " error:" + e);
		            }
					
					if (z.customTrackingUrl != null) {
						System.out.println("(ADS) gallery fragment custom tracking advertisement " + z.id);
						MainActivity.trackCustomTrackingURL(z.customTrackingUrl);
					} else {
						System.out.println("(ADS) NO gallery fragment custom tracking advertisement " + z.id);
					}
				}
			}
		});    
		
		backgroundThread.start();
	}
}
