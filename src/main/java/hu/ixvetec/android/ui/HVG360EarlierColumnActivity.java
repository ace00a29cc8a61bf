/*
 * Shows a paged list of earlier articles, either unfiltered or narrowed to one interest or label,
 * in a RecyclerView whose position 0 is a header with interest chips, a title, an optional follow
 * button and an ad slot. onCreate copies the intent extras into the adapter, wires the side menu,
 * scroll-driven paging and pull-to-refresh, requests the interest list, and finally calls load().
 * load() bumps a generation counter, empties the list and asks for the first page through
 * loadNextPage (a category is selected) or loadNextPageEarlier (none is). Each answer is applied
 * on the UI thread only if its generation still matches, is appended, and triggers an
 * advertisement request whose zone map feeds the ad slots. Two preference listeners reload the
 * list when a login key changes and recolour it when the theme flag changes.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nex3z.flowlayout.FlowLayout;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdsManager;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.data.StatisticsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HVG360EarlierColumnActivity extends BaseActivity {
    /**
     * Intent extras read in onCreate: a non-empty title replaces the default heading; an interest
     * wins over a label when both are given, and either one hides the chip row.
     */
    public static final String EXTRA_LABEL = "HVG360EarlierColumnActivity::EXTRA_LABEL";
    public static final String EXTRA_TITLE = "HVG360EarlierColumnActivity::TITLE";
    public static final String EXTRA_INTEREST = "HVG360EarlierColumnActivity::INTEREST";

    /**
     * Set when a page request starts and cleared when its current-generation answer is applied or
     * by load(); while set, both page loaders return at once, so repeated scroll events at the
     * list end cannot stack up duplicate requests.
     */
    private boolean mLoadingIsInProgress;
    /**
     * Incremented by every load(); each request captures the value and drops its answer if it has
     * changed. For example, a request captures 3, the user pulls to refresh (now 4), and the late
     * answer is discarded instead of being appended to the new list.
     */
    private int mLoadGeneration;
    /**
     * Set when a response array is empty and reset by load(); the scroll listener consults it only
     * when a category is selected.
     */
    private boolean mEndOfPages;
    private View mRoot;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Adapter mAdapter;
    private SettingsView mSettingsView;
    /**
     * True only when the activity was started with a label and no interest; it makes loadNextPage
     * use the label endpoint instead of the interest endpoint.
     */
    private boolean isLabel;

    private SlidingMenu slidingMenu;

    /**
     * Same preference file the Adapter opens; only its boolean "color" key is read here, true
     * meaning the dark colour set.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
    private View header;

    /**
     * Registered on AppSharedPref; a change of the watched key reloads the whole list from the
     * first page.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("XXXXXX")) {
                load();
            }
        }
    };

    /**
     * Recolours the screen when the "color" flag in the font_settings file changes, for example
     * when the theme is switched from the settings menu.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.contentEquals("color")){
                setTheme();
            }
        }
    };

    /**
     * Builds the screen. Order matters: the settings view must exist before setHeaderToHVG360
     * runs, the adapter must exist before the extras are copied into it, and load() runs last,
     * once every listener is in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hvg360_earlier_column);

        // Both listeners are held in fields, because SharedPreferences keeps registered listeners
        // only weakly; they are unregistered again in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);

        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);

        header = findViewById(R.id.header);

        // The settings view becomes a menu that slides in from the right, opened either by the
        // menu button below or by dragging from the screen margin.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        findViewById(R.id.nav_btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.sendEvent(HVG360EarlierColumnActivity.this, "MenuOpen", "");
                slidingMenu.showMenu(true);
            }
        });
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
        // Created here because setHeaderToHVG360, called a few lines later, forwards to
        // mSettingsView and needs it to be non-null.
        mSettingsView = new SettingsView(HVG360EarlierColumnActivity.this);
        slidingMenu.setMenu(mSettingsView);

        mRoot = findViewById(R.id.root);

        setHeaderToHVG360(false);

        mAdapter = new Adapter();

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String interest = getIntent().getStringExtra(EXTRA_INTEREST);
        String label = getIntent().getStringExtra(EXTRA_LABEL);
        // An empty or missing title extra falls back to the default heading resource.
        if (TextUtils.isEmpty(title)) {
            mAdapter.mTitle = getString(R.string.hvg360_earlier_articles);
        }
        else {
            mAdapter.mTitle = title;
        }
        mAdapter.mInterest = interest;
        // An interest pre-selects that category and keeps isLabel false; a label pre-selects it
        // and sets isLabel, so the paging request goes to the label endpoint.
        if (!TextUtils.isEmpty(interest)) {
            mAdapter.mSelectedCategory = interest;
            mAdapter.mHideInterests = true;
        } else if (!TextUtils.isEmpty(label)) {
            mAdapter.mSelectedCategory = label;
            mAdapter.mHideInterests = true;
            isLabel = true;
        }

        // The row's JSONObject, stored as its tag in onBindViewHolder, is serialized into the
        // "article" extra. The row stays unclickable for 1000 ms so that a double tap opens only
        // one article screen.
        mAdapter.mArticleClickListener = v -> {
            v.setClickable(false);
            Intent intent = new Intent(HVG360EarlierColumnActivity.this, HVG360ContentActivity.class);
            intent.putExtra("article", ((JSONObject) v.getTag()).toString());
            startActivity(intent);
            new Handler().postDelayed(() -> v.setClickable(true), 1000);
        };

        // A follow change only refreshes the followed set. A tap on a chip toggles the filter:
        // tapping the already selected chip (compared ignoring case) clears it and reloads the
        // earlier articles, while any other chip becomes the filter and reloads by interest. The
        // adapter is notified first so the chips redraw with their new selection.
        mAdapter.interestItemSelectorListener = new InterestItemSelector.Listener() {
            @Override
            public void onFollowed(String interest, View categoryView) {
                loadFollowedInterests();
            }

            @Override
            public void onSelected(String interest, View categoryView) {
                if (!TextUtils.isEmpty(mAdapter.mSelectedCategory) &&
                        interest.equalsIgnoreCase(mAdapter.mSelectedCategory)) {
                    mAdapter.mSelectedCategory = null;
                    mAdapter.notifyDataSetChanged();
                    load();
                } else {
                    mAdapter.mSelectedCategory = interest;
                    mAdapter.notifyDataSetChanged();
                    load();
                }
            }
        };

        RecyclerView recyclerView = ((RecyclerView)findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(mAdapter);
        // Paging fires when the last adapter position is visible; getItemCount counts the header,
        // so with 20 articles loaded the count is 21 and the trigger is position 20. With no
        // category the next earlier page is requested whenever this happens; with a category the
        // request stops once mEndOfPages is set. Extra calls while a request is open are dropped
        // by mLoadingIsInProgress.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (lastVisiblePosition == mAdapter.getItemCount() - 1) {
                    String interest = mAdapter.mSelectedCategory;
                    if (TextUtils.isEmpty(interest)) {
                        loadNextPageEarlier();
                    }
                    else {
                        if (!mEndOfPages) {
                            loadNextPage(interest);
                        }
                    }
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        // Pull-to-refresh runs the same full reload as a filter change.
        mSwipeRefreshLayout.setOnRefreshListener(() -> load());

        // Fetches the interest names, turns each non-empty string of the "interests" array into a
        // {"title": name} object for the chips, then loads the followed set so the chips can show
        // follow state. The result is ignored once the activity is finishing.
        HVG360Manager.interestAll((status, data) -> {
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    JSONObject jsonObject = (JSONObject) data;
                    if (jsonObject != null) {
                        JSONArray jsonArray = jsonObject.optJSONArray("interests");
                        if (jsonArray != null) {
                            List<JSONObject> items = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String interestName = jsonArray.optString(i);
                                if (!TextUtils.isEmpty(interestName)) {
                                    try {
                                        JSONObject jsonObjectX = new JSONObject();
                                        jsonObjectX.put("title", interestName);
                                        items.add(jsonObjectX);
                                    } catch (JSONException e) {

                                    }
                                }
                            }
                            mAdapter.fillHeads(items);
                            loadFollowedInterests();
                        }
                    }
                });
            }
        });

        // Applied before the first load so the root background matches the stored theme.
        setTheme();

        load();
    }

    @Override
    protected void onDestroy() {
        // Matches the two registrations in onCreate.
        AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);
        prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
        super.onDestroy();
    }

    /**
     * Picks the dark or light background from the "color" flag and rebinds every row, since rows
     * and header read the same flag when they are bound.
     */
    private void setTheme() {
        if (prefs.getBoolean("color", false)) {
            mRoot.setBackgroundColor(mRoot.getContext().getResources().getColor(R.color.hvg360_background_dark));
        }
        else {
            mRoot.setBackgroundColor(mRoot.getContext().getResources().getColor(R.color.hvg360_background_light));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces followedInterests with the user's interests in lower case, which is how
     * onBindViewHolder compares chip titles. The adapter is notified once per element.
     */
    private void loadFollowedInterests() {
        HVG360Manager.myHvgGetInterests((status, data) -> runOnUiThread(() -> {
            mAdapter.followedInterests.clear();
            JSONArray jsonArray = (JSONArray)data;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String interest = jsonArray.optString(i);
                    mAdapter.followedInterests.add(interest.toLowerCase());
                    mAdapter.notifyDataSetChanged();
                }
                catch (Exception e) {

                }
            }
        }));
    }

    /**
     * The order is needed: the generation bump makes every request still in flight stale, clearing
     * the flag lets the new request start even if an old one never finished, and clearing the
     * items resets the request offset to 1 (the header alone).
     */
    private void load() {
        mEndOfPages = false;
        // Responses of requests started before this reload are ignored.
        mLoadGeneration++;
        mLoadingIsInProgress = false;
        mAdapter.clear();
        String interest = mAdapter.mSelectedCategory;
        if (TextUtils.isEmpty(interest)) {
            loadNextPageEarlier();
        }
        else {
            loadNextPage(interest);
        }
    }

    /**
     * Requests one page of articles for an interest or label. The offset sent is the adapter count
     * including the header: 1 for the first page, 21 after 20 articles.
     */
    private void loadNextPage(String interest) {
        if (mLoadingIsInProgress) {
            return;
        }
        mLoadingIsInProgress = true;
        mSwipeRefreshLayout.setRefreshing(true);
        // isLabel is fixed in onCreate, so the endpoint does not change for the life of the
        // activity.
        String api = isLabel ? ApiManager.hvg360ArticlesByLabel : ApiManager.hvg360ArticlesByInterest;
        final int generation = mLoadGeneration;
        HVG360Manager.articlesByInterest(api, interest, mAdapter.getItemCount(), (status, data) -> {
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    // Drops an answer whose request was started before the latest load(); the flag
                    // is left alone because load() already reset it.
                    if (generation != mLoadGeneration) {
                        return;
                    }
                    // An empty array marks the end of the pages; a null answer adds nothing and
                    // leaves mEndOfPages unchanged, but still stops the spinner and clears the
                    // flag.
                    List<JSONObject> items = new ArrayList<>();
                    JSONArray jsonArray = (JSONArray) data;
                    if (jsonArray != null) {
                        if (jsonArray.length() == 0) {
                            mEndOfPages = true;
                        } else {
                            mEndOfPages = false;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectX = jsonArray.optJSONObject(i);
                                if (jsonObjectX != null) {
                                    items.add(jsonObjectX);
                                }
                            }
                        }
                    }
                    mAdapter.fill(items);

                    mSwipeRefreshLayout.setRefreshing(false);
                    // The flag is cleared here or by a full reload, so if the request never calls
                    // back no further page is loaded until the next reload.
                    mLoadingIsInProgress = false;

                    // The ad map is requested again after every page and replaces the previous
                    // one, which rebinds all rows.
                    HVG360Manager.advertisements(Settings.getHVG360APIBaseURL() + ApiManager.hvg360ArticlesAdvs, (status2, data2) -> {
                        if (!this.isFinishing()) {
                            this.runOnUiThread(() -> mAdapter.fillAdvs((Map<String, AdsManager.Advert>) data2));
                        }
                    });
                });
            }
        });
    }

    /**
     * Same flow as loadNextPage but for the unfiltered earlier-articles feed, with the same
     * header-inclusive offset; mEndOfPages is recorded here, but the scroll listener does not
     * check it in this mode.
     */
    private void loadNextPageEarlier() {
        if (mLoadingIsInProgress) {
            return;
        }
        mLoadingIsInProgress = true;
        mSwipeRefreshLayout.setRefreshing(true);
        final int generation = mLoadGeneration;
        HVG360Manager.earlierArticles(mAdapter.getItemCount(), (status, data) -> {
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    if (generation != mLoadGeneration) {
                        return;
                    }
                    List<JSONObject> items = new ArrayList<>();
                    JSONArray jsonArray = (JSONArray) data;
                    if (jsonArray != null) {
                        if (jsonArray.length() == 0) {
                            mEndOfPages = true;
                        } else {
                            mEndOfPages = false;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectX = jsonArray.optJSONObject(i);
                                if (jsonObjectX != null) {
                                    items.add(jsonObjectX);
                                }
                            }
                        }
                    }
                    mAdapter.fill(items);

                    mSwipeRefreshLayout.setRefreshing(false);
                    mLoadingIsInProgress = false;

                    HVG360Manager.advertisements(Settings.getHVG360APIBaseURL() + ApiManager.hvg360ArticlesAdvs, (status2, data2) -> {
                        if (!this.isFinishing()) {
                            this.runOnUiThread(() -> mAdapter.fillAdvs((Map<String, AdsManager.Advert>) data2));
                        }
                    });
                });
            }
        });
    }

    /**
     * Keeps the settings menu's mode in step with the header switch performed by the base class.
     */
    @Override
    protected void setHeaderToHVG(boolean animated){
        super.setHeaderToHVG(animated);
        mSettingsView.setHVG360(false);
    }

    /**
     * Called from onCreate to put both the header and the settings menu into the 360 mode.
     */
    @Override
    protected void setHeaderToHVG360(boolean animated){
        super.setHeaderToHVG360(animated);
        mSettingsView.setHVG360(true);
    }

    /**
     * Position 0 is the header (view type 0); positions 1..n are articles taken from
     * mItems[position - 1] (view type 1). The paging state lives in the activity, while the list
     * data, filter state and ad map live here.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Views and typefaces are looked up once per holder; onBindViewHolder only sets content
         * and colours.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            View root;
            ImageView picture;
            TextView title;
            TextView category;
            TextView date;
            TextView lead;
            LinearLayout advContainerBottom;

            ItemViewHolder(View itemView) {
                super(itemView);
                root = itemView;

                picture = (ImageView) itemView.findViewById(R.id.picture);

                title = (TextView) itemView.findViewById(R.id.title);
                title.setTypeface(HVGApplication.PLAYFAIR_DISPLAY_BLACK);

                category = (TextView) itemView.findViewById(R.id.category);
                category.setTypeface(HVGApplication.BARLOW_BOLD);

                date = (TextView) itemView.findViewById(R.id.date);
                date.setTypeface(HVGApplication.BARLOW_MEDIUM);

                lead = (TextView) itemView.findViewById(R.id.lead);
                lead.setTypeface(HVGApplication.ROBOTO);

                // The "next" label only gets its typeface; its text comes from the layout.
                TextView next = (TextView) itemView.findViewById(R.id.next);
                next.setTypeface(HVGApplication.BARLOW_BOLDITALIC);

                advContainerBottom = itemView.findViewById(R.id.advContainerBottom);
            }
        }

        /**
         * Holds the chip container, heading, follow button and the header's ad container.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            FlowLayout categories;
            TextView mainTitle;
            TextView follow;
            LinearLayout advContainerBottom;

            HeaderViewHolder(View itemView) {
                super(itemView);

                categories = (FlowLayout)itemView.findViewById(R.id.categories);
                mainTitle = (TextView) itemView.findViewById(R.id.mainTitle);
                mainTitle.setTypeface(HVGApplication.ROBOTO_BOLD);
                follow = (TextView) itemView.findViewById(R.id.follow);
                follow.setTypeface(HVGApplication.ROBOTO_THIN);
                advContainerBottom = itemView.findViewById(R.id.advContainerBottom);
            }
        }

        /**
         * Turns a releaseDate given in seconds (multiplied by 1000 before formatting) into the
         * row's date text, using the device's default time zone and locale.
         */
        private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd. HH:mm");

        /**
         * The interest from the intent extra, used only by the follow button; mSelectedCategory is
         * the active filter and is also what load() uses to choose between the two endpoints.
         */
        public String mInterest;
        public View.OnClickListener mArticleClickListener;
        public InterestItemSelector.Listener interestItemSelectorListener;
        public String mTitle;
        public boolean mHideInterests;
        public String mSelectedCategory;
        private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);


        /**
         * Accumulates pages through fill() until clear() empties it on a reload.
         */
        private List<JSONObject> mItems = new ArrayList<>();
        /**
         * Adverts keyed by zone id; filled by fillAdvs and read by setUpAdv.
         */
        private Map<String, AdsManager.Advert> mZonesAdverts = new HashMap<>();

        /**
         * mAllFilters holds every interest; mSelectedFilters is the visible subset, the first five
         * until the "more" button expands it to all of them.
         */
        private List<JSONObject> mAllFilters = new ArrayList<>();
        private List<JSONObject> mSelectedFilters = new ArrayList<>();

        /**
         * Lower-cased names of the user's followed interests, matched against lower-cased chip
         * titles.
         */
        public List<String> followedInterests = new ArrayList<>();

        /**
         * With 12 interests the first 5 are shown and the "more" button stays visible; with 3, all
         * 3 are shown and the button is hidden because both lists have the same size.
         */
        public void fillHeads(List<JSONObject> items) {
            mAllFilters.clear();
            mAllFilters.addAll(items);

            mSelectedFilters.clear();
            int n = Math.min(5, mAllFilters.size());
            for (int i = 0; i < n; i++) {
                mSelectedFilters.add(mAllFilters.get(i));
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the whole map rather than merging, so zones missing from the new answer lose
         * their ads on the next bind.
         */
        public void fillAdvs(Map<String, AdsManager.Advert> items) {
            mZonesAdverts.clear();
            mZonesAdverts.putAll(items);
            notifyDataSetChanged();
        }

        /**
         * Appends a page; an empty list changes nothing but still rebinds.
         */
        public void fill(List<JSONObject> items) {
            mItems.addAll(items);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * The extra 1 is the header, so an empty result still shows the title and chips.
         */
        @Override
        public int getItemCount() {
            return mItems.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hvg360_list_item_earlier_head, parent, false);
                return new HeaderViewHolder(itemView);
            }
            else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hvg360_list_item_earlier, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        /**
         * Adds nothing when the zone has no advert, leaving the container as the caller set it
         * (emptied and gone). Otherwise it wraps the advert in an ad-block Content, builds its
         * view through ContentFactory, forwards clicks to the view's own click handling and shows
         * the container. Callers empty the container first because this only adds views.
         */
        private void setUpAdv(LinearLayout container, String zone) {
            AdsManager.Advert advert = mZonesAdverts.get(zone);
            if (advert != null) {
                Content content = new Content();
                content.uiViewType = Content.VIEW_TYPE_AD_BLOCK;
                content.Advert = advert;
                View adView = ContentFactory.makeViewFromContent(content, container.getContext());
                container.addView(adView);
                container.setVisibility(View.VISIBLE);
                if (adView instanceof BaseViewMethods) {
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseViewMethods) adView).click(adView, content);
                        }
                    });
                }
                ((BaseViewMethods) adView).setContent(content);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder hvh = (HeaderViewHolder) holder;

                // Chips are rebuilt on every bind, so a change to the filter, the followed set or
                // the visible subset shows up after notifyDataSetChanged.
                hvh.categories.removeAllViews();

                // 40 dp is the height given to the "more" button and 20 dp its side padding, both
                // converted to pixels for this display.
                int itemHeight = Functions.getDip(hvh.categories.getContext(), 40);
                int cover = Functions.getDip(hvh.categories.getContext(), 20);

                for (JSONObject jsonObject : mSelectedFilters) {
                    String category = jsonObject.optString("title");
                    InterestItemSelector categoryView = new InterestItemSelector(hvh.categories.getContext());
                    hvh.categories.addView(categoryView);
                    // A chip is drawn selected when its title equals the active filter ignoring
                    // case, and followed when its lower-cased title is in followedInterests.
                    categoryView.setUpInterest(!TextUtils.isEmpty(mSelectedCategory) && category.equalsIgnoreCase(mSelectedCategory), followedInterests.contains(category.toLowerCase()));
                    categoryView.setUp(category, interestItemSelectorListener);
                }

                ImageView more = new ImageView(hvh.categories.getContext());
                more.setImageResource(R.drawable.hvg360_add_icon);
                more.setBackgroundResource(R.drawable.background_hvg360_category_cover);
                more.setPadding(cover, 0, cover, 0);
                // Expands to every interest and rebinds; after that both sizes match, so the check
                // further down hides the button on the next bind.
                more.setOnClickListener(view -> {
                    int itemInitCount = mAllFilters.size();
                    if (itemInitCount == mSelectedFilters.size()) {
                        more.setVisibility(View.GONE);
                    }
                    else {
                        mSelectedFilters.clear();
                        for (int i = 0; i < itemInitCount; i++) {
                            mSelectedFilters.add(mAllFilters.get(i));
                        }
                        notifyDataSetChanged();
                    }
                });

                hvh.mainTitle.setText(mTitle);
                hvh.categories.addView(more);

                // When a single interest or label was given, the chips are hidden and a follow
                // button may appear. It is shown only if the followable-interests answer contains
                // mInterest in lower case; with a label, mInterest is null and the button stays
                // hidden. All answers are posted to the follow view so they run on the UI thread.
                if (mHideInterests) {
                    HVG360Manager.myHvgGetFollowableInterests((status, data) -> hvh.follow.post(() -> {
                        if (mInterest != null && ((List<String>)data).contains(mInterest.toLowerCase())) {
                            hvh.follow.setVisibility(View.VISIBLE);
                            hvh.follow.setTypeface(HVGApplication.ROBOTO_BOLD);
                            hvh.follow.setText(R.string.interest_follow);
                            hvh.follow.setTextColor(hvh.follow.getContext().getResources().getColor(R.color.hvg_green));
                            hvh.follow.setBackgroundResource(R.drawable.background_follow_interest_360);
                            // The tag holds the Boolean follow state read by the click handler; it
                            // starts as not followed until the followed-interests answer below
                            // sets it.
                            hvh.follow.setTag(false);
                            hvh.follow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (TextUtils.isEmpty(mInterest)) {
                                        return;
                                    }

                                    // Following needs a logged-in user; the login screen is opened
                                    // instead, and on return the login listener reloads the list.
                                    if (!AppSharedPref.getInstance().isLoggedIn()) {
                                        Intent intent = new Intent(HVG360EarlierColumnActivity.this, HVGLoginActivity.class);
                                        startActivity(intent);
                                        return;
                                    }

                                    // Unfollowing asks for confirmation first, while following is
                                    // sent at once. Both answers flip the tag and the button
                                    // styling and set TrendingItem.mNeedsRefresh.
                                    boolean followed = (Boolean) hvh.follow.getTag();
                                    if (followed) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(hvh.follow.getContext());

                                        builder.setCancelable(true);

                                        builder.setPositiveButton(R.string.interest_not_follow_confirm_yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                HVG360Manager.myHvgDeleteFollowedInterest(mInterest, (status, data) -> hvh.follow.post(() -> {
                                                    hvh.follow.setText(R.string.interest_follow);
                                                    hvh.follow.setTextColor(hvh.follow.getContext().getResources().getColor(R.color.hvg_green));
                                                    hvh.follow.setBackgroundResource(R.drawable.background_follow_interest_360);
                                                    hvh.follow.setTag(false);
                                                    TrendingItem.mNeedsRefresh = true;
                                                }));
                                            }
                                        });

                                        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });

                                        builder.setTitle(R.string.interest_not_follow_confirm_title);

                                        // The confirmation text has the screen title formatted
                                        // into it.
                                        builder.setMessage(String.format(hvh.follow.getContext().getString(R.string.interest_not_follow_confirm), mTitle));

                                        builder.create().show();
                                    }
                                    else {
                                        HVG360Manager.myHvgPostFollowInterest(mInterest, (status, data) -> hvh.follow.post(() -> {
                                            hvh.follow.setText(R.string.interest_not_follow);
                                            hvh.follow.setTextColor(hvh.follow.getContext().getResources().getColor(android.R.color.white));
                                            hvh.follow.setBackgroundResource(R.drawable.background_button_green);
                                            hvh.follow.setTag(true);
                                            TrendingItem.mNeedsRefresh = true;
                                        }));
                                    }
                                }
                            });
                            // Sets the real starting state: text and tag are first reset to not
                            // followed, then a case-insensitive match with mInterest switches them
                            // to the followed style. The button becomes visible only after this
                            // answer arrives.
                            HVG360Manager.myHvgGetInterests((status2, data2) -> hvh.follow.post(() -> {
                                JSONArray jsonArray = (JSONArray)data2;
                                hvh.follow.setText(R.string.interest_follow);
                                hvh.follow.setTag(false);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String interest = jsonArray.optString(i);
                                    if (interest != null && interest.equalsIgnoreCase(mInterest)) {
                                        hvh.follow.setText(R.string.interest_not_follow);
                                        hvh.follow.setTextColor(hvh.follow.getContext().getResources().getColor(android.R.color.white));
                                        hvh.follow.setBackgroundResource(R.drawable.background_button_green);
                                        hvh.follow.setTag(true);
                                    }
                                }
                                hvh.follow.setVisibility(View.VISIBLE);
                            }));

                        } else {
                            hvh.follow.setVisibility(View.GONE);
                        }
                    }));
                    // Chips are hidden in single-interest mode, although they are still built
                    // above.
                    hvh.categories.setVisibility(View.GONE);
                } else {
                    hvh.follow.setVisibility(View.GONE);
                    hvh.categories.setVisibility(View.VISIBLE);
                }

                // The button has layout params here because it was added to the chip container
                // above, and adding a view gives it default params.
                ViewGroup.LayoutParams layoutParams = more.getLayoutParams();
                layoutParams.height = itemHeight;
                more.setLayoutParams(layoutParams);

                if (mAllFilters.size() == mSelectedFilters.size()) {
                    more.setVisibility(View.GONE);
                }
                else {
                    more.setVisibility(View.VISIBLE);
                }

                // Holders are reused, so any ad view left from an earlier bind is removed before
                // deciding again.
                hvh.advContainerBottom.removeAllViews();
                hvh.advContainerBottom.setVisibility(View.GONE);
                if (mZonesAdverts != null && !mZonesAdverts.isEmpty()) {
                    // A fixed zone id selects the header's ad; setUpAdv adds nothing if the map
                    // lacks that zone.
                    setUpAdv(hvh.advContainerBottom, "4644d2b7-bea4-4a9d-806e-5be610393dfa");
                }

                // Only the heading colour follows the theme in the header.
                if (prefs.getBoolean("color", false)) {
                    int textColor = hvh.mainTitle.getContext().getResources().getColor(R.color.hvg360_item_text_dark);
                    hvh.mainTitle.setTextColor(textColor);
                }
                else {
                    int textColor = hvh.mainTitle.getContext().getResources().getColor(R.color.hvg360_item_text_light);
                    hvh.mainTitle.setTextColor(textColor);
                }
            }
            else if (holder instanceof ItemViewHolder) {
                // The header takes position 0, so article k lives at position k + 1.
                JSONObject jsonObject = mItems.get(position - 1);
                ItemViewHolder ivh = (ItemViewHolder) holder;

                // The cover id comes from defaultImageId.imageId; with no id the bitmap is cleared
                // and the view hidden so a reused row does not keep the previous picture.
                JSONObject defaultImageId = jsonObject.optJSONObject("defaultImageId");
                String coverId = null;
                if (defaultImageId != null) {
                    coverId = defaultImageId.optString("imageId");
                }
                if (TextUtils.isEmpty(coverId)) {
                    ivh.picture.setImageBitmap(null);
                    ivh.picture.setVisibility(View.GONE);
                }
                else {
                    ivh.picture.setVisibility(View.VISIBLE);
                    Glide.with(ivh.picture.getContext()).load(Settings.getCoverImageUrl(coverId, HVGApplication.getDensity())).into(ivh.picture);
                }

                ivh.title.setText(jsonObject.optString("title"));

                // A missing interest hides the label and clears its text so it does not carry over
                // from an earlier bind.
                String category = jsonObject.optString("interest");
                if (TextUtils.isEmpty(category)) {
                    ivh.category.setVisibility(View.GONE);
                    ivh.category.setText("");
                } else {
                    ivh.category.setVisibility(View.VISIBLE);
                    ivh.category.setText(category.toUpperCase());
                }

                // A missing releaseDate becomes "0" seconds; the reading time is appended after
                // six spaces on the same line.
                ivh.date.setText(DATE_FORMAT.format(new Date(Long.valueOf(jsonObject.optString("releaseDate", "0")) * 1000)) + "      " + jsonObject.optString("readingTime"));
                ivh.lead.setText(jsonObject.optString("lead"));

                // The click listener reads this tag to know which article to open.
                ivh.root.setTag(jsonObject);
                ivh.root.setOnClickListener(mArticleClickListener);

                // Ads go below the rows at positions 5, 8 and 10, that is after the 5th, 8th and
                // 10th article, each with its own zone id, and only when the map holds an advert
                // for that zone.
                ivh.advContainerBottom.removeAllViews();
                ivh.advContainerBottom.setVisibility(View.GONE);
                if (mZonesAdverts != null && !mZonesAdverts.isEmpty()) {
                    if (position == 5) {
                        setUpAdv(ivh.advContainerBottom, "3fd7718a-4d78-4327-b91e-b0b99eb4ed94");
                    }
                    else if (position == 8) {
                        setUpAdv(ivh.advContainerBottom, "968333f7-5bfa-4639-b25b-b7097313bbc5");
                    }
                    else if (position == 10) {
                        setUpAdv(ivh.advContainerBottom, "1d5a77f9-39a6-428b-ade8-ef76d4583bab");
                    }
                }

                // The "color" flag picks the dark or light background and text colours for title,
                // lead and date.
                if (prefs.getBoolean("color", false)) {
                    int textColor = ivh.title.getContext().getResources().getColor(R.color.hvg360_item_text_dark);
                    ivh.root.setBackgroundColor(ivh.root.getContext().getResources().getColor(R.color.hvg360_item_background_dark));
                    ivh.title.setTextColor(textColor);
                    ivh.lead.setTextColor(textColor);
                    ivh.date.setTextColor(textColor);
                }
                else {
                    int textColor = ivh.title.getContext().getResources().getColor(R.color.hvg360_item_text_light);
                    ivh.root.setBackgroundColor(ivh.root.getContext().getResources().getColor(R.color.hvg360_item_background_light));
                    ivh.title.setTextColor(textColor);
                    ivh.lead.setTextColor(textColor);
                    ivh.date.setTextColor(textColor);
                }
            }
        }

        /**
         * The view type decides the holder in onCreateViewHolder: 0 for the header at position 0,
         * 1 for every article row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0){
                return 0;
            }
            else {
                return 1;
            }
        }
    }
}
