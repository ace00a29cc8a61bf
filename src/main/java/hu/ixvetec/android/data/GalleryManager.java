/*
 * Backs a list of photo galleries. startUpdate downloads the gallery index on a background task,
 * parses it into Gallery objects and swaps them into the static galleries list.
 * notifyDataSetChanged then splices advert rows from the AdsManager between the content rows.
 * getView binds advert rows to advert views and content rows to GalleryItem views. For each
 * content row it starts a DownloadGalleryData task that fetches that gallery's picture list and
 * refreshes the bound item when done. The list and the AdsManager are static, so every instance
 * shares them, and advert rows are only inserted once setAdsManager has supplied a manager.
 */
package hu.ixvetec.android.data;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import hu.ixvetec.android.ui.GalleryFragment;
import hu.ixvetec.android.ui.GalleryItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryManager extends BaseAdapter implements AdapterView.OnItemClickListener {

	public GalleryFragment gf;
	
	/**
	 * Shared by every instance and replaced wholesale after each successful update. It holds both
	 * content galleries and the advert entries inserted between them, so adapter positions count
	 * both.
	 */
	public static ArrayList<Gallery> galleries = new ArrayList<>();
	private OnUpdateListener listener = null;

	/**
	 * Static, so a manager set through any instance serves all of them; without one,
	 * notifyDataSetChanged only strips adverts.
	 */
	private static AdsManager adsManager;

	public void setAdsManager(AdsManager adsManager) {
		GalleryManager.adsManager = adsManager;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only advert rows react here. The advert's view is built afresh from its content just to
		// run its click handling on the tapped view.
		if (galleries.get(position).type == Gallery.TYPE_ADVERT) {
			final Content content = adsManager.getAdvertContent(
					galleries.get(position).adType, galleries.get(position).adId, null);
			final BaseViewMethods bw = (BaseViewMethods) ContentFactory.makeViewFromContent(content, view.getContext());
			bw.click(view, content);
		}
	}

	/**
	 * Callbacks from startUpdate, delivered on the main thread. Start comes before the download;
	 * then success fires once the new list is in place, or error if anything failed.
	 */
	public static interface OnUpdateListener {
		public void onUpdateSuccess();

		public void onUpdateError();

		public void onUpdateStart();
	}

	public void setOnUpdateListener(final OnUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return galleries.size();
	}

	@Override
	public Object getItem(int position) {
		return galleries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View v, final ViewGroup parent2) {
		// Advert rows reuse convertView as the advert view. The cast relies on getItemViewType
		// giving each advert type its own recycling type, separate from regular rows (0).
		if (galleries.get(pos).type == Gallery.TYPE_ADVERT) {
			final Content content = adsManager.getAdvertContent(
					galleries.get(pos).adType, galleries.get(pos).adId, null);
			final BaseViewMethods bw = v == null ? (BaseViewMethods) ContentFactory
					.makeViewFromContent(content, parent2.getContext()) : (BaseViewMethods) v;
			try {
				bw.setContent(content);
			} catch (NullPointerException e) {
			}
			return (View) bw;
		}
		final GalleryItem item = v == null ? new GalleryItem(parent2.getContext())
				: (GalleryItem) v;

		// Remembering the item lets DownloadGalleryData refresh it once the picture list arrives.
		item.setContent(galleries.get(pos).content);
		galleries.get(pos).linkedItem = item;

		// A new picture-list download starts on every bind, including rebinds while scrolling.
		new DownloadGalleryData().execute(galleries.get(pos));

		return item;
	}
	
	/**
	 * Fetches ApiManager.galleriesURl. On success it replaces galleries; on failure the old list
	 * stays and only onUpdateError fires.
	 */
	public void startUpdate() {

		final AsyncTask<String, Integer, ArrayList<Gallery>> task = new AsyncTask<String, Integer, ArrayList<Gallery>>() {
			@Override
			protected void onPreExecute() {
				if (listener != null)
					listener.onUpdateStart();
				super.onPreExecute();
			}

			@Override
			protected ArrayList<Gallery> doInBackground(String... url) {
				ArrayList<Gallery> galls = new ArrayList<Gallery>();
				try {
					URL urlx = new URL(url[0]);
					URLConnection urlConnection = urlx.openConnection();
					ApiManager.setUpUserAgent(urlConnection);

					InputStream in = urlConnection.getInputStream();
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					StringBuilder total = new StringBuilder();
					String line = null;
					// Lines are joined without separators, which JSON tolerates because newlines
					// there are only whitespace.
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
					String ts = total.toString();
					JSONArray counts = new JSONObject(ts)
							.getJSONArray("Counts");
					// Maps each gallery WebId (Key) to its picture count (Value). Galleries absent
					// from Counts keep the pictureCount they were parsed with.
					Map<String, Integer> counts_h = new HashMap<>();
					for (int i = 0; i < counts.length(); ++i) {
						counts_h.put(counts.getJSONObject(i).getString("Key"),
								counts.getJSONObject(i).getInt("Value"));
					}
					JSONArray imagesJson = new JSONObject(ts)
							.getJSONArray("Images");
					for (int i = 0; i < imagesJson.length(); ++i) {
						Gallery g = new Gallery();
						Content c = ContentManager
								.createContentFromJson(imagesJson
										.getJSONObject(i));
						g.content = c;
						if (counts_h.containsKey(g.content.WebId)) {
							g.content.pictureCount = counts_h
									.get(g.content.WebId);
						}
						galls.add(g);
					}
					return galls;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<Gallery> result) {
				super.onPostExecute(result);
				if (result != null) {
					// notifyDataSetChanged runs before onUpdateSuccess, so listeners already see
					// the list with adverts inserted.
					galleries = result;
					notifyDataSetChanged();
					if (listener != null)
						listener.onUpdateSuccess();
				} else {
					if (listener != null)
						listener.onUpdateError();
				}

			}
		};
		
		task.execute(ApiManager.galleriesURl);
	}

	/**
	 * Downloads the picture list of the one gallery passed as parameter and fills its
	 * content.pictures.
	 */
	public class DownloadGalleryData extends AsyncTask<Gallery, Integer, Gallery> {

		@Override
		protected Gallery doInBackground(Gallery... params) {
			BufferedReader r = null;
			StringBuilder total = null;
			try {
				ArrayList<Picture> pictures = new ArrayList<>();
				
				URL url = new URL(Settings.getGeneralApiBaseUrl()+"/Images/"+
					              params[0].content.WebId + ".json?apiKey="+ApiManager.apiKey);

				URLConnection urlConnection = url.openConnection();
				ApiManager.setUpUserAgent(urlConnection);
				InputStream in = urlConnection.getInputStream();
				r = new BufferedReader(new InputStreamReader(in));
				total = new StringBuilder();
				String line = null;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				String ts = total.toString();
				// Each Data entry needs ImageId, Source, Description and AgeLimit. A missing one
				// throws, and the task then yields null and leaves the gallery's old pictures in
				// place.
				JSONArray images = new JSONObject(ts).getJSONArray("Data");
				for (int i = 0; i < images.length(); ++i) {
					Picture p = new Picture();
					p.url = images.getJSONObject(i).getString("ImageId");
					p.source = images.getJSONObject(i).getString(
							"Source");
					p.description = images.getJSONObject(i).getString("Description");
					p.agelimit = images.getJSONObject(i).getBoolean(
							"AgeLimit");
					pictures.add(p);
				}
				params[0].content.pictures = pictures;
				return params[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Gallery result) {
			super.onPostExecute(result);
			if (result != null) {
				// The result is the same Gallery object that was bound in getView.
				result.parsed = true;
				
				// The item is only refreshed while it is on screen; otherwise the result is
				// recorded only in the parsed flag and the new pictures.
				if (result.linkedItem != null && result.linkedItem.isShown())
					result.linkedItem.refresgImages();
			}
		}
	}

	/**
	 * Returns the entry right after the first one whose WebId matches, or null when nothing
	 * matches or the match is last. Adverts sit in the same list, so the result can be an advert
	 * entry.
	 */
	public Gallery getNextGallery(final String webId) {
		boolean eq = false;
		for (Gallery g : galleries) {
			if (eq) {
				return g;
			}
			if (g.content.WebId.contentEquals(webId))
			eq = true;
		}
		return null;
	}

	@Override
	public void notifyDataSetChanged() {
		// Walks backwards so that removing an advert doesn't shift entries still to be checked.
		// Clearing old adverts first keeps repeated calls from stacking them.
		for (int i = galleries.size()-1; i >= 0; --i) {
			Gallery gallery = galleries.get(i);
			if (gallery.type == Gallery.TYPE_ADVERT)
			galleries.remove(gallery);
		}
		
		// Adverts go in from the highest position down, so each later insert at a lower index
		// pushes the earlier ones along with the content rows. With all six adverts and content
		// rows g0..g7, the result is sponsor, g0, ad1, g1, g2, g3, ad2, ad3, g4, g5, ad4, ad5, g6,
		// g7. Size checks count adverts already inserted. With five content rows, banners 5 and 4
		// are skipped, while 3 and 2 still go in at position 4.
		if (adsManager != null) {
			Gallery gallery = new Gallery();
			if (adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 5, null) != null) {
				gallery.type = Gallery.TYPE_ADVERT;
				gallery.adId = 5;
				gallery.adType = AdsManager.TYPE_BANNER;
				if (galleries.size() >= 6)
					galleries.add(6, gallery);
			}
			
			if (adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 4, null) != null) {
				gallery = new Gallery();
				gallery.type = Gallery.TYPE_ADVERT;
				gallery.adId = 4;
				gallery.adType = AdsManager.TYPE_BANNER;
				if (galleries.size() >= 6)
					galleries.add(6, gallery);
			}
			
			
			if (adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 3, null) != null) {
				gallery = new Gallery();
				gallery.type = Gallery.TYPE_ADVERT;
				gallery.adId = 3;
				gallery.adType = AdsManager.TYPE_BANNER;
				if (galleries.size() >= 4)
					galleries.add(4, gallery);
			}
			
			if (adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 2, null) != null) {
				gallery = new Gallery();
				gallery.type = Gallery.TYPE_ADVERT;
				gallery.adId = 2;
				gallery.adType = AdsManager.TYPE_BANNER;
				if (galleries.size() >= 4)
					galleries.add(4, gallery);
			}
			
			if (adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 1, null) != null) {
				gallery = new Gallery();
				gallery.type = Gallery.TYPE_ADVERT;
				gallery.adId = 1;
				gallery.adType = AdsManager.TYPE_BANNER;
				if (galleries.size() >= 1)
					galleries.add(1, gallery);
			}

			if (adsManager.getAdvertContent(AdsManager.TYPE_TAB_BAR_SPONSOR, -1, null) != null) {
				gallery = new Gallery();
				gallery.type = Gallery.TYPE_ADVERT;
				gallery.adId = -1;
				gallery.adType = AdsManager.TYPE_TAB_BAR_SPONSOR;
				// This check always passes, so the tab-bar sponsor goes first whenever its content
				// exists, even in an empty list.
				if (galleries.size() >= 0)
					galleries.add(0, gallery);
			}
		}
		
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position) {
		// Adverts get adType + 1 so that none collides with 0, the type of regular rows. Every
		// returned type must stay below the 1024 declared by getViewTypeCount.
		if (galleries.get(position).type == Gallery.TYPE_ADVERT)
			return galleries.get(position).adType +1;
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1024;
	}
}
