/*
 * Shows a strip of years and a list of weekly issues for the selected year, with adverts placed at
 * fixed list positions. Selecting a year marks its TextView with a true Boolean tag and stores it
 * in mYear. A year is selected by a tap, by the prev/next arrows, or at start-up, where the
 * current year is chosen. It then calls load, which fetches the issue list, fills the adapter, and
 * only then fetches the advert map and hands it to the adapter. Tapping an issue opens
 * HVG360ContentActivity with a link built from the issue's year and issueNumber. Both the fragment
 * and the adapter read the "color" boolean from "font_settings" to pick dark or light colours.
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeeklyFragment extends Fragment {

    private ImageView mPrev;
    private ImageView mNext;
    private HorizontalScrollView mYearsHorizontalScrollView;

    /**
     * Fragment-level handle on the same preference file the adapter reads; only its "color" key is
     * used here, for the theme.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);

    /**
     * Reacts only to the "color" key: setTheme recolours the backgrounds and the selected year,
     * and rebinds every visible row so the list follows the new theme.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.contentEquals("color")){
                setTheme();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.weekly_fragment, container, false);
    }

    private View mRoot;
    private View mYearsRoot;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both listeners are registered here and unregistered in onDestroyView, so preference
        // changes are not delivered while this fragment has no view.
        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);
        prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);

        mRoot = view.findViewById(R.id.root);
        mYearsRoot = view.findViewById(R.id.years_root);
        // The years are added newest first, from the current year down to 2017 inclusive. For 2020
        // that gives four children, 2020, 2019, 2018 and 2017, at indexes 0 to 3.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        mYear = String.valueOf(year);
        mYearsLinearLayout = (LinearLayout) view.findViewById(R.id.years_block);
        mYearsHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.years_scrollview);
        mPrev = (ImageView) view.findViewById(R.id.prev);
        mNext = (ImageView) view.findViewById(R.id.next);
        mPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrev();
            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNext();
            }
        });
        for (int i = year; i >= 2017; i--) {
            addYear(mYearsLinearLayout, String.valueOf(i));
        }

        mAdapter = new Adapter();
        // The row is made unclickable while the activity starts and re-enabled 1000 ms later,
        // which stops a double tap from opening two screens.
        mAdapter.mArticleClickListener = v -> {
            v.setClickable(false);

            Activity activity = getActivity();
            Intent intent = new Intent(activity, HVG360ContentActivity.class);

            JSONObject article = new JSONObject();
            // The tag is the issue's JSON object, set on the row in onBindViewHolder.
            JSONObject tag = (JSONObject) v.getTag();
            try {
                // The token parameter is appended only when logged in. For year "2020" and
                // issueNumber "12" the link is the weekly base URL + "/2020/12?apikey=..."
                // followed by "&token=..." when a token applies.
                String token = AppSharedPref.getInstance().isLoggedIn() ? "&token=" + AppSharedPref.getInstance().getAccessToken() : "";
                article.put("link", Settings.getHVG360WeeklyIssueBaseURL() + "/" + tag.optString("year") + "/" + tag.optString("issueNumber") + "?apikey=YOUR_API_KEY" + token);
            } catch (Exception e) {
            }
            intent.putExtra("article", article.toString());
            intent.putExtra("HVG360ContentActivity:WEEKLY", true);
            activity.startActivity(intent);
            new Handler().postDelayed(() -> v.setClickable(true), 1000);
        };

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeToRefresh);
        // A pull-to-refresh arms the adapter flag, so the adverts delivered by this reload are
        // tracked once when fillAdvs runs.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mAdapter.canTrackAdvertisementsAfterLoad = true;
            load(mYear);
        });

        // Clicking the first child, the current year, selects it and starts the first load. This
        // relies on the loop above having added at least one year.
        mYearsLinearLayout.getChildAt(0).performClick();
        // This runs after mAdapter is created because setTheme calls notifyDataSetChanged on it.
        setTheme();
    }

    @Override
    public void onDestroyView() {
        AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);
        prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
        super.onDestroyView();
    }

    private TextView mCurrentYear;

    /**
     * Applies the dark or light background to both roots. The selected year gets dark green or
     * black text; when no year is selected yet, only the backgrounds change.
     */
    private void setTheme() {
        if (prefs.getBoolean("color", false)) {
            mYearsRoot.setBackgroundColor(mYearsRoot.getContext().getResources().getColor(R.color.hvg360_background_dark));
            mRoot.setBackgroundColor(mRoot.getContext().getResources().getColor(R.color.hvg360_background_dark));
            int color = mYearsRoot.getContext().getResources().getColor(R.color.hvg360_dark_green);
            if (mCurrentYear != null)
                mCurrentYear.setTextColor(color);
        } else {
            mYearsRoot.setBackgroundColor(mYearsRoot.getContext().getResources().getColor(R.color.hvg360_background_light));
            mRoot.setBackgroundColor(mRoot.getContext().getResources().getColor(R.color.hvg360_background_light));
            int color = mYearsRoot.getContext().getResources().getColor(android.R.color.black);
            if (mCurrentYear != null)
                mCurrentYear.setTextColor(color);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the index of the first child whose tag is true, or -1 when none is. Every child gets
     * a Boolean tag in addYear, so the cast holds.
     */
    private int getSelectedIndex() {
        int index = -1;
        int i = 0;
        while (index == -1 && i < mYearsLinearLayout.getChildCount()) {
            if ((Boolean) mYearsLinearLayout.getChildAt(i).getTag())
                index = i;
            else
                i++;
        }
        return index;
    }

    /**
     * Moves to the next index, which is an older year. With 2020 to 2017 and 2019 selected (index
     * 1), this picks 2018. If nothing is selected (-1), index 0 is picked.
     */
    private void selectNext() {
        int index = getSelectedIndex();
        if (index < mYearsLinearLayout.getChildCount() - 1) {
            TextView year = (TextView) mYearsLinearLayout.getChildAt(index + 1);
            year.performClick();
            // Scrolls so the newly selected year sits at the left edge of the strip.
            mYearsHorizontalScrollView.scrollTo((int) year.getX(), 0);
        }
    }

    /**
     * Moves to the previous index, which is a newer year. Nothing happens at index 0 or when there
     * is no selection (-1).
     */
    private void selectPrev() {
        int index = getSelectedIndex();
        if (index > 0) {
            TextView year = (TextView) mYearsLinearLayout.getChildAt(index - 1);
            year.performClick();
            mYearsHorizontalScrollView.scrollTo((int) year.getX(), 0);
        }
    }

    /**
     * Creates one tappable year label. Its tap handler restyles every sibling, updates the arrow
     * icons, and loads that year.
     */
    private void addYear(final LinearLayout yearsBlock, final String year) {
        TextView tv = new TextView(yearsBlock.getContext());
        tv.setText(year);
        // false means not selected. getSelectedIndex and the prev/next navigation depend on this
        // tag.
        tv.setTag(false);
        tv.setTextColor(yearsBlock.getContext().getResources().getColor(android.R.color.darker_gray));

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label stays unclickable for 1000 ms after a tap, which limits repeated loads
                // of the same year.
                v.setClickable(false);
                // Exactly one child ends up with a true tag, bold font and the theme colour. All
                // the others become gray, regular and false.
                for (int i = 0; i < yearsBlock.getChildCount(); i++) {
                    final TextView child = (TextView) yearsBlock.getChildAt(i);
                    if (child == tv) {
                        child.setTextColor(yearsBlock.getContext().getResources().getColor(android.R.color.black));
                        if (prefs.getBoolean("color", false)) {
                            int color = mYearsRoot.getContext().getResources().getColor(R.color.hvg360_dark_green);
                            tv.setTextColor(color);
                        } else {
                            int color = mYearsRoot.getContext().getResources().getColor(android.R.color.black);
                            tv.setTextColor(color);
                        }
                        child.setTypeface(HVGApplication.ROBOTO_BOLD);
                        child.setTag(true);
                        // The prev arrow is disabled on the first (newest) year and the next arrow
                        // on the last (2017), matching the bounds checked in selectPrev and
                        // selectNext.
                        if (i == 0)
                            mPrev.setImageResource(R.drawable.ic_prev_disabled);
                        else
                            mPrev.setImageResource(R.drawable.ic_prev_enabled);
                        if (i == yearsBlock.getChildCount() - 1)
                            mNext.setImageResource(R.drawable.ic_next_disabled);
                        else
                            mNext.setImageResource(R.drawable.ic_next_enabled);
                        // Kept so that setTheme can recolour the selected year when the theme
                        // changes.
                        mCurrentYear = tv;
                    } else {
                        child.setTextColor(yearsBlock.getContext().getResources().getColor(android.R.color.darker_gray));
                        child.setTypeface(HVGApplication.ROBOTO);
                        child.setTag(false);
                    }
                }
                // mYear is what swipe-to-refresh and the login listener reload.
                mYear = year;
                load(year);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 1000);
            }
        });
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tv.setTypeface(HVGApplication.ROBOTO);
        tv.setGravity(Gravity.CENTER);
        yearsBlock.addView(tv);

        // Padding is 40 dp horizontally and 10 dp vertically, converted to pixels for this
        // context.
        int horSizePx = Functions.getDip(yearsBlock.getContext(), 40);
        int verSizePx = Functions.getDip(yearsBlock.getContext(), 10);
        tv.setPadding(horSizePx, verSizePx, horSizePx, verSizePx);
    }

    private String mYear;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Shows the refresh spinner and requests the year's issues. The callback leaves early if the
     * activity is gone and switches to the UI thread before touching views. The advert request
     * starts only after fill, so adverts bind to the newly loaded rows.
     */
    private void load(final String year) {
        mSwipeRefreshLayout.setRefreshing(true);
        HVG360Manager.hvg360weekly(year, (code, result) -> {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            activity.runOnUiThread(() -> {
                mSwipeRefreshLayout.setRefreshing(false);
                mAdapter.fill((JSONArray) result);

                // The advert endpoint is the API base URL plus the weekly adverts path. Its result
                // replaces the adapter's zone map.
                HVG360Manager.advertisements(Settings.getHVG360APIBaseURL() + ApiManager.hvg360WeeklyAdvs, (code1, result1) -> {
                    if(activity == null || activity.isFinishing())
                        return;
                    activity.runOnUiThread(() -> {
                        mAdapter.fillAdvs((Map<String, AdsManager.Advert>) result1);
                    });
                });
            });
        });
    }

    /**
     * Public entry for tracking the currently held adverts; mAdapter is null until onViewCreated
     * has run.
     */
    public void trackAdvertisements() {
        System.out.println("(360ADS) weekly fragment trackAdvertisements");
        if(mAdapter != null)
            mAdapter.trackAdvertisements();
    }

    private Adapter mAdapter;
    private LinearLayout mYearsLinearLayout;

    /**
     * A static nested class, so it holds no reference to the fragment. The row click handler is
     * supplied through mArticleClickListener.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * imageUrl comes from coverImageId.imageId, and date is in epoch millis, or 0 when parsing
         * failed. jsonObject is the raw issue, used as the row's click tag.
         */
        private static class Item {
            public String imageUrl;
            public JSONObject jsonObject;
            public long date;
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder {

            View root;
            ImageView picture;
            TextView date;
            LinearLayout advContainer;
            LinearLayout advContainerBottom;

            ItemViewHolder(View itemView) {
                super(itemView);
                this.root = itemView;
                advContainer = (LinearLayout)root.findViewById(R.id.advContainer);
                advContainerBottom = (LinearLayout)root.findViewById(R.id.advContainerBottom);
                picture = root.findViewById(R.id.picture);
                date = root.findViewById(R.id.date);
                date.setTypeface(HVGApplication.ROBOTO);
            }
        }

        /**
         * The adapter's own handle on the same preference file, read on every bind to pick row
         * colours.
         */
        private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);

        private List<Item> mItems = new ArrayList<>();

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.weekly_list_item, parent, false);
            return new ItemViewHolder(view);
        }


        /**
         * Looks up the advert for a zone id. If one exists, an ad view is built through
         * ContentFactory, added to the container and shown. Otherwise the container is emptied and
         * hidden.
         */
        private void setUpAdv(LinearLayout advContainer, String zoneId) {
            final AdsManager.Advert advert = mZonesAdverts.get(zoneId);
            if (advert != null) {
                Content content = new Content();
                content.uiViewType = Content.VIEW_TYPE_AD_BLOCK;
                content.Advert = advert;
                final View adView = ContentFactory.makeViewFromContent(content, advContainer.getContext());
                advContainer.addView(adView);
                advContainer.setVisibility(View.VISIBLE);
                if (adView instanceof BaseViewMethods) {
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((BaseViewMethods) adView).click(adView, content);
                        }
                    });
                }
                ((BaseViewMethods) adView).setContent(content);
            } else {
                advContainer.removeAllViews();
                advContainer.setVisibility(View.GONE);
            }
        }
        public View.OnClickListener mArticleClickListener;

        /**
         * Maps zone ids to adverts; fillAdvs replaces its whole contents.
         */
        private Map<String, AdsManager.Advert> mZonesAdverts = new HashMap<>();

        /**
         * Colours, cover image, date, click tag and advert slots are set on every bind because
         * recycled holders keep state from earlier positions.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Item item = mItems.get(position);
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                if (prefs.getBoolean("color", false)) {
                    itemHolder.root.setBackgroundColor(itemHolder.root.getContext().getResources().getColor(R.color.hvg360_background_dark));
                    int color = itemHolder.root.getContext().getResources().getColor(R.color.hvg360_dark_green);
                    itemHolder.date.setTextColor(color);
                } else {
                    itemHolder.root.setBackgroundColor(itemHolder.root.getContext().getResources().getColor(R.color.hvg360_background_light));
                    int color = itemHolder.root.getContext().getResources().getColor(R.color.grayText);
                    itemHolder.date.setTextColor(color);
                }

                if (TextUtils.isEmpty(item.imageUrl)) {
                    itemHolder.picture.setImageBitmap(null);
                    itemHolder.picture.setVisibility(View.GONE);
                } else {
                    itemHolder.picture.setVisibility(View.VISIBLE);
                    Glide.with(itemHolder.picture.getContext()).load(Settings.getCoverImageUrl(item.imageUrl, HVGApplication.getDensity())).into(itemHolder.picture);
                }

                itemHolder.root.setTag(item.jsonObject);
                itemHolder.root.setOnClickListener(mArticleClickListener);
                // When releaseDate did not parse, item.date is 0 and the epoch date is shown.
                itemHolder.date.setText(DATE_FORMAT_UI.format(new Date(item.date)));

                // Both advert containers are cleared first, because a recycled holder may still
                // hold an ad view from another position.
                itemHolder.advContainer.removeAllViews();
                itemHolder.advContainer.setVisibility(View.GONE);

                itemHolder.advContainerBottom.removeAllViews();
                itemHolder.advContainerBottom.setVisibility(View.GONE);

                if (mZonesAdverts == null || mZonesAdverts.isEmpty())
                    return;

                // Adverts go only at positions 0, 4, 9 and 11. Position 0 uses the top container
                // and the others use the bottom one, each with its own zone id.
                if (position == 0)//1st article
                    setUpAdv(itemHolder.advContainer, "8232ad95-6cc8-4fa7-8974-12a61c854e7e");
                else if (position == 4)//5th article
                    setUpAdv(itemHolder.advContainerBottom, "19b74ff6-4b12-42a8-a55b-3a46a1c4e619");
                else if (position == 9)//10th article
                    setUpAdv(itemHolder.advContainerBottom, "4a848c42-5e7e-47ad-9c01-8a51561421a8");
                else if (position == 11)//12th article
                    setUpAdv(itemHolder.advContainerBottom, "4a450833-613b-41d7-bad8-9800e9933a69");
            }
        }

        /**
         * DATE_FORMAT parses releaseDate in the form "2020.03.12. 10:00:00". DATE_FORMAT_UI then
         * displays that date as "2020. 03. 12.".
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");
        private static final SimpleDateFormat DATE_FORMAT_UI = new SimpleDateFormat("yyyy. MM. dd.");

        /**
         * Set by swipe-to-refresh and consumed by the next fillAdvs, so tracking runs at most once
         * per refresh.
         */
        private boolean canTrackAdvertisementsAfterLoad = false;
        /**
         * Replaces all items. A null array leaves the list empty, and entries that are not JSON
         * objects are skipped.
         */
        public void fill(JSONArray array) {
            mItems.clear();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        Item it = new Item();
                        JSONObject imageId = item.optJSONObject("coverImageId");
                        // When there is no cover object, imageUrl stays null and onBindViewHolder
                        // hides the picture.
                        if (imageId != null)
                            it.imageUrl = imageId.optString("imageId", null);
                        try {
                            // A missing or unparseable releaseDate lands in the catch and leaves
                            // date at 0.
                            it.date = DATE_FORMAT.parse(item.optString("releaseDate")).getTime();
                        } catch (Exception e) {
                        }
                        it.jsonObject = item;
                        mItems.add(it);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the zone map and rebinds so the advert slots appear. When armed, it then tracks
         * the new adverts once and clears the flag.
         */
        public void fillAdvs(Map<String, AdsManager.Advert> map) {
            mZonesAdverts.clear();
            mZonesAdverts.putAll(map);
            notifyDataSetChanged();
            if (canTrackAdvertisementsAfterLoad) {
                canTrackAdvertisementsAfterLoad = false;
                trackAdvertisements();
            }
        }

        /**
         * Does nothing when there are no adverts. Zones with a non-empty tracking URL are
         * collected on the calling thread; a background thread then sends one GET per zone.
         */
        public void trackAdvertisements() {
            if (mZonesAdverts == null || mZonesAdverts.isEmpty())
                return;

            // Building this snapshot before starting the thread means a later fillAdvs cannot
            // change the list the thread iterates over.
            final List<AdverticumAPI.Zone> zones = new ArrayList<>();
            for (AdsManager.Advert advert : mZonesAdverts.values()) {
                if (advert != null && advert.zone != null && !TextUtils.isEmpty(advert.zone.trackingUrl)) {
                    zones.add(advert.zone);
                }
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (final AdverticumAPI.Zone zone : zones) {
                        try {
                            HttpURLConnection conn = (HttpURLConnection) new URL(zone.trackingUrl).openConnection();
                            conn.setRequestMethod("GET");
                            int code = conn.getResponseCode();
                            // For a 2xx response the body is read from the input stream, otherwise
                            // from the error stream. Either way it is read to the end by
                            // Functions.getBytes.
                            InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
                            Functions.getBytes(new BufferedInputStream(is));
                            System.out.println("(360ADS) Weekly fragment trackAdvertisement " + zone.id + " result:" + code);
                        } catch (Exception e) {
                            System.out.println("(360ADS) Weekly fragment trackAdvertisement " + zone.id + " error:" + e);
                        }
                        // The custom tracking URL is passed on whether or not the GET above
                        // succeeded.
                        if (zone.customTrackingUrl != null) {
                            System.out.println("(360ADS) Weekly fragment custom tracking advertisement " + zone.id);
                            MainActivity.trackCustomTrackingURL(zone.customTrackingUrl);
                        } else
                            System.out.println("(360ADS) NO Weekly fragment custom tracking advertisement " + zone.id);
                    }
                }
            }).start();
        }
    }

    /**
     * Reloads the year held in mYear when the preference key it checks changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("XXXXXX")) {
                load(mYear);
            }
        }
    };
}
