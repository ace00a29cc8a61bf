/*
 * Supplies a list view with the articles of one column. The constructor resolves a display name
 * and an ad column id, then refresh starts two downloads: ad zones on the AsyncTask thread pool,
 * and content through ContentManager. ContentManager calls back onUpdateFinished, which either
 * appends an older page or replaces the list. On a replace it inserts banner ads once an
 * AdsManager has arrived, keeps a loader row at the end and schedules ad tracking. getView asks
 * for the next page when the trailing loader row is bound, and startUpdate puts a loader row at
 * the top for pull-to-refresh. These callbacks share the contents list, nextPageRequested and
 * adsManager.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.ui.BounceListView;
import hu.ixvetec.android.ui.ContentItem;
import hu.ixvetec.android.ui.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SingleColumnAdapter extends BaseAdapter implements ContentManager.OnUpdateListener, BounceListView.UpdateHandler {

    private ContentManager cm;
    private String        columnId;
    private String        columnWebId;
    private String label;
    private String blogs;
    /**
     * Rows shown by the list, including ad rows and loader rows; replaced as a whole on a fresh
     * load and appended to for older pages.
     */
    protected ArrayList<Content> contents = new ArrayList<Content>();

    private String columnName = null;
    /**
     * WebId put into the column ads URL; taken from the matched column, then overwritten after
     * each update by the first row's ColumnWebId.
     */
    private String adsColumnWebId = "";
    private AdsManager adsManager = null;
    /**
     * Stops the same next page being requested again while the trailing loader row is rebound;
     * cleared when an update finishes or fails.
     */
    private boolean nextPageRequested = false;

    public SingleColumnAdapter( Context c, String columnId, String columnWebId, String label, String blogs) {
        this.columnId = columnId;
        this.columnWebId = columnWebId;
        this.label = label;
        this.blogs = blogs;

        cm = new ContentManager(c);
        cm.setOnUpdateListener(this);
        cm.setColumnFilter(this.columnId);

        ColumnsManager columnsManager = new ColumnsManager();
        // parseDouble serves as a numeric test: a numeric columnId is matched against column Ids,
        // otherwise the NumberFormatException, or the thrown Exception when no Id matched, falls
        // through to matching WebIds.
        try {
            Double.parseDouble(columnId);
            for (int i = 0; i < columnsManager.getCount(); i++) {
                if (((ColumnsManager.Column) columnsManager.getItem(i)).Id.contentEquals(columnId)) {
                    columnName = ((ColumnsManager.Column) columnsManager.getItem(i)).Name;
                    adsColumnWebId = ((ColumnsManager.Column) columnsManager.getItem(i)).WebId;
                    break;
                }
            }

            if (columnName == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            for (int i = 0; i < columnsManager.getCount(); i++) {
                if (((ColumnsManager.Column) columnsManager.getItem(i)).WebId.contentEquals(columnId)) {
                    columnName = ((ColumnsManager.Column) columnsManager.getItem(i)).Name;
                    adsColumnWebId = ((ColumnsManager.Column) columnsManager.getItem(i)).WebId;
                    break;
                }
            }

            // Last fallback when no column matches: the label, or else the uppercased id, so "foo"
            // with an empty label becomes "FOO".
            if (columnName == null) {
                if (TextUtils.isEmpty(label)) {
                    columnName = columnId.toUpperCase();
                } else {
                    columnName = label;
                }
            }
        }

        // Loading starts here, after the listener and column filter are set on cm, so the first
        // result reaches onUpdateFinished.
        refresh();
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        // Only convertView is reused; new views are built by ContentFactory from the row's
        // content, and getItemViewType keeps recycled views matched to the same uiViewType.
        if (convertView == null) {
            v = ContentFactory.makeViewFromContent(contents.get(position), parent.getContext());
        } else {
            v = convertView;
        }

        ((BaseViewMethods)v).setContent(contents.get(position));

        // the loader item at the end of the list requests the next page
        if (( position == contents.size() - 1) && (contents.get(position).uiViewType == Content.VIEW_TYPE_LOADER) ) {
            // More than one row is needed because the paging cursor is read from the row just
            // before the loader.
            if ((contents.size() > 1) && !nextPageRequested) {
                nextPageRequested = true;
                long contentId = -1;

                if (columnWebId != null) {
                    // Cursor is the last real row's ReleaseDate divided by 1000, minus one, so the
                    // next page of 20 starts strictly older; 5000 becomes 4.
                    cm.downloadColumns(contentId, (contents.get(contents.size()-2).ReleaseDate / 1000) - 1, 20, columnWebId, label);
                } else {
                    cm.downloadColumns(contentId, (contents.get(contents.size()-2).ReleaseDate / 1000) - 1, 20, columnId, label);
                }
            }
        }

        if(v instanceof  ContentItem) {
            ContentItem item = (ContentItem)v;
            // Rows whose content belongs to the "brandchannel" column get the brand channel theme.
            if(item.getContent().ColumnWebId.equals("brandchannel")) {
                item.setBrandChannelTheme();
            }
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        // Android needs every getItemViewType result to be below this count, so uiViewType values
        // must stay under 1024.
        return 1024;
    }

    @Override
    public int getItemViewType(int position) {
        return contents.get(position).uiViewType;
    }

    public void refresh() {
        // The ad download runs whenever adsColumnWebId is non-null, and it starts as an empty
        // string.
        if ( adsColumnWebId != null ){
            new downloadColumnAds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { columnId });
        }

        // Source order: explicit web id first, then the blog list when blogs equals
        // "BlogAdapter::BLOGS" ignoring case, else the column id; 0 stands in for the release-time
        // cursor used by later pages.
        if (columnWebId != null) {
            cm.downloadColumns(-1, 0, 20, columnWebId, label);
        } else if (blogs != null && blogs.equalsIgnoreCase("BlogAdapter::BLOGS")) {
            cm.downloadBlogs(columnId);
        } else {
            cm.downloadColumns(-1, 0, 20, columnId, label);
        }
    }

    @Override
    public void onUpdateFinished(ArrayList<Content> new_contents) {
        // Clearing the flag lets the next loader bind request another page.
        nextPageRequested = false;

        // The trailing loader row is dropped before merging so it does not end up in the middle of
        // the list.
        if (contents.size() > 0) {
            if (contents.get(contents.size() - 1).uiViewType == Content.VIEW_TYPE_LOADER ) {
                contents.remove(contents.size() - 1);
            }
        }

        // In the "blogok" column the first new row is shown as ordinary content instead of its own
        // type.
        if (columnId.contentEquals("blogok") && (new_contents.size() > 0))
            new_contents.get(0).uiViewType = Content.VIEW_TYPE_CONTENT;

        // Append only when the current last row is newer than the first new row: last 5000 and new
        // 4000 appends, new 6000 replaces. A leading leader row in an appended page is dropped.
        if ((contents.size() > 1) && (new_contents.size() > 0) && (contents.get(contents.size() - 1).ReleaseDate > new_contents.get(0).ReleaseDate)) {
            if (new_contents.get(0).uiViewType == Content.VIEW_TYPE_LEADER )
                new_contents.remove(0);

            contents.addAll(new_contents);
        } else if (new_contents.size() > 0) {
            // contents now is the same list as new_contents, so the leader edit further down
            // changes the displayed row.
            contents = new_contents;

            // Ads go in only on a fresh load and only once onPostExecute has stored an AdsManager;
            // positions count rows that are neither headers nor ad blocks.
            if( adsManager != null )
            {
                insertAdAtPosition(contents, adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 6, null), 0);
                insertAdAtPosition(contents, adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 1, null), 1);

                insertAdAtPosition(contents, adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 7, null), 3);

                insertAdAtPosition(contents, adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 3, null), 4);
                insertAdAtPosition(contents, adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 2, null), 4);

                insertAdAtPosition(contents, adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 5, null), 6);
                insertAdAtPosition(contents, adsManager.getAdvertContent(AdsManager.TYPE_BANNER, 4, null), 6);
            }
        }

        // A loader row is added only when the update returned rows, so an empty page ends paging.
        if (new_contents.size() > 0) {
            Content c = new Content();
            c.uiViewType = Content.VIEW_TYPE_LOADER;
            contents.add(c);
        }

        // Removes the pull-to-refresh loader that startUpdate put at the top.
        if ((contents.size() > 0 ) && ( contents.get(0).uiViewType == Content.VIEW_TYPE_LOADER))
            contents.remove(0);

        // The leader row gets the column name resolved in the constructor, except in blog columns.
        if ((contents.size() > 0 ) && (!columnId.startsWith("blogok")) &&
                !new_contents.isEmpty()) {
            if( new_contents.get(0).uiViewType == Content.VIEW_TYPE_LEADER ) {
                new_contents.get(0).ColumnName = columnName;
            }
        }

        if (getCount() > 0)
        {
            // The next ads download uses the web id of the column now shown first.
            adsColumnWebId = ((Content)getItem(0)).ColumnWebId;
        }

        notifyDataSetChanged();

        /**
         * subsequent ad tracking
         */
        new Handler().postDelayed(
                new Runnable() {
                    // Runs 2000 ms after the update, so tracking sees the rows just published,
                    // inserted ads included.
                    public void run() {
                        trackAdvertisements();
                    }
                },
                2000);
    }


    /**
     * Inserts after the row at which the count of non-header, non-ad-block rows reaches position.
     * With [HEADER, A, B, C] and position 2, the count hits 2 at B (index 2), so the ad lands at
     * index 3. A larger position than the count appends, and a null ad is ignored.
     */
    private static void insertAdAtPosition(ArrayList<Content> contents, Content adContent, int position) {
        if (adContent != null) {
            int insertionPosition = contents.size();
            int countedItems = 0;
            for (int index = 0; index < contents.size(); index++) {
                Content content = contents.get(index);
                if (content.uiViewType != Content.VIEW_TYPE_HEADER && content.uiViewType != Content.VIEW_TYPE_AD_BLOCK) {
                    countedItems++;
                }
                if (countedItems == position) {
                    insertionPosition = index + 1;
                    break;
                }
            }

            // Position 0 goes to the very front, ahead of any header rows the loop would otherwise
            // skip past.
            if (position == 0) {
                contents.add(0, adContent);
            } else if (insertionPosition >= contents.size()) {
                contents.add(adContent);
            } else {
                contents.add(insertionPosition, adContent);
            }
        }
    }

    /**
     * Falls back to stored content: up to 20 items by date up to now for this column. The
     * replacement list also drops any loader rows.
     */
    @Override
    public void onUpdateError() {
        Log.d("SingleColumnAdapter", "update error");
        nextPageRequested = false;

        cm.setColumnFilter(columnId);
        if (columnId.contentEquals("blogok"))
            contents = cm.getContentsByDate(new Date(), 20);
        contents = cm.getContentsByDate(new Date(), 20);

        notifyDataSetChanged();
    }

    @Override
    public void startUpdate() {
        // A loader already at the top means a refresh is running, so nothing is started twice.
        if((contents.size() > 0 ) && ( contents.get(0).uiViewType == Content.VIEW_TYPE_LOADER))
            return;

        Content c = new Content();
        c.uiViewType = Content.VIEW_TYPE_LOADER;
        contents.add(0, c);
        notifyDataSetChanged();

        refresh();
    }

    /**
     * Receives the fullscreen ad zone once the column's ad zones have been fetched.
     */
    public static interface OnFullscreenAdListener {
        public void onFullscreenAd(AdverticumAPI.Zone zone);
    }
    private OnFullscreenAdListener fullscreenListener = null;
    public void setOnFullscreenAdListener(OnFullscreenAdListener listener){
        fullscreenListener = listener;
    }
    /**
     * Fetches the column's ad-zone JSON in the background; the URL uses adsColumnWebId as read
     * when the task runs, not the passed columnId, in place of "%@".
     */
    private class downloadColumnAds extends AsyncTask<String, Integer, AdsManager> {

        @Override
        protected AdsManager doInBackground(String... params) {
            AdsManager adsManager = null;
            try {
                new ColumnsManager().getColumnNameByColumnId(params[0]);
                String urlStr = ApiManager.columnAdsUrl.replace("%@", adsColumnWebId);

                URL url = new URL(urlStr);
                URLConnection urlConnection = url.openConnection();
                ApiManager.setUpUserAgent(urlConnection);

                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                JSONObject zoneObject = new JSONObject(sb.toString());
                // The anonymous subclass reacts to fetched zones by notifying the fullscreen
                // listener and then refreshing the adverts.
                adsManager = new AdsManager(zoneObject, false) {
                    @Override
                    public void zonesFetched() {
                        super.zonesFetched();

                        // instanceof is false for null, so this also skips the call when no
                        // listener is set.
                        if (fullscreenListener instanceof OnFullscreenAdListener) {
                            fullscreenListener.onFullscreenAd(getFullscreenZone());
                        }

                        // Hands the fetched zones to the adverts and shows the sponsored rows (AdsManager.refresh).
                        refresh();
                    }
                };
            } catch ( Exception e ) {
                e.printStackTrace();
            }

            return adsManager;
        }

        @Override
        protected void onPostExecute(AdsManager adsManager) {
            super.onPostExecute(adsManager);
            // Runs on the main thread; a failed download stores null, which turns off ad insertion
            // in onUpdateFinished.
            SingleColumnAdapter.this.adsManager = adsManager;
        }
    }

    /**
     * Advertisement management
     */
    public void trackAdvertisements() {
        // Zones are copied out of contents first, so the tracking thread never iterates the
        // adapter's list.
        List<AdverticumAPI.Zone> zones = new ArrayList<AdverticumAPI.Zone>();
        for (Content content : contents) if (content != null && content.Advert != null && content.Advert.zone != null ) {
            zones.add( content.Advert.zone );
        }
        if (zones.isEmpty()) {
            return ;
        }
        System.out.println("(ADS) column fragment trackAdvertisements");
        // Each zone's trackingUrl is fetched with a GET on a separate thread. The body is drained
        // from the input or error stream depending on the status. A failure is logged and the loop
        // moves on, and the custom URL is tracked whatever the outcome.
        Thread advertTrackingThread = new Thread(new Runnable() {
            public void run() {
                for (AdverticumAPI.Zone zone : zones) { // track standard trackingUrl
                    try {
                        URL url = new URL(zone.trackingUrl);
                        HttpURLConnection  urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        int responseCode = urlConnection.getResponseCode();
                        InputStream responseStream;
                        if (responseCode >= 200 && responseCode < 300) {
                            responseStream = urlConnection.getInputStream();
                        } else {
                            responseStream = urlConnection.getErrorStream();
                        }
                        InputStream in = new BufferedInputStream(responseStream);
                        Functions.getBytes(in);

                        System.out.println("(ADS) column fragment trackAdvertisement " + zone.id + " result:" + responseCode);

                    } catch (Exception e) {
                        System.out.println("(ADS) column fragment trackAdvertisement " + zone.id + " error:" + e);
                    }

                    if (zone.customTrackingUrl != null) { // if we have custom tracking url as well, track that too
                        System.out.println("(ADS) column fragment custom tracking advertisement " + zone.id);
                        MainActivity.trackCustomTrackingURL(zone.customTrackingUrl);
                    } else {
                        System.out.println("(ADS) NO column fragment custom tracking advertisement " + zone.id);
                    }
                }
            }
        });
        advertTrackingThread.start();
    }

}
