/*
 * Shows a swipe-to-refresh feed of articles, ad slots, interest chips and a weekly-issue teaser in
 * a RecyclerView. load() asks HVG360Manager for the article boxes and hands them to Adapter.fill,
 * which flattens them into one list of Item rows with ad-slot rows placed between boxes. Only
 * after that fill does it request the ad map and the interest list. That order matters because
 * fill clears the ad map, which fillAdvs then replaces. The fragment owns the click listeners that
 * the adapter attaches to rows, and each one starts an activity. The "color" flag in the
 * "font_settings" preferences selects the dark or light palette, for both the fragment background
 * and every bound row.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.nex3z.flowlayout.FlowLayout;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdsManager;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.Settings;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HVG360Fragment extends Fragment {

    /**
     * Shown as refreshing from the start of load() until the article list callback runs on the UI
     * thread.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mRoot;
    /**
     * Same preference file the adapter reads; its boolean "color" key, defaulting to false, picks
     * the dark palette when true.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);

    /**
     * Created in onViewCreated, so it is null before the view exists; trackAdvertisements checks
     * for that.
     */
    private Adapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Listeners, adapter and first load are set up in onViewCreated, once the inflated views
        // can be looked up.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.hvg360_fragment, container, false);

        // Paired with the unregister in onDestroy, so theme changes are followed for the whole
        // fragment lifetime, not only the view's.
        prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);

        return viewGroup;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with the unregister in onDestroyView, so login changes trigger reloads only while
        // the list view exists.
        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);

        mAdapter = new Adapter();
        // The row's tag is the article JSON set in onBindViewHolder; it travels to the content
        // activity as a string extra. The view is made unclickable for 1000 ms, so a fast second
        // tap in that window starts no second activity.
        mAdapter.mArticleClickListener = v -> {
            v.setClickable(false);
            Activity activity = getActivity();
            Intent intent = new Intent(activity, HVG360ContentActivity.class);
            intent.putExtra("article", ((JSONObject) v.getTag()).toString());
            activity.startActivity(intent);
            new Handler().postDelayed(() -> v.setClickable(true), 1000);
        };
        // Same as the article listener, plus the weekly flag extra that tells the content activity
        // the article comes from the weekly issue.
        mAdapter.mWeeklyArticleClickListener = v -> {
            v.setClickable(false);
            Activity activity = getActivity();
            Intent intent = new Intent(activity, HVG360ContentActivity.class);
            intent.putExtra("article", ((JSONObject) v.getTag()).toString());
            intent.putExtra("HVG360ContentActivity:WEEKLY", true);
            activity.startActivity(intent);
            new Handler().postDelayed(() -> v.setClickable(true), 1000);
        };
        // Instead of passing the tagged weekly object, this builds a new JSON object whose only
        // field is "link", pointing at the whole weekly issue.
        mAdapter.mGotoContentListener = v -> {
            v.setClickable(false);
            Activity activity = getActivity();

            Intent intent = new Intent(activity, HVG360ContentActivity.class);

            JSONObject obj = new JSONObject();

            JSONObject tagObj =(JSONObject) v.getTag();

            try {

                // The token is appended only for a logged-in user; otherwise the URL ends at the
                // apikey parameter.
                String postfix = AppSharedPref.getInstance().isLoggedIn() ? "&token=" + AppSharedPref.getInstance().getAccessToken() : "";

                // For issueYear 2 and issueNumber 23 (optString gives "" when a key is absent) the
                // link is base + "/2/23?apikey=…", followed by "&token=…" when logged in.
                obj.put("link", Settings.getHVG360WeeklyIssueBaseURL() + "/"+tagObj.optString("issueYear")+"/"+tagObj.optString("issueNumber")+
                        "?apikey=YOUR_API_KEY"+postfix);

            } catch (Exception e) {
            }

            // If put threw, obj is still empty and the activity is started with "{}" as the
            // article.
            intent.putExtra("article", obj.toString());
            intent.putExtra("HVG360ContentActivity:WEEKLY", true);
            activity.startActivity(intent);
            new Handler().postDelayed(() -> v.setClickable(true), 1000);
        };
        // Returns to MainActivity with the "HETILAP" extra; CLEAR_TOP removes activities stacked
        // above an existing MainActivity.
        mAdapter.mPrevClickListener = v -> {
            v.setClickable(false);

            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("HETILAP", true);
            startActivity(intent);

            new Handler().postDelayed(() -> v.setClickable(true), 1000);
        };
        // Tag is one of the {"title": …} objects built in load(); the same title string is sent as
        // both the title and the interest extra.
        mAdapter.mCategoryClickListener = v -> {
            v.setClickable(false);

            Intent intent = new Intent(getActivity(), HVG360EarlierColumnActivity.class);
            String title = ((JSONObject) v.getTag()).optString("title");
            intent.putExtra("HVG360EarlierColumnActivity::TITLE", title);
            intent.putExtra("HVG360EarlierColumnActivity::INTEREST", title);
            startActivity(intent);

            new Handler().postDelayed(() -> v.setClickable(true), 1000);
        };

        mRoot = view.findViewById(R.id.root);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // A vertical linear list; every row layout comes from the adapter's view types.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);
        // A manual refresh arms the one-shot flag, so ad impressions are tracked after the
        // reloaded ads arrive.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mAdapter.canTrackAdvertisementsAfterLoad = true;
            load();
        });

        // Must run after mRoot and mAdapter are assigned, because setTheme dereferences both.
        setTheme();

        // The first load leaves canTrackAdvertisementsAfterLoad false, so no impressions are
        // tracked by it; tracking waits for a refresh or an outside trackAdvertisements call.
        load();

    }

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);
        super.onDestroyView();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Reacts to one preference key only, and reloads only when the user is logged in after
            // the change; a logout does not reload.
            if (key.equals("XXXXXX")) {
                if (AppSharedPref.getInstance().isLoggedIn()) {
                    load();
                }
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            // Only the "color" key matters here; other font_settings changes are ignored.
            if (key.contentEquals("color")) {
                setTheme();
            }
        }
    };

    /**
     * Recolours the fragment background, then rebinds every row so the adapter re-reads the same
     * flag and recolours the items.
     */
    private void setTheme() {
        if (prefs.getBoolean("color", false)) {
            int color = mRoot.getContext().getResources().getColor(R.color.hvg360_background_dark);
            mRoot.setBackgroundColor(color);
        } else {
            int color = mRoot.getContext().getResources().getColor(R.color.hvg360_background_light);
            mRoot.setBackgroundColor(color);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Public hook for outside callers; it forwards to the adapter only once the view has been
     * created.
     */
    public void trackAdvertisements () {
        System.out.println("(360ADS) 360 fragment trackAdvertisements");
        if (mAdapter != null) {
            mAdapter.trackAdvertisements();
        }
    }

    private void load() {
        // Every load path ends in the UI-thread callback that turns refreshing off.
        mSwipeRefreshLayout.setRefreshing(true);

        // The callback may run off the UI thread, so all adapter work is posted through
        // runOnUiThread, and only while the activity is alive.
        HVG360Manager.hvg360list((code, result) -> {
            final Activity activity = getActivity();
            // The activity reference captured here is reused by the nested callbacks, which check
            // isFinishing only, since it can no longer be null.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONObject obj = (JSONObject)result;
                    mAdapter.fill(obj);

                    // Requested only after fill(), which clears mZonesAdverts. If ads arrived
                    // first, fill would wipe them and the ad slots would stay empty.
                    HVG360Manager.advertisements(Settings.getHVG360APIBaseURL() + ApiManager.hvg360CoverAdvs, (code1, result1) -> {
                        if (!activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                Map<String, AdsManager.Advert> m = (Map<String, AdsManager.Advert>)result1;
                                mAdapter.fillAdvs(m);
                            });
                        }
                    });

                    // Interest titles feed the chip row; fillThemes rebinds without touching the
                    // article items.
                    HVG360Manager.interestAll((code2, result2) -> {
                        if (!activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                JSONObject interestsObj = (JSONObject)result2;
                                if (interestsObj != null) {
                                    // {"interests": [...]} - a list of interest titles
                                    JSONArray jInterestsArr = interestsObj.optJSONArray("interests");
                                    // Each plain title string becomes a {"title": …} object,
                                    // because the chip views and mCategoryClickListener read the
                                    // "title" field.
                                    if (jInterestsArr != null) {
                                        List<JSONObject> themes = new ArrayList<>();
                                        for (int i = 0; i < jInterestsArr.length(); i++) {
                                            String title = jInterestsArr.optString(i);
                                            // Empty entries are dropped; for ["a", "", "b"] two
                                            // themes are passed on.
                                            if (!TextUtils.isEmpty(title)) {
                                                try {
                                                    JSONObject theme = new JSONObject();
                                                    theme.put("title", title);
                                                    themes.add(theme);
                                                } catch (JSONException ex) {}
                                            }
                                        }
                                        mAdapter.fillThemes(themes);
                                    }
                                }
                            });
                        }
                    });
                });
            }
        });

    }

    /**
     * Holds one flat list of Item rows, rebuilt by fill(), plus the ad map and theme lists, which
     * fillAdvs and fillThemes refresh separately.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One row of the list; which fields are set depends on type, and unset fields stay null or
         * 0.
         */
        private static class Item {

            /**
             * The content codes separate the boxes, but getItemViewType merges all of them except
             * weekly, themes and ad into one view type.
             */
            public static final int ITEM_TYPE_LEAD = 0;
            public static final int ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_1 = 1;
            public static final int ITEM_TYPE_THREE_BOUNDED_ARTICLE_LISTBOX_1 = 2;
            public static final int ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_2 = 3;
            public static final int ITEM_TYPE_ROW_ARTICLE_LISTBOX_1 = 4;
            public static final int ITEM_TYPE_COLUMN_ARTICLE_LISTBOX_1 = 5;
            public static final int ITEM_TYPE_GREEN_ARTICLE_LISTBOX = 6;
            public static final int ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_3 = 7;
            public static final int ITEM_TYPE_THREE_BOUNDED_ARTICLE_LISTBOX_2 = 8;
            public static final int ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_4 = 9;
            public static final int ITEM_TYPE_ROW_ARTICLE_LISTBOX_2 = 10;
            public static final int ITEM_TYPE_COLUMN_ARTICLE_LISTBOX_2 = 11;
            public static final int ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_5 = 12;

            public static final int ITEM_TYPE_THEMES = 13;

            public static final int ITEM_TYPE_WEEKLY = 14;

            /**
             * Ad slot rows carry only advPosition; their content is looked up at bind time.
             */
            public static final int ITEM_TYPE_ADV = 100;

            public int type;
            public JSONObject jsonObject;
            /**
             * Key into mZonesAdverts; a slot with no entry is bound as a hidden container.
             */
            public String advPosition;

            public String imageUrl;
            /**
             * Box header text, set only on a box's first article or built for the weekly teaser.
             */
            public String mainTitle;

            public String title;
            public String category;
            /**
             * Seconds since the epoch; onBindViewHolder multiplies by 1000 before formatting, and
             * 0 stands for missing or unparsable input.
             */
            public long date;
            public String readingTime;
            public String lead;

            /**
             * Set by processItem by array index: first also carries the box header and changes the
             * green box spacing.
             */
            public boolean first;
            public boolean last;
        }

        /**
         * Used in onBindViewHolder for the date line of non-lead rows.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd. HH:mm");
        private static final SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("yyyy.MM.dd.");

        /**
         * Separate handle on the same preference file the fragment uses, read on every bind for
         * the dark-mode flag.
         */
        private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
        private List<Item> mItems;

        /**
         * Emptied by fill() and refilled by fillAdvs; setUpAdv hides any slot whose key is
         * missing.
         */
        public Map<String, AdsManager.Advert> mZonesAdverts;

        /**
         * One-shot flag: set by a manual refresh, cleared by the first fillAdvs that follows it.
         */
        private boolean canTrackAdvertisementsAfterLoad = false;
        
        
        /**
         * mAllFilters holds every theme; mSelectedFilters is the prefix of it shown as chips.
         */
        private List<JSONObject> mAllFilters;
        private List<JSONObject> mSelectedFilters;

        public View.OnClickListener mArticleClickListener;
        public View.OnClickListener mWeeklyArticleClickListener;
        public View.OnClickListener mPrevClickListener;
        public View.OnClickListener mGotoContentListener;
        public View.OnClickListener mCategoryClickListener;

        /**
         * All collections start empty, so binding before any data arrives shows nothing and does
         * not crash.
         */
        public Adapter() {
            mItems = new ArrayList<>();
            mAllFilters = new ArrayList<>();
            mSelectedFilters = new ArrayList<>();
            mZonesAdverts = new HashMap<>();
        }

        /**
         * Sends a GET to each ad zone's tracking URL on a background thread, then fires the zone's
         * custom tracking URL if it has one.
         */
        public void trackAdvertisements () {
            if (mZonesAdverts != null && !mZonesAdverts.isEmpty()) {
                // The zone list is built here on the calling thread, so the worker thread never
                // iterates mZonesAdverts itself.
                final List<AdverticumAPI.Zone> zones = new ArrayList<>();
                for (AdsManager.Advert item : mZonesAdverts.values()) {
                    if (item != null) {
                        if (item.zone != null) {
                            if (!TextUtils.isEmpty(item.zone.trackingUrl)) {
                                zones.add(item.zone);
                            }
                        }
                    }
                }
                // The network calls run off the UI thread; each zone is handled in turn, and an
                // exception for one zone does not stop the rest.
                new Thread(new Runnable() {
                    public void run() {
                        for (AdverticumAPI.Zone item : zones) {
                            int responseCode = 0;
                            try {
                                HttpURLConnection conn = (HttpURLConnection)(new URL(item.trackingUrl)).openConnection();
                                conn.setRequestMethod("GET");

                                InputStream in;

                                responseCode = conn.getResponseCode();

                                // A 2xx status reads the normal body; any other status reads the
                                // error stream instead.
                                if (responseCode >= 200 && responseCode < 300) {
                                    in = conn.getInputStream();
                                } else {
                                    in = conn.getErrorStream();
                                }

                                // The body is read through and discarded; only the response code
                                // is logged.
                                BufferedInputStream bis = new BufferedInputStream(in);
                                Functions.getBytes(bis);

                                System.out.println("(360ADS) 360 fragment trackAdvertisement "+item.id+" result:"+responseCode);
                            } catch (Exception ex) {
                                System.out.println("(360ADS) 360 fragment trackAdvertisement "+item.id+" error:"+ex);
                            }
                            // Runs after the try/catch, so the custom tracking call is made
                            // whether or not the main request succeeded.
                            if (item.customTrackingUrl != null) {
                                System.out.println("(360ADS) 360 fragment custom tracking advertisement "+item.id);
                                MainActivity.trackCustomTrackingURL(item.customTrackingUrl);
                            }
                            else {
                                System.out.println("(360ADS) NO 360 fragment custom tracking advertisement "+item.id);
                            }
                        }
                    }
                }).start( );
            }
        }

        /**
         * Shows at most the first five themes: with 8 themes cnt is 5 and the plus icon appears,
         * with 3 themes all are selected and the icon is hidden.
         */
        public void fillThemes(List<JSONObject> themes) {
            mAllFilters.clear();
            mAllFilters.addAll(themes);

            mSelectedFilters.clear();
            int cnt = Math.min(5, mAllFilters.size());
            for (int i = 0; i < cnt; i++) {
                mSelectedFilters.add(mAllFilters.get(i));
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the whole ad map and rebinds, so every ad slot and the weekly row pick up the
         * new adverts.
         */
        public void fillAdvs(Map<String, AdsManager.Advert> advs) {
            mZonesAdverts.clear();
            mZonesAdverts.putAll(advs);

            notifyDataSetChanged();

            // Cleared before tracking, so later fillAdvs calls do not track again until another
            // refresh sets it.
            if (canTrackAdvertisementsAfterLoad) {
                canTrackAdvertisementsAfterLoad = false;
                trackAdvertisements();
            }
        }

        /**
         * Rebuilds the rows in a fixed order: ad slot, lead, then the named boxes with ad slots
         * between some of them, then the themes row and the weekly teaser.
         */
        public void fill(JSONObject articles) {
            // The ad map is emptied along with the items; ad slots stay hidden until the following
            // fillAdvs.
            mZonesAdverts.clear();
            mItems.clear();

            // With null input the list ends up empty; with no "boxes" object only the themes row
            // and the weekly row are added.
            if (articles != null) {

                JSONObject boxes = articles.optJSONObject("boxes");
                if (boxes != null) {

                    // Slot rows are added whether or not an ad exists for their key; setUpAdv
                    // hides the empty ones at bind time.
                    mItems.add(createAdvItem("2714c65e-296f-4c6b-b1cf-d4ae20855cde"));

                    JSONObject lead = boxes.optJSONObject("lead");
                    // Builds the lead row by hand, reading the same fields as processItem, except
                    // that the lead text is not trimmed.
                    if (lead != null) {

                        Item i = new Item();
                        i.type = Item.ITEM_TYPE_LEAD;
                        i.jsonObject = lead;

                        // The image URL comes from the nested "imageId" of "defaultImageId" at the
                        // device density; an empty id leaves imageUrl null, which hides the
                        // picture.
                        JSONObject defaultImageId = i.jsonObject.optJSONObject("defaultImageId");
                        if (defaultImageId != null) {
                            String imageId = defaultImageId.optString("imageId", null);
                            if (!TextUtils.isEmpty(imageId)) {
                                i.imageUrl = Settings.getCoverImageUrl(imageId, HVGApplication.getDensity());
                            }
                        }

                        i.title = i.jsonObject.optString("title", null);
                        // A missing interest gives "", which the bind code treats like the literal
                        // "null" and hides.
                        i.category = i.jsonObject.optString("interest", "");

                        String releaseDate = i.jsonObject.optString("releaseDate", "0");
                        // releaseDate is read as a string and parsed as seconds (bind multiplies
                        // it by 1000). A missing value or one that isn't a number gives 0.
                        try {
                            i.date = Long.valueOf(releaseDate);
                        } catch (NumberFormatException ex) {
                            i.date = 0;
                        }

                        // optString with no default gives "" when absent, so the date line then
                        // shows just " perc" after the spacing.
                        i.readingTime = i.jsonObject.optString("readingTime");

                        i.lead = i.jsonObject.optString("lead", null);

                        mItems.add(i);
                    }

                    // Missing boxes add nothing, so the ad slots that follow can end up next to
                    // each other.
                    processItem("jumboArticleListBox1", boxes, Item.ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_1);

                    mItems.add(createAdvItem("b0557720-4ef1-476f-8ba5-0a72d3cfd7dc"));

                    processItem("threeBoundedArticleListBox1", boxes, Item.ITEM_TYPE_THREE_BOUNDED_ARTICLE_LISTBOX_1);

                    mItems.add(createAdvItem("38f89f4c-d32d-4a79-99a7-16ce81f45f62"));

                    processItem("jumboArticleListBox2", boxes, Item.ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_2);

                    mItems.add(createAdvItem("5a20457c-2edf-438c-b5f6-80d9aa59f713"));

                    processItem("rowArticleListBox1", boxes, Item.ITEM_TYPE_ROW_ARTICLE_LISTBOX_1);

                    processItem("columnArticleListBox1", boxes, Item.ITEM_TYPE_COLUMN_ARTICLE_LISTBOX_1);

                    processItem("greenArticleListBox", boxes, Item.ITEM_TYPE_GREEN_ARTICLE_LISTBOX);

                    mItems.add(createAdvItem("674312a7-c539-429a-ae16-3e43d90cdc16"));

                    processItem("jumboArticleListBox3", boxes, Item.ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_3);

                    processItem("threeBoundedArticleListBox2", boxes, Item.ITEM_TYPE_THREE_BOUNDED_ARTICLE_LISTBOX_2);

                    processItem("jumboArticleListBox4", boxes, Item.ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_4);

                    mItems.add(createAdvItem("aff4433f-8bc0-4ebc-9a9a-9a714b03ad7a"));

                    processItem("rowArticleListBox2", boxes, Item.ITEM_TYPE_ROW_ARTICLE_LISTBOX_2);

                    processItem("columnArticleListBox2", boxes, Item.ITEM_TYPE_COLUMN_ARTICLE_LISTBOX_2);

                    processItem("jumboArticleListBox5", boxes, Item.ITEM_TYPE_JUMBO_ARTICLE_LISTBOX_5);

                }

                // The themes row is always added when articles is non-null, even before fillThemes
                // runs; it then shows only the plus icon, which stays hidden while both theme
                // lists are empty.
                Item i = new Item();
                i.type = Item.ITEM_TYPE_THEMES;
                mItems.add(i);

                // The weekly teaser is the only row of its type, appended last.
                JSONObject weeklyRecommendation = articles.optJSONObject("weeklyRecommendation");
                if (weeklyRecommendation != null) {

                    Item item = new Item();
                    item.type = Item.ITEM_TYPE_WEEKLY;
                    item.jsonObject = weeklyRecommendation;

                    // Header, subtitle and date are read only when the "imageId" object exists;
                    // otherwise the row keeps null text and date 0.
                    JSONObject imageObj = item.jsonObject.optJSONObject("imageId");
                    if (imageObj != null) {
                        String imageId = imageObj.optString("imageId", null);
                        if (!TextUtils.isEmpty(imageId)) {
                            item.imageUrl = Settings.getCoverImageUrl(imageId, HVGApplication.getDensity());
                        }
                        // Issue number 23 gives "// 23. SZÁM"; a missing number gives "// 0.
                        // SZÁM".
                        item.mainTitle = "// "+weeklyRecommendation.optInt("issueNumber", 0)+". SZÁM";
                        item.title = weeklyRecommendation.optString("subtitle");
                        // Uses the "releasedAt" key rather than "releaseDate", with the same
                        // fallback to 0 when it is not a number.
                        String releaseDate = weeklyRecommendation.optString("releasedAt", "0");
                        try {
                            item.date = Long.valueOf(releaseDate);
                        } catch (NumberFormatException ex) {
                            item.date = 0;
                        }
                    }

                    mItems.add(item);
                }

            }

            notifyDataSetChanged();
        }

        /**
         * Creates a row that has only a type and a position key.
         */
        private Item createAdvItem(String position) {

            Item i = new Item();
            i.type = Item.ITEM_TYPE_ADV;
            i.advPosition = position;

            return i;
        }

        /**
         * Adds one row per article of the named box, tagged with the given type; a missing box or
         * a missing "articles" array adds nothing.
         */
        private void processItem(String boxTitleId, JSONObject boxes, int type) {

            JSONObject box = boxes.optJSONObject(boxTitleId);
            if (box != null) {

                String mainTitle = box.optString("title", null);

                // ARTICLES
                JSONArray jArr = box.optJSONArray("articles");
                if (jArr != null) {
                    // With three articles, index 0 is marked first and gets the box title, and
                    // index 2 is marked last; a single article is both. A null entry at index 0 is
                    // skipped, so that box then has no row with the header.
                    for (int i = 0; i < jArr.length(); i++) {

                        Item item = new Item();
                        item.type = type;
                        item.jsonObject = jArr.optJSONObject(i);

                        if (item.jsonObject != null) {

                            if(i == 0) {
                                item.first = true;
                                item.mainTitle = mainTitle;
                            }

                            if (i == jArr.length()-1) {
                               item.last = true;
                            }

                            JSONObject obj = item.jsonObject.optJSONObject("defaultImageId");
                            if (obj != null) {
                                String imageId = obj.optString("imageId", null);
                                if (!TextUtils.isEmpty(imageId)) {
                                    item.imageUrl = Settings.getCoverImageUrl(imageId, HVGApplication.getDensity());
                                }
                            }

                            item.title = item.jsonObject.optString("title", null);
                            item.category = item.jsonObject.optString("interest", "");

                            String releaseDate = item.jsonObject.optString("releaseDate", "0");
                            try {
                                item.date = Long.valueOf(releaseDate);
                            } catch (NumberFormatException ex) {
                                item.date = 0;
                            }

                            item.readingTime = item.jsonObject.optString("readingTime");

                            item.lead = item.jsonObject.optString("lead", null);
                            // Only box articles are trimmed, because the lead row reads its text
                            // separately.
                            if (item.lead != null) {
                                item.lead = item.lead.trim();
                            }

                            mItems.add(item);

                        }
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {

            Item item = mItems.get(position);

            if (item.type == Item.ITEM_TYPE_WEEKLY) {
                return 1;
            }
            if (item.type == Item.ITEM_TYPE_THEMES) {
                return 2;
            }
            if (item.type == Item.ITEM_TYPE_ADV) {
                return 3;
            }

            return 0;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.hvg360_list_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.hvg360_list_item_themes, parent, false);
                return new ThemesViewHolder(view);
            } else if (viewType == 3) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.hvg360_list_item_adv, parent, false);
                return new AdvViewHolder(view);
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.hvg360_list_item_weekly, parent, false);
            return new ItemViewHolderWeekly(view);
        }

        /**
         * A missing advert clears and hides the container. Otherwise a fresh ad view is built from
         * a Content block each time, replacing whatever a recycled container held.
         */
        private void setUpAdv (LinearLayout container, String position) {
            AdsManager.Advert item = mZonesAdverts.get(position);
            if (item == null) {
                container.removeAllViews();
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                Content ad = new Content();
                ad.uiViewType = Content.VIEW_TYPE_AD_BLOCK;
                ad.Advert = item;
                View adView = ContentFactory.makeViewFromContent(ad, container.getContext());
                container.addView(adView);
                container.setVisibility(View.VISIBLE);
                // Taps on the ad view are forwarded to its own click handling, with the same
                // Content object.
                if (adView instanceof BaseViewMethods) {
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseViewMethods) adView).click(adView, ad);
                        }
                    });
                }
                ((BaseViewMethods) adView).setContent(ad);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            Item item = mItems.get(position);
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

                // The header shows only on a box's first row; the "null" check also hides a title
                // that arrived as that literal text.
                if (item.first && !TextUtils.isEmpty(item.mainTitle) && !item.mainTitle.equalsIgnoreCase("null")) {
                    itemViewHolder.mainTitleGroup.setVisibility(View.VISIBLE);
                    itemViewHolder.mainTitle.setText(item.mainTitle.toUpperCase());
                } else {
                    itemViewHolder.mainTitleGroup.setVisibility(View.GONE);
                    itemViewHolder.mainTitle.setText(null);
                }

                // Both ad containers inside article rows are always cleared and hidden; ads here
                // appear only in the separate slot rows.
                itemViewHolder.advContainer.removeAllViews();
                itemViewHolder.advContainer.setVisibility(View.GONE);

                itemViewHolder.advContainerBottom.removeAllViews();
                itemViewHolder.advContainerBottom.setVisibility(View.GONE);

                // The header icon's top margin is reset to 8 dp on each bind, since the holder may
                // have been bound to another row before.
                ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams)itemViewHolder.mainTitleIcon.getLayoutParams();
                params0.topMargin = Functions.getDip(itemViewHolder.mainTitleIcon.getContext(), 8);
                itemViewHolder.mainTitleIcon.setLayoutParams(params0);

                // Green rows get a green circle and 16 dp padding, with no top padding after the
                // first row, so consecutive green articles read as one block.
                if (item.type == Item.ITEM_TYPE_GREEN_ARTICLE_LISTBOX) {
                    itemViewHolder.circle.setImageResource(R.drawable.hvg360_circle_green);

                    int dip = Functions.getDip(itemViewHolder.greenBox.getContext(), 16);
                    if (item.first) {
                        itemViewHolder.greenBox.setPadding(dip, dip, dip, dip);
                    } else {
                        itemViewHolder.greenBox.setPadding(dip, 0, dip, dip);
                    }

                    ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams)itemViewHolder.greenBox.getLayoutParams();
                    params1.leftMargin = 0;
                    params1.rightMargin = 0;

                } else {
                    itemViewHolder.circle.setImageResource(R.drawable.hvg360_circle);
                    itemViewHolder.greenBox.setPadding(0, 0, 0, 0);

                    ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams)itemViewHolder.greenBox.getLayoutParams();
                    // params1 is the same LayoutParams object that is applied at the end of this
                    // branch, so these side margins take effect there.
                    params1.leftMargin = Functions.getDip(itemViewHolder.mainTitleIcon.getContext(), 16);
                    params1.rightMargin = Functions.getDip(itemViewHolder.mainTitleIcon.getContext(), 16);
                }

                // With no URL the picture is cleared and removed from layout, so a recycled row
                // shows no stale image.
                if (TextUtils.isEmpty(item.imageUrl)) {
                    itemViewHolder.picture.setImageBitmap(null);
                    itemViewHolder.picture.setVisibility(View.GONE);
                } else {
                    itemViewHolder.picture.setVisibility(View.VISIBLE);
                    Glide.with(itemViewHolder.picture.getContext())
                            .load(item.imageUrl)
                            .into(itemViewHolder.picture);
                }

                itemViewHolder.title.setText(item.title);
                // The lead row hides category and date and shows the "next" group and circle; all
                // other rows do the reverse.
                if (item.type == Item.ITEM_TYPE_LEAD) {
                    itemViewHolder.category.setVisibility(View.GONE);
                    itemViewHolder.date.setVisibility(View.GONE);
                    itemViewHolder.nextGroup.setVisibility(View.VISIBLE);
                    itemViewHolder.circle.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.circle.setVisibility(View.GONE);
                    itemViewHolder.nextGroup.setVisibility(View.GONE);
                    itemViewHolder.date.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(item.category) && !item.category.equalsIgnoreCase("null")) {
                        itemViewHolder.category.setVisibility(View.VISIBLE);
                        itemViewHolder.category.setText(item.category.toUpperCase());
                    } else {
                        itemViewHolder.category.setVisibility(View.GONE);
                        itemViewHolder.category.setText("");
                    }
                    // Seconds × 1000 gives milliseconds; a readingTime of "7" shows the formatted
                    // date, six spaces, then "7 perc".
                    itemViewHolder.date.setText(DATE_FORMAT.format(new Date(item.date * 1000L)) + "      " + item.readingTime + " perc");
                }

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)itemViewHolder.greenBox.getLayoutParams();
                // Green rows after the first have no top margin, so they join the row above; every
                // other row is spaced by 16 dp.
                if (item.type == Item.ITEM_TYPE_GREEN_ARTICLE_LISTBOX && !item.first) {
                    params.topMargin = 0;
                } else {
                    params.topMargin =  Functions.getDip(itemViewHolder.greenBox.getContext(), 16);
                }
                itemViewHolder.greenBox.setLayoutParams(params);

                // The whole green box is the click target, tagged with the article JSON that
                // mArticleClickListener reads.
                itemViewHolder.greenBox.setTag(item.jsonObject);
                itemViewHolder.greenBox.setOnClickListener(mArticleClickListener);

                itemViewHolder.lead.setText(item.lead);

                // The palette is re-read on every bind, which is why setTheme's
                // notifyDataSetChanged is enough to recolour the list.
                if (prefs.getBoolean("color", false)) {
                    int color = itemViewHolder.mainTitle.getContext().getResources().getColor(R.color.hvg360_item_text_dark);
                    itemViewHolder.mainTitle.setTextColor(color);
                    color = itemViewHolder.whiteBox.getContext().getResources().getColor(R.color.hvg360_item_background_dark);
                    itemViewHolder.whiteBox.setBackgroundColor(color);
                    color = itemViewHolder.title.getContext().getResources().getColor(R.color.hvg360_item_text_dark);
                    itemViewHolder.title.setTextColor(color);
                    itemViewHolder.lead.setTextColor(color);
                    itemViewHolder.date.setTextColor(color);
                } else {
                    int color = itemViewHolder.mainTitle.getContext().getResources().getColor(R.color.hvg360_item_text_light);
                    itemViewHolder.mainTitle.setTextColor(color);
                    color = itemViewHolder.whiteBox.getContext().getResources().getColor(R.color.hvg360_item_background_light);
                    itemViewHolder.whiteBox.setBackgroundColor(color);
                    color = itemViewHolder.title.getContext().getResources().getColor(R.color.hvg360_item_text_light);
                    itemViewHolder.title.setTextColor(color);
                    itemViewHolder.lead.setTextColor(color);
                    itemViewHolder.date.setTextColor(color);
                }

            } else if (holder instanceof AdvViewHolder) {
                AdvViewHolder advViewHolder = (AdvViewHolder)holder;
                // The slot's content comes from mZonesAdverts by its position key, so fillAdvs
                // alone updates it.
                setUpAdv(advViewHolder.advContainer, item.advPosition);
            } else if (holder instanceof ThemesViewHolder) {
                ThemesViewHolder themesViewHolder = (ThemesViewHolder)holder;


                // The chips are rebuilt from mSelectedFilters on every bind, which keeps them in
                // step after fillThemes or a plus-icon tap.
                themesViewHolder.categories.removeAllViews();
                int dip = Functions.getDip(themesViewHolder.categories.getContext(), 40);
                int dipPadding = Functions.getDip(themesViewHolder.categories.getContext(), 20);

                for (JSONObject o : mSelectedFilters) {
                    TextView textView = new TextView(themesViewHolder.categories.getContext());
                    textView.setText(o.optString("title"));
                    textView.setTextColor(themesViewHolder.categories.getContext().getResources().getColor(R.color.hvg360_dark_green));
                    textView.setTag(o);
                    textView.setBackgroundResource(R.drawable.background_hvg360_category_empty);
                    textView.setOnClickListener(mCategoryClickListener);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    textView.setTypeface(HVGApplication.BARLOW_BOLD);
                    textView.setPadding(dipPadding, 0, dipPadding, 0);
                    textView.setGravity(Gravity.CENTER);
                    themesViewHolder.categories.addView(textView);

                    // Layout params are read after addView, because the parent assigns them on
                    // adding; only the height is then set to 40 dp.
                    ViewGroup.LayoutParams lp = textView.getLayoutParams();
                    lp.height = dip;
                    textView.setLayoutParams(lp);
                }

                ImageView imageView = new ImageView(themesViewHolder.categories.getContext());
                imageView.setImageResource(R.drawable.hvg360_add_icon);
                imageView.setBackgroundResource(R.drawable.background_hvg360_category_cover);
                imageView.setPadding(dipPadding, 0, dipPadding, 0);

                // A tap selects every theme and rebinds; if all are already shown it only hides
                // the icon.
                imageView.setOnClickListener(view -> {
                    int newCount = mAllFilters.size();
                    if (newCount == mSelectedFilters.size()) {
                        imageView.setVisibility(View.GONE);
                        return;
                    }
                    mSelectedFilters.clear();
                    for (int i = 0; i < newCount; i++) {
                        mSelectedFilters.add(mAllFilters.get(i));
                    }
                    notifyDataSetChanged();
                });

                themesViewHolder.categories.addView(imageView);

                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                lp.height = dip;
                imageView.setLayoutParams(lp);


                // The icon stays visible only while some themes are not shown, e.g. 5 of 8.
                if (mAllFilters.size() == mSelectedFilters.size()) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }


                if (prefs.getBoolean("color", false)) {
                    int color = themesViewHolder.mainTitle.getContext().getResources().getColor(R.color.hvg360_item_text_dark);
                    themesViewHolder.mainTitle.setTextColor(color);
                } else {
                    int color = themesViewHolder.mainTitle.getContext().getResources().getColor(R.color.hvg360_item_text_light);
                    themesViewHolder.mainTitle.setTextColor(color);
                }

            } else if (holder instanceof ItemViewHolderWeekly) {
                ItemViewHolderWeekly itemViewHolderWeekly = (ItemViewHolderWeekly)holder;

                itemViewHolderWeekly.advContainer.removeAllViews();
                itemViewHolderWeekly.advContainer.setVisibility(View.GONE);

                // Shows the same position key used by one of the slot rows, so that advert can
                // appear in two places.
                if (mZonesAdverts != null && !mZonesAdverts.isEmpty()) {
                    setUpAdv(itemViewHolderWeekly.advContainer, "aff4433f-8bc0-4ebc-9a9a-9a714b03ad7a");
                }

                // mainTitle holds the "// N. SZÁM" header built in fill().
                itemViewHolderWeekly.title2.setText(item.mainTitle);
                // A subtitle stored as the literal text "null" is shown as empty.
                if (item.title != null && !item.title.equalsIgnoreCase("null")) {
                    itemViewHolderWeekly.subTitle.setText(item.title);
                } else {
                    itemViewHolderWeekly.subTitle.setText("");
                }

                itemViewHolderWeekly.prev.setOnClickListener(mPrevClickListener);
                itemViewHolderWeekly.goToContent.setOnClickListener(mGotoContentListener);
                // The "go to content" button carries the weekly object, from which
                // mGotoContentListener reads issueYear and issueNumber.
                itemViewHolderWeekly.goToContent.setTag(item.jsonObject);

                if (TextUtils.isEmpty(item.imageUrl)) {
                    itemViewHolderWeekly.picture.setImageBitmap(null);
                    itemViewHolderWeekly.picture.setVisibility(View.GONE);
                } else {
                    itemViewHolderWeekly.picture.setVisibility(View.VISIBLE);
                    Glide.with(itemViewHolderWeekly.picture.getContext())
                            .load(item.imageUrl)
                            .into(itemViewHolderWeekly.picture);
                }

                // Article titles are rebuilt below on each bind so that recycled rows do not pile
                // up entries.
                itemViewHolderWeekly.articles.removeAllViews();

                boolean nightMode = prefs.getBoolean("color", false);
                if (nightMode) {
                    int color = itemViewHolderWeekly.title.getContext().getResources().getColor(R.color.hvg360_item_text_dark);
                    itemViewHolderWeekly.title.setTextColor(color);
                    itemViewHolderWeekly.title2.setTextColor(color);
                    itemViewHolderWeekly.subTitle.setTextColor(color);
                    itemViewHolderWeekly.root.setBackgroundColor(itemViewHolderWeekly.root.getContext().getResources().getColor(R.color.hvg360_item_background_dark));
                    itemViewHolderWeekly.subRoot.setBackgroundColor(itemViewHolderWeekly.root.getContext().getResources().getColor(R.color.hvg360_item_background_dark));
                } else {
                    int color = itemViewHolderWeekly.title.getContext().getResources().getColor(R.color.hvg360_item_text_light);
                    itemViewHolderWeekly.title.setTextColor(color);
                    itemViewHolderWeekly.title2.setTextColor(color);
                    itemViewHolderWeekly.subTitle.setTextColor(color);
                    itemViewHolderWeekly.root.setBackgroundColor(itemViewHolderWeekly.root.getContext().getResources().getColor(R.color.hvg360_item_background_light));
                    itemViewHolderWeekly.subRoot.setBackgroundColor(itemViewHolderWeekly.root.getContext().getResources().getColor(R.color.hvg360_item_background_light));
                }

                // Each non-null article becomes a tappable title tagged with its JSON; null
                // entries are skipped.
                JSONArray jArr = item.jsonObject.optJSONArray("articles");
                if (jArr != null) {
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject o = jArr.optJSONObject(i);
                        if (o != null) {
                            TextView textView = new TextView(itemViewHolderWeekly.articles.getContext());
                            textView.setText(o.optString("title"));
                            // This black colour is replaced by the theme colour a few lines below.
                            textView.setTextColor(itemViewHolderWeekly.articles.getContext().getResources().getColor(android.R.color.black));
                            textView.setTag(o);
                            textView.setOnClickListener(mWeeklyArticleClickListener);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                            int dip = Functions.getDip(itemViewHolderWeekly.articles.getContext(), 5);
                            textView.setPadding(0, dip, 0, dip);

                            textView.setTypeface(HVGApplication.PLAYFAIR_DISPLAY_BOLD);
                            itemViewHolderWeekly.articles.addView(textView);

                            if (nightMode) {
                                int color = textView.getContext().getResources().getColor(R.color.hvg360_item_text_dark);
                                textView.setTextColor(color);
                            } else {
                                int color = textView.getContext().getResources().getColor(R.color.hvg360_item_text_light);
                                textView.setTextColor(color);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Looks up its views once per holder and sets fixed typefaces, so binding only changes
         * content and colours.
         */
        static class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout advContainer;
            LinearLayout advContainerBottom;
            Group mainTitleGroup;
            ImageView mainTitleIcon;
            TextView mainTitle;
            ConstraintLayout greenBox;
            ConstraintLayout whiteBox;
            ImageView picture;
            TextView title;
            TextView category;
            TextView date;
            TextView lead;
            Group nextGroup;
            ImageView circle;
            ItemViewHolder(View v) {
                super(v);
                advContainer = v.findViewById(R.id.advContainer);
                advContainerBottom = v.findViewById(R.id.advContainerBottom);
                mainTitleGroup = v.findViewById(R.id.mainTitleGroup);
                mainTitleIcon = v.findViewById(R.id.mainTitleIcon);
                mainTitle = v.findViewById(R.id.mainTitle);
                mainTitle.setTypeface(HVGApplication.ROBOTO_BOLD);
                greenBox = v.findViewById(R.id.greenBox);
                whiteBox = v.findViewById(R.id.whiteBox);
                picture = v.findViewById(R.id.picture);
                title = v.findViewById(R.id.title);
                title.setTypeface(HVGApplication.PLAYFAIR_DISPLAY_BLACK);
                category = v.findViewById(R.id.category);
                category.setTypeface(HVGApplication.BARLOW_BOLD);
                date = v.findViewById(R.id.date);
                date.setTypeface(HVGApplication.ROBOTO);
                lead = v.findViewById(R.id.lead);
                lead.setTypeface(HVGApplication.ROBOTO);
                nextGroup = v.findViewById(R.id.nextGroup);
                // The "next" label is styled here but not kept; it is shown and hidden through
                // nextGroup.
                TextView next = v.findViewById(R.id.next);
                next.setTypeface(HVGApplication.BARLOW_BOLDITALIC);
                circle = v.findViewById(R.id.circle);
            }
        }

        /**
         * The chip row: a header and a flow layout whose children are rebuilt on each bind.
         */
        static class ThemesViewHolder extends RecyclerView.ViewHolder {
            TextView mainTitle;
            FlowLayout categories;
            ThemesViewHolder(View v) {
                super(v);
                mainTitle = v.findViewById(R.id.mainTitle);
                mainTitle.setTypeface(HVGApplication.ROBOTO_BOLD);
                categories = v.findViewById(R.id.categories);
            }
        }

        /**
         * Holds only the container that setUpAdv fills or hides.
         */
        static class AdvViewHolder extends RecyclerView.ViewHolder {
            LinearLayout advContainer;
            AdvViewHolder(View v) {
                super(v);
                advContainer = v.findViewById(R.id.advContainer);
            }
        }

        /**
         * Layout for the weekly teaser, with its own ad container, article title list and two
         * buttons.
         */
        static class ItemViewHolderWeekly extends RecyclerView.ViewHolder {
            View root;
            View subRoot;
            LinearLayout advContainer;
            TextView title;
            TextView title2;
            TextView subTitle;
            LinearLayout articles;
            TextView prev;
            TextView goToContent;
            ImageView picture;
            ItemViewHolderWeekly(View v) {
                super(v);
                root = v.findViewById(R.id.root);
                subRoot = v.findViewById(R.id.subRoot);
                advContainer = v.findViewById(R.id.advContainer);
                title = v.findViewById(R.id.title);
                title.setTypeface(HVGApplication.ROBOTO_BOLD);
                title2 = v.findViewById(R.id.title2);
                title2.setTypeface(HVGApplication.ROBOTO_BOLD);
                subTitle = v.findViewById(R.id.subTitle);
                subTitle.setTypeface(HVGApplication.ROBOTO_THIN);
                articles = v.findViewById(R.id.articles);
                // The prevButton view is wired to mPrevClickListener during binding.
                prev = v.findViewById(R.id.prevButton);
                prev.setTypeface(HVGApplication.BARLOW_BOLDITALIC);
                goToContent = v.findViewById(R.id.goToContent);
                goToContent.setTypeface(HVGApplication.ROBOTO_BOLD);
                picture = v.findViewById(R.id.picture);
            }
        }

    }
}
