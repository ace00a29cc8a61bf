/*
 * Builds the cover-page list. A background task downloads the cover JSON and turns its sections
 * into one flat list of Content rows with ad rows spliced in, and this class then serves those
 * rows to a ListView as a BaseAdapter. startUpdate (the BounceListView refresh callback) or update
 * starts the task, and the static updating flag stops a new download from starting until the
 * running one ends on the UI thread. The AdsManager built from the response's "Ads" object
 * supplies the ad rows and the fullscreen zone. After each load, the tracking URLs of the rows
 * that carry an ad zone are requested on a separate thread.
 */
package hu.ixvetec.android.data;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.ui.BounceListView;
import hu.ixvetec.android.ui.LoaderItem;
import hu.ixvetec.android.ui.MainActivity;
import hu.ixvetec.android.ui.PercrolPercreItem;
import hu.ixvetec.android.ui.RatesItem;
import hu.ixvetec.android.ui.TrendingItem;
import hu.ixvetec.android.ui.VideoFragment;
import hu.ixvetec.android.ui.VideoItem;
import hu.ixvetec.android.ui.WebVideoItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CimlapManager extends BaseAdapter implements BounceListView.UpdateHandler, AdsManager.OnZonesFetchedListener
{
	/**
	 * Static, so every instance shares it. It stays null until the first load finishes, and a
	 * failed load sets it back to null.
	 */
	public static ArrayList<Content> contents;
	/**
	 * Static. It is true from onPreExecute until onPostExecute, and both run on the UI thread.
	 */
	private static boolean updating;
	
	public interface OnUpdateListener
	{
		public void onUpdateStart();
		public void onUpdateSuccess();
		
		public void onFullscreenZone(AdverticumAPI.Zone fullscreenzone);
		public void onUpdateError(int errorId);
	}

	public static final int ERROR_NETWORK = 0;
	public static final int ERROR_CONTENT = 1;
	/**
	 * Error code handed to onUpdateError when a load returns no list. Being static, it is shared
	 * by all instances.
	 */
	private static int errorMem;
	private OnUpdateListener listener = null;
	
	/**
	 * Replaced by each load whose response has an "Ads" object, and otherwise kept from the
	 * previous load. It is assigned on the background thread and read by advertOrNull and
	 * getFullscreenzone.
	 */
	private AdsManager adsManager = null;

	private ContentManager cm;
	
	/**
	 * Marks the trending row for a refresh, then runs the same update as a direct call.
	 */
	@Override
	public void startUpdate() {
		TrendingItem.mNeedsRefresh = true;
		update();
	}
	
	/**
	 * Null until a load has built an AdsManager.
	 */
	public AdverticumAPI.Zone getFullscreenzone()
	{
		if(adsManager != null)
			return adsManager.getFullscreenZone();
		return null;
	}

	

	@Override
	public void zoneError() {
		
	}

	@Override
	public void zonesFetched() {
		if(listener != null)
		{
			listener.onFullscreenZone(getFullscreenzone());
		}
	}
	
	public CimlapManager()
	{
		// Built with the application context, not an activity. This store receives every row that
		// has a non-empty Id.
		cm = new ContentManager(HVGApplication.getStaticApplicationContext());
	}
	
	public void setOnUpdateListener(OnUpdateListener l)
	{
		listener = l;
		// The instanceof test is false only for null, so any non-null listener is told the current
		// zone straight away, even when that zone is null.
		if(l instanceof OnUpdateListener)
			listener.onFullscreenZone(getFullscreenzone());
	}
	public void update()
	{
		// A call made while a load is running is dropped, not queued.
		if(isUpdating())
		{

		}
		else
		{
			// onPreExecute and onPostExecute run on the UI thread, and doInBackground builds the
			// new row list on a worker thread.
			AsyncTask<String,Integer,ArrayList<Content>> task = new AsyncTask<String,Integer,ArrayList<Content>>()
			{
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					updating = true;					
					if(listener != null)
						listener.onUpdateStart();
					
					// A loader row (Content.VIEW_TYPE_LOADER) goes on top only when rows are shown.
					// getItem returns a Content, never a LoaderItem, so the instanceof test always
					// passes; loaders do not pile up as update() starts nothing during a download.
					if(getCount() > 0 && !(getItem(0) instanceof LoaderItem))
					{
						Content loaderContent = new Content();
						loaderContent.uiViewType = Content.VIEW_TYPE_LOADER;
						contents.add(0,loaderContent);
						notifyDataSetChanged();
					}
				}
				
				
				@Override
				protected ArrayList<Content> doInBackground(String... urls)
				{
					try
					{
						Log.e("HVG", "Cimlap is loading!");
						
						URL url = new URL(ApiManager.coverURL);
						URLConnection conn = url.openConnection();
						ApiManager.setUpUserAgent(conn);
						InputStream s = conn.getInputStream();
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// A read error is only logged, and the bytes read so far are still parsed.
						// Truncated JSON then fails in the JSONObject constructor, and the outer
						// catch returns null.
						try
						{
							byte[] buf = new byte[32768];
							
							int count;
							// read returns -1 at the end of the stream, and each chunk holds at
							// most 32 KB.
							count = s.read(buf,0,32768);
							
							while(count > -1)
							{
								baos.write(buf,0,count);
								count = s.read(buf, 0, 32768);
							}
							baos.flush();
						}
						catch(Exception ex) {
							Log.e("HVG","",ex);
						}
						Log.e("HVG", "Cimlap is ready!");
						String jsonString = new String(baos.toByteArray(),"UTF-8");
						
						JSONObject jsonData = new JSONObject(jsonString);

						/** ADS REFRESH **/
						try
						{
							if (jsonData.has("Ads"))
							{
								Log.e("AdsManager", "AdsManager CimlapManager");
								// A new AdsManager is made for each response, and this instance is
								// registered on it so that zonesFetched can forward the fullscreen
								// zone.
								adsManager = new AdsManager(jsonData.getJSONObject("Ads"), false);
								adsManager.setOnZonesFetchedListener(CimlapManager.this);
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}

						// Each optional section falls back to an empty array when its key is
						// missing or has the wrong type, so it adds no rows and does not fail the
						// load.
						JSONArray cimlapArtikks = new JSONArray();
						try {
							if (jsonData.has("LeadArticles")) {
								cimlapArtikks = jsonData.getJSONArray("LeadArticles");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						JSONArray jobbOldaliArtikkek = new JSONArray();
						try {
							if (jsonData.has("RightArticles")) {
								jobbOldaliArtikkek = jsonData.getJSONArray("RightArticles");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						JSONArray terepArtikkek = new JSONArray();


						// This defaults to an empty object, and a missing "Images" or "Counts"
						// array is treated as empty further down, so that section is skipped.
						JSONObject kepgalriaList = new JSONObject();
						try {
							if (jsonData.has("Images")) {
								kepgalriaList = jsonData.getJSONObject("Images");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						JSONArray columnLeads = new JSONArray();
						try {
							if (jsonData.has("ColumnLeads")) {
								columnLeads = jsonData.getJSONArray("ColumnLeads");
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						JSONArray legfrissebbList = new JSONArray();
						try {
							if (jsonData.has("Latests")) {
								legfrissebbList = jsonData.getJSONArray("Latests");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						JSONArray ratesList = new JSONArray();
						try {
							if (jsonData.has("Rates")) {
								ratesList = jsonData.getJSONArray("Rates");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						JSONArray weatherList = new JSONArray();
						try {
							if (jsonData.has("Weathers")) {
								weatherList = jsonData.getJSONArray("Weathers");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						JSONArray videoList = new JSONArray();
						try {

							if (jsonData.has("Videos")) {
								videoList = jsonData.getJSONArray("Videos");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Rows are appended in this order: tab-bar sponsor, header banner, web
						// widget, lead articles, lead banner, trending, my articles, right box,
						// the "Friss" divider with the latest articles, galleries, investment
						// sponsor with the stock row, and videos.
						ArrayList<Content> array = new ArrayList<Content>();

						Content advertContent;

						/** CUSTOM ADVERT TAB_BAR_SPONSOR **/
						advertContent = advertOrNull(AdsManager.TYPE_TAB_BAR_SPONSOR, -1);
						if (advertContent != null)
						{
							array.add(advertContent);
						}

						/** CUSTOM ADVERT HEADER_BANNER **/
						advertContent = advertOrNull(AdsManager.TYPE_BANNER, 6);
						if (advertContent != null)
						{
							array.add(advertContent);
						}

						// The widget row is added only when the setting is non-empty, and it
						// carries the URL in WebId.
						String coverWidgetUrl = Settings.getCoverWidgetUrl();
						if (!TextUtils.isEmpty(coverWidgetUrl)) {
							Content coverWidgetContent = new Content();
							coverWidgetContent.WebId = coverWidgetUrl;
							coverWidgetContent.uiViewType = Content.VIEW_TYPE_WEB_WIDGET;
							array.add(coverWidgetContent);
						}

						for (int i = 0; i < cimlapArtikks.length(); i++) {
							Content cont = ContentManager.createContentFromJson(cimlapArtikks.getJSONObject(i));
							// Video lead articles get the web-video view type, and all other lead
							// articles get the leader type.
							if (cont.isVideoContent()) {
								cont.uiViewType = Content.VIEW_TYPE_WEB_VIDEO;
							} else {
								cont.uiViewType = Content.VIEW_TYPE_LEADER;
							}
							array.add(cont);
						}

						/** CUSTOM ADVERT BANNER LEAD ARTICLE **/
						advertContent = advertOrNull(AdsManager.TYPE_BANNER, 1);
						if (advertContent != null) {
							array.add(advertContent);
						}
						

						// The trending row is added with an empty relatedContent list, not with
						// data from the response.
						Content cont = new Content();
						cont.uiViewType = Content.VIEW_TYPE_TRENDING;
						cont.relatedContent = new ArrayList<>();		
						array.add(cont);
						
						
						// The my-articles row is added only for logged-in users.
						if (AppSharedPref.getInstance().isLoggedIn()) {
							Content cont2 = new Content();
							cont2.uiViewType = Content.VIEW_TYPE_MY_ARTICLES;
							cont2.relatedContent = new ArrayList<>();		
							array.add(cont2);
						}


						/** START RIGHTBOX **/
						JSONArray rightbox_headers = null;
						// Unlike the sections above, these two keys are read outside a try block,
						// so a value that is not an array fails the whole load. A missing key
						// passes null to createContentFrom.
						if (jsonData.has("RightBoxHeaders")) {
							rightbox_headers = jsonData.getJSONArray("RightBoxHeaders");
						}
						JSONArray rightbox_informations = null;
						if (jsonData.has("RightBoxInformations")) {
							rightbox_informations = jsonData.getJSONArray("RightBoxInformations");
						}
						// Each banner call below counts rows in the list as it stands after the
						// earlier inserts. For example, both position-3 calls insert right after
						// the third counted row, so the second banner ends up above the first when
						// ad rows are not counted.
						ArrayList<Content> rightboxContentArray = ContentManager.createContentFrom(rightbox_headers, rightbox_informations, jobbOldaliArtikkek);
						/** CUSTOM ADVERT BANNER RIGHTBOX **/
						insertAdAtPosition(rightboxContentArray, advertOrNull(AdsManager.TYPE_BANNER, 7), 2);
						/** CUSTOM ADVERT BANNER RIGHTBOX **/
						insertAdAtPosition(rightboxContentArray, advertOrNull(AdsManager.TYPE_BANNER, 3), 3);
						/** CUSTOM ADVERT BANNER RIGHTBOX **/
						insertAdAtPosition(rightboxContentArray, advertOrNull(AdsManager.TYPE_BANNER, 2), 3);
						/** CUSTOM ADVERT BANNER RIGHTBOX **/
						insertAdAtPosition(rightboxContentArray, advertOrNull(AdsManager.TYPE_BANNER, 5), 5);
						/** CUSTOM ADVERT BANNER RIGHTBOX **/
						insertAdAtPosition(rightboxContentArray, advertOrNull(AdsManager.TYPE_BANNER, 4), 5);
						array.addAll(rightboxContentArray);
						
						/** END RIGHTBOX **/

						Content latestHeader = new Content();
						latestHeader.ColumnName = "Friss";
						latestHeader.ColumnWebId = "friss";
						latestHeader.uiViewType = Content.VIEW_TYPE_DIVIDER;
						array.add(latestHeader);
						
						for (int i = 0; i < legfrissebbList.length(); i++) {
							cont = ContentManager.createContentFromJson(legfrissebbList.getJSONObject(i));
							cont.uiViewType = Content.VIEW_TYPE_TIME;
							// getView hides the bookmark control for these rows.
							cont.uiBookmarkDisabled = true;
							cm.insert(cont);
							array.add(cont);
						}

						
						// pictureCount is taken from the "Counts" entry whose Key equals the
						// gallery's WebId. If several entries match, the last one wins, and with
						// no match the default value stays.
						JSONArray kepgalerii = kepgalriaList.optJSONArray("Images");
						if (kepgalerii == null) kepgalerii = new JSONArray();
						JSONArray kepgalerikSzamlaloi = kepgalriaList.optJSONArray("Counts");
						if (kepgalerikSzamlaloi == null) kepgalerikSzamlaloi = new JSONArray();
						for (int i = 0; i < kepgalerii.length(); i++) {
							cont = ContentManager.createContentFromJson(kepgalerii.getJSONObject(i));
							cont.uiViewType = Content.VIEW_TYPE_NAGYITAS;

							for (int j = 0; j < kepgalerikSzamlaloi.length(); j++) {
								if (kepgalerikSzamlaloi.getJSONObject(j).getString("Key").contentEquals(cont.WebId)) {
									cont.pictureCount = kepgalerikSzamlaloi.getJSONObject(j).getInt("Value");
								}
							}
							array.add(cont);

						}



						// The sponsor and stock rows appear only when "Rates" is non-empty. The
						// stock row holds no data itself, because the rates go into the static
						// RatesItem.rateBlocks, which is cleared first so that earlier loads do
						// not pile up.
						if (ratesList.length() > 0) {

							/** CUSTOM ADVERT INVESTMENT SPONSOR **/
							advertContent = advertOrNull(AdsManager.TYPE_INVESTMENT_SPONSOR, -1);
							if (advertContent != null)
							{
								array.add(advertContent);
							}

							RatesItem.rateBlocks.clear();
							for (int i = 0; i < ratesList.length(); i++) {
								RatesItem.addRate(ratesList.getJSONObject(i));
							}

							cont = new Content();
							cont.uiViewType = Content.VIEW_TYPE_STOCK;
							array.add(cont);
						}

						for (int i = 0; i < videoList.length(); i++) {
							// Videos that getVideoFromJSON returns as null are left out.
							cont = VideoFragment.getVideoFromJSON(videoList.getJSONObject(i));
							if (cont != null) {
								cont.uiViewType = Content.VIEW_TYPE_CIMLAP_VIDEO;
								array.add(cont);
							}
						}

						// Only rows with a non-empty Id are stored in the ContentManager.
						for (Content item : array) {
							if (item.Id.length() > 0) {
								cm.insert(item);
							}
						}

						return array;
													
					}
					catch(Exception ex)
					{
						// Any failure inside the task ends here and the task returns null.
						// Exceptions without a message are not logged.
						if(ex.getMessage() != null)
						{
							ex.printStackTrace();
							Log.d("CIMLAP", ex.getMessage());
						}
					}
					return null;
				};
				
				@Override
				protected void onPostExecute(ArrayList<Content> result)
				{
					super.onPostExecute(result);
					WebVideoItem.isLoadNecessary = true;
					
					updating = false;
					
					if(listener != null)
					{
						if(result != null)
							listener.onUpdateSuccess();
						else
							listener.onUpdateError(errorMem);
					}
					contents = result;
					
					notifyDataSetChanged();
					SavedArticlesManager.download();
					trackAdvertisements();
				};
			};
			
			
			// The thread-pool executor keeps this task from waiting behind other AsyncTasks that
			// run on the serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		}
	}


	/**
	 * Inserts cont after the position-th row, counting only rows that are neither headers nor ad
	 * blocks, and appends it when there are fewer such rows. A null cont is ignored. For example,
	 * with [HEADER, A, B, HEADER, C] and position 2, B reaches count 2 at i=2, so the ad goes to
	 * index 3, before the second header.
	 */
	private static void insertAdAtPosition(ArrayList<Content> array, Content cont, int position)
	{
		if (cont != null)
		{
			int index = array.size();
			int countedRows = 0;
			for (int i=0; i<array.size(); i++)
			{
				Content c = array.get(i);
				// view types 17 and 9 are not counted as positions
				if (c.uiViewType != Content.VIEW_TYPE_HEADER && c.uiViewType != Content.VIEW_TYPE_AD_BLOCK)
				{
					countedRows++;
				}
				if (countedRows == position)
				{
					index = i+1;
					break;
				}
			}
			if (index >= array.size())
			{
				array.add(cont);
			} else
			{
				array.add(index, cont);
			}
		}
	}
	
	
	private Content advertOrNull(int type, int position)
	{
		// Reading the field once means an assignment from the background task between the null
		// check and the call cannot affect this call.
		AdsManager ads = adsManager;
		return ads != null ? ads.getAdvertContent(type, position, null) : null;
	}
	
	public boolean isUpdating()
	{
		return updating;
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows, so the list shows nothing before the first load and after
		// a failed one.
		if(contents == null)
			return 0;
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when the loader row is inserted above it.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
			// Position 0 always gets a new view rather than the recycled one. Every view must
			// implement BaseViewMethods because of the cast below.
			if(convertView == null || position == 0)
			{
				convertView = ContentFactory.makeViewFromContent(contents.get(position), parent.getContext());				
			}			
		
			((BaseViewMethods)convertView).setContent(contents.get(position));
			if(contents.get(position).uiViewType == Content.VIEW_TYPE_LEADER)
			{
				View rovatItem = convertView.findViewById(R.id.rovat);
				if(rovatItem != null)
				{
					rovatItem.setVisibility(View.GONE);
				}
			}
						
			// The bookmark is set in both branches because a recycled view may still hold the
			// previous row's state.
			if(contents.get(position).uiBookmarkDisabled)
			{
				if(convertView.findViewById(R.id.bookmark) != null)
				convertView.findViewById(R.id.bookmark).setVisibility(View.GONE);
			}
			else
			{
				if(convertView.findViewById(R.id.bookmark) != null)
				convertView.findViewById(R.id.bookmark).setVisibility(View.VISIBLE);
			}

			if (convertView instanceof VideoItem)
			{
				((VideoItem)convertView).setBigIcon();
			}
			
			// Time rows from the "brandchannel" column get their own theme. These rows need a
			// non-null ColumnWebId.
			if(contents.get(position).uiViewType == Content.VIEW_TYPE_TIME &&
					contents.get(position).ColumnWebId.equals("brandchannel"))
			{
				if(convertView instanceof PercrolPercreItem)
				{
					((PercrolPercreItem)convertView).setBrandChannelTheme();
				}
			}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// getItemViewType returns uiViewType directly, and ListView requires each type to be below
		// this count, so every uiViewType must lie in the range 0 to 1023.
		return 1024;
	}

	@Override
	public int getItemViewType(int position) {
		return contents.get(position).uiViewType;
	}

	/**
	 * The zones are collected on the calling thread, and then a single thread sends a GET to each
	 * trackingUrl and reads and discards the body, using the error stream when the status is not
	 * 2xx. A failure is logged and the loop moves on. The custom tracking URL is triggered whether
	 * or not the request succeeded. Every successful load calls this again.
	 */
	public void trackAdvertisements()
	{
		final List<AdverticumAPI.Zone> zones = new ArrayList<>();

		if(contents == null)
			return;

		for(Content content : contents) {
			if (content.Advert != null && content.Advert.zone != null)
				zones.add(content.Advert.zone);
		}
		
		if(zones.isEmpty())
			return;
		
		Thread thread = new Thread(() -> {
            for (AdverticumAPI.Zone zone : zones) {
                try {
                    HttpURLConnection httpConnection = (HttpURLConnection) (new URL(zone.trackingUrl)).openConnection();
                    httpConnection.setRequestMethod("GET");
                    int responseCode = httpConnection.getResponseCode();
                    InputStream responseStream = responseCode>=200 && responseCode<300 ? httpConnection.getInputStream() : httpConnection.getErrorStream();

                    Functions.getBytes(new BufferedInputStream(responseStream));
                    System.out.println("(ADS) cimlap fragment trackAdvertisement "+zone.id+ " result:"+responseCode);
                } catch (Exception e) {
                    System.out.println("(ADS) cimlap fragment trackAdvertisement "+zone.id+" error:"+e);
                }
                if(zone.customTrackingUrl != null) {
                    System.out.println("(ADS) cimlap fragment custom tracking advertisement "+zone.id);
                    MainActivity.trackCustomTrackingURL(zone.customTrackingUrl);
                }
                else {
                    System.out.println("(ADS) NO cimlap fragment custom tracking advertisement "+zone.id);
                }
            }
        });
		thread.start();
	}
}
