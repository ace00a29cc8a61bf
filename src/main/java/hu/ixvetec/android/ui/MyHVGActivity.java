/*
 * Shows the personal article feed in a list with a header, and lets the user narrow it through a
 * filter panel to one followed author, one interest, or saved articles. Chip taps and the
 * saved-articles toggle set the selection state (mFollowedAuthor, mFollowedInterest, mAuthorItem's
 * tag and the saved button's Boolean tag). They then call load(), which empties the inner Adapter
 * so that its refresh() picks one HVG360Manager request from that state. Request callbacks are
 * moved onto the main thread before they touch views or contents. Paging works through a trailing
 * loader row: binding it requests the next page, and that page's callback removes the row and may
 * append a new one.
 */
package hu.ixvetec.android.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nex3z.flowlayout.FlowLayout;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.SavedArticlesManager;
import hu.ixvetec.android.data.SingleColumnAdapter;
import hu.ixvetec.android.data.StatisticsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHVGActivity extends BaseActivity implements AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener, SingleColumnAdapter.OnFullscreenAdListener {

    /**
     * Settings file shared by both preference listeners; its "color" key holds the dark-theme flag
     * that setTheme() reads.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", MODE_PRIVATE);
    /**
     * Kept in a field so it stays reachable for the activity's lifetime, since SharedPreferences
     * holds registered listeners only weakly; registered in onCreate and removed in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the dark-mode flag changes colours here; the activity's own listener, active
            // while resumed, redraws rows for any key.
            if (key.contentEquals("color")){
                setTheme();
            }
        }
    };

    /**
     * Filter panel; its visibility is the open/closed state that the filter icon and onBackPressed
     * both check.
     */
    private View mFilterBlock;
    /**
     * Right-hand settings drawer; mSettingsView is its content and is kept in step with the header
     * mode.
     */
    private SlidingMenu slidingMenu;
    private SettingsView mSettingsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pull_to_refresh_myhvg);
        // Registered before setTheme() runs at the end of onCreate, so colour changes are followed
        // for the whole life of the activity.
        prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);


        // The font settings panel is built in code and added to the container under a fixed id.
        FontSettingsView fontSettings = new FontSettingsView(this);
        fontSettings.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        fontSettings.setId(R.id.fontSettings);
        ((ViewGroup) findViewById(R.id.container)).addView(fontSettings);

        mFilterBlock = findViewById(R.id.filter_block);
        mAuthorsBlock = (FlowLayout) findViewById(R.id.authors_block);
        mInterestsBlock = (FlowLayout) findViewById(R.id.interests_block);
        final ImageView filter = (ImageView) findViewById(R.id.filter);
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilterBlock.getVisibility() == View.VISIBLE) {
                    hideFilter();
                } else {
                    showFilter();
                }
            }
        });

        // Created before mAuthorItem and mSavedArticlesButton are assigned. Its constructor
        // already runs refresh(), so refresh() null-checks both, and with no filter set it takes
        // the default feed branch.
        adapter = new Adapter();

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setDrawSelectorOnTop(true);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);
        // The empty view is shown by the list while the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.emptyView));

        final SwipeRefreshLayout srf = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        srf.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from offset zero. The spinner is stopped at once because
                // loading progress shows through the list's own loader row instead.
                adapter.startUpdate();
                srf.setRefreshing(false);
            }
        });


        // The header holds the title and the author and interest cards. It is added as
        // non-selectable and shifts list positions by one.
        mHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.widget_myhvg_header, listView, false);
        listView.addHeaderView(mHeader, null, false);

        mMyArticlesBlock = mHeader.findViewById(R.id.myhvg_title);
        mAuthorItem = (AuthorItem) mHeader.findViewById(R.id.author_block);
        mInterestItem = (InterestItem) mHeader.findViewById(R.id.interest_block);


        // Once the user starts following the shown author, the chip list is reloaded so the new
        // author appears; unfollowing leaves the chips as they are.
        mAuthorItem.mFollowListener = following -> {
            if (following) {
                loadFollowedAuthors();
            }
        };

        // Same as for authors: a new follow reloads the interest chips.
        mInterestItem.mFollowListener = following -> {
            if (following) {
                loadInterests();
            }
        };

        mSavedArticlesButton = (TextView) findViewById(R.id.saved_articles);
        // The Boolean tag is the saved-articles mode flag read by refresh(); false means the
        // normal feed.
        mSavedArticlesButton.setTag(false);

        clearSimple(mSavedArticlesButton);
        mSavedArticlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning saved mode on or off drops any author or interest selection and greys
                // every chip.
                mMyArticlesBlock.setVisibility(View.VISIBLE);
                mAuthorItem.setVisibility(View.GONE);
                mAuthorItem.setTag(null);
                mInterestItem.setVisibility(View.GONE);
                mInterestItem.setTag(null);
                mFollowedInterest = null;
                mFollowedAuthor = null;
                clearBlock(mInterestsBlock);

                boolean mode = (boolean) mSavedArticlesButton.getTag();
                // clearBlock(TextView) resets the chip's parent, so the first chip stands for the
                // whole author block; it is skipped when there are no chips to walk.
                if (mAuthorsBlock.getChildCount() > 0) {
                    clearBlock((TextView) mAuthorsBlock.getChildAt(0));
                }

                // The mode tag flips. true becomes false with the default title and grey style;
                // false becomes true with the saved title and orange highlight.
                if (mode) {
                    ((TextView) mMyArticlesBlock).setText(R.string.myhvg_title);
                    mSavedArticlesButton.setTag(false);
                    mSavedArticlesButton.setTextColor(mSavedArticlesButton.getContext().getResources().getColor(R.color.grayText));
                    mSavedArticlesButton.setBackgroundResource(R.drawable.background_myhvg_item);
                } else {
                    ((TextView) mMyArticlesBlock).setText(R.string.myhvg_filter_saved_articles);
                    mSavedArticlesButton.setTag(true);
                    mSavedArticlesButton.setTextColor(mSavedArticlesButton.getContext().getResources().getColor(android.R.color.white));
                    mSavedArticlesButton.setBackgroundResource(R.drawable.background_button_orange);
                }

                // load() empties the list, and refresh() then takes the saved branch if the tag is
                // now true.
                load();
                hideFilter();
            }
        });

        // Right-side drawer that cannot be swiped open (touch mode none), so it opens only from
        // the menu button.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
        mSettingsView = new SettingsView(this);
        slidingMenu.setMenu(mSettingsView);

        findViewById(R.id.nav_btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.sendEvent(MyHVGActivity.this, "MenuOpen", "");
                slidingMenu.showMenu(true);
            }
        });

        // Fills the filter chips and applies colours once at start; showFilter() reloads the chips
        // each time the panel opens.
        loadFollowedAuthors();
        loadInterests();
        setTheme();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
        super.onDestroy();
    }

    private FlowLayout mAuthorsBlock;
    private FlowLayout mInterestsBlock;

    /**
     * Name of the selected author chip, compared case-insensitively so the chip can be
     * re-highlighted when the chips are rebuilt.
     */
    private String mFollowedAuthor;
    /**
     * Selected interest; when it is non-null, refresh() uses the interest request before any other
     * branch.
     */
    private String mFollowedInterest;
    private View mMyArticlesBlock;
    private AuthorItem mAuthorItem;
    private InterestItem mInterestItem;

    /**
     * Rebuilds the author chips from the server list; the result is cast to a JSONArray and the
     * code is ignored. Chips are removed first so that repeated calls, one each time the filter
     * opens, do not duplicate them.
     */
    private void loadFollowedAuthors() {
        HVG360Manager.myHvgGetFollowedAuthors(new HVG360Manager.ResultListener() {
            @Override
            public void onReceive(int code, final Object v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray authors = (JSONArray) v;

                        mAuthorsBlock.removeAllViews();

                        for (int i = 0; i < authors.length(); i++) {
                            JSONObject author = authors.optJSONObject(i);
                            TextView item = addItem(mAuthorsBlock, author, mAuthorClick);

                            // Keeps the current selection highlighted after the rebuild; a null
                            // mFollowedAuthor highlights none.
                            if (mFollowedAuthor != null && mFollowedAuthor.equalsIgnoreCase(author.optString("name"))) {
                                item.setTextColor(item.getContext().getResources().getColor(android.R.color.white));
                                item.setBackgroundResource(R.drawable.background_button_orange);
                            }
                        }

                      // The empty-state label shows only when there are no authors.
                      if (authors.length() == 0){
                            findViewById(R.id.filter_title_authors_empty).setVisibility(View.VISIBLE);
                      } else {
                          findViewById(R.id.filter_title_authors_empty).setVisibility(View.GONE);
                      }
                    }
                });
            }
        });
    }

    /**
     * Same rebuild as loadFollowedAuthors, but the server gives plain strings. Each string is
     * wrapped in a JSONObject under a "name" key, so addItem and mInterestsClick can read it the
     * same way as an author.
     */
    private void loadInterests() {
        HVG360Manager.myHvgGetInterests(new HVG360Manager.ResultListener() {
            @Override
            public void onReceive(int code, final Object v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray interests = (JSONArray) v;

                        mInterestsBlock.removeAllViews();

                        for (int i = 0; i < interests.length(); i++) {
                            // A failure on one entry skips only that chip; the loop carries on
                            // with the rest.
                            try {
                                JSONObject interest = new JSONObject();
                                String name = interests.optString(i);
                                interest.put("name", name);
                                TextView item = addItem(mInterestsBlock, interest, mInterestsClick);

                                if (mFollowedInterest != null && mFollowedInterest.equalsIgnoreCase(name)) {
                                    item.setTextColor(item.getContext().getResources().getColor(android.R.color.white));
                                    item.setBackgroundResource(R.drawable.background_button_orange);
                                }
                            } catch (Exception e) {

                            }
                        }

                        if (interests.length() == 0){
                            findViewById(R.id.filter_title_interests_empty).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.filter_title_interests_empty).setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Toggles one author as the filter. For example, tapping the chip "x" while mAuthorItem's tag
     * is "X" deselects it and returns to the default feed. Tapping any other author selects it,
     * shows its card and hides the interest card. Either way, saved mode and the interest
     * selection are cleared and the list reloads.
     */
    private View.OnClickListener mAuthorClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            TextView tv = (TextView) v;
            // Greys every chip in the author block first, so that at most one is orange after this
            // handler.
            clearBlock(tv);

            clearSimple(mSavedArticlesButton);
            mSavedArticlesButton.setTag(false);

            clearBlock(mInterestsBlock);
            mFollowedInterest = null;

            // The chip's tag is the author JSON that addItem stored.
            final JSONObject author = (JSONObject) v.getTag();
            ((TextView) mMyArticlesBlock).setText(R.string.myhvg_title);

            // The shown author's name lives in mAuthorItem's tag. refresh() reads the same tag to
            // choose the author branch, so clearing it turns that branch off.
            String name = (String) mAuthorItem.getTag();
            if (name != null && name.equalsIgnoreCase(author.optString("name"))) {
                mMyArticlesBlock.setVisibility(View.VISIBLE);
                mAuthorItem.setVisibility(View.GONE);
                mAuthorItem.setTag(null);

                tv.setTextColor(tv.getContext().getResources().getColor(R.color.grayText));
                tv.setBackgroundResource(R.drawable.background_myhvg_item);

                mFollowedAuthor = null;
            } else {
                mMyArticlesBlock.setVisibility(View.GONE);
                mInterestItem.setVisibility(View.GONE);
                mAuthorItem.setVisibility(View.VISIBLE);
                // The id, name and imageUrl keys come from the followed-authors list.
                mAuthorItem.setUp(author.optString("id"), author.optString("name"), author.optString("imageUrl"));

                tv.setTextColor(tv.getContext().getResources().getColor(android.R.color.white));
                tv.setBackgroundResource(R.drawable.background_button_orange);

                mFollowedAuthor = author.optString("name");
            }

            load();
            hideFilter();
        }
    };

    /**
     * Toggles one interest as the filter after clearing the author and saved selections. The chip
     * is made orange before the toggle check and turned back to grey if the tap deselects it.
     */
    private View.OnClickListener mInterestsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) v;
            clearBlock(tv);

            clearSimple(mSavedArticlesButton);
            mSavedArticlesButton.setTag(false);

            clearBlock(mAuthorsBlock);
            mMyArticlesBlock.setVisibility(View.GONE);
            mAuthorItem.setVisibility(View.GONE);
            mAuthorItem.setTag(null);
            tv.setTextColor(tv.getContext().getResources().getColor(android.R.color.white));
            tv.setBackgroundResource(R.drawable.background_button_orange);

            JSONObject interest = (JSONObject) v.getTag();
            final String name = interest.optString("name");

            // equalsIgnoreCase returns false for a null argument, so with no interest selected a
            // tap always selects.
            if (name.equalsIgnoreCase(mFollowedInterest)) {
                mFollowedInterest = null;
                mInterestItem.setVisibility(View.GONE);
                mMyArticlesBlock.setVisibility(View.VISIBLE);
                mFollowedAuthor = null;
                mAuthorItem.setVisibility(View.GONE);
                mAuthorItem.setTag(null);
                tv.setTextColor(tv.getContext().getResources().getColor(R.color.grayText));
                tv.setBackgroundResource(R.drawable.background_myhvg_item);
            } else {
                // mAuthorItem's tag was already cleared above, so refresh() cannot fall into the
                // author branch; here only the name field is reset.
                mFollowedInterest = name;
                mFollowedAuthor = null;

                mInterestItem.setVisibility(View.VISIBLE);
                mInterestItem.setUp(name);
            }

            load();
            hideFilter();
        }
    };

    private ViewGroup mHeader;
    /**
     * Starts the current filter from scratch. Emptying contents makes refresh() ask for offset 0,
     * and notifying first keeps the list from binding stale rows while the request runs.
     */
    private void load() {
        adapter.contents.clear();
        adapter.notifyDataSetChanged();

        adapter.refresh();
    }

    private TextView mSavedArticlesButton;

    /**
     * Opens the panel, swaps the icon to the cancel image and refetches both chip lists so they
     * match the latest follows.
     */
    private void showFilter() {
        mFilterBlock.setVisibility(View.VISIBLE);
        final ImageView filter = (ImageView) findViewById(R.id.filter);
        filter.setImageResource(R.drawable.filter_cancel);

        loadFollowedAuthors();
        loadInterests();
    }

    /**
     * Closes the panel without clearing any selection.
     */
    private void hideFilter() {
        mFilterBlock.setVisibility(View.GONE);
        final ImageView filter = (ImageView) findViewById(R.id.filter);
        filter.setImageResource(R.drawable.filter);
    }

    /**
     * Resets every TextView among tv's siblings, tv included, to the grey chip style; tv must
     * already have a parent ViewGroup.
     */
    private void clearBlock(TextView tv) {
        ViewGroup block = (ViewGroup) tv.getParent();

        for (int i = 0; i < block.getChildCount(); i++) {
            View child = block.getChildAt(i);
            if (child instanceof TextView) {
                TextView c = (TextView) child;
                c.setTextColor(tv.getContext().getResources().getColor(R.color.grayText));
                c.setBackgroundResource(R.drawable.background_myhvg_item);
            }
        }
    }

    /**
     * Same reset over a block's direct TextView children; children of other types are left alone.
     */
    private void clearBlock(ViewGroup block) {
        for (int i = 0; i < block.getChildCount(); i++) {
            View child = block.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTextColor(block.getContext().getResources().getColor(R.color.grayText));
                tv.setBackgroundResource(R.drawable.background_myhvg_item);
            }
        }
    }

    /**
     * Grey style for a single view, used for the saved-articles button.
     */
    private void clearSimple(TextView tv) {
        tv.setTextColor(tv.getContext().getResources().getColor(R.color.grayText));
        tv.setBackgroundResource(R.drawable.background_myhvg_item);
    }

    /**
     * Creates one chip with the uppercased name, 16sp bold text, 20dp side padding and a 40dp
     * height. The JSON item is stored as its tag for the click handler.
     */
    private TextView addItem(FlowLayout block, JSONObject item, View.OnClickListener listener) {
        TextView tv = new TextView(block.getContext());
        tv.setText(item.optString("name").toUpperCase());
        tv.setTextColor(block.getContext().getResources().getColor(R.color.grayText));
        tv.setTag(item);
        tv.setBackgroundResource(R.drawable.background_myhvg_item);
        tv.setOnClickListener(listener);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTypeface(HVGApplication.BARLOW_BOLD);

        int height = Functions.getDip(block.getContext(), 40);
        int horizontalPadding = Functions.getDip(block.getContext(), 20);
        tv.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        tv.setGravity(Gravity.CENTER);

        block.addView(tv);

        // Layout params exist only after addView gives the view its parent's defaults, so the
        // height is set afterwards.
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        lp.height = height;
        tv.setLayoutParams(lp);

        return tv;
    }


    private Adapter adapter;

    @Override
    public void onBackPressed() {
        // Back closes an open filter panel before it leaves the screen.
        if (mFilterBlock.getVisibility() == View.VISIBLE) {
            hideFilter();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter() is the adapter the ListView wraps around the header, so the
        // position, which counts the header row, maps to the right Content; rows that are not
        // BaseViewMethods are ignored.
        if (view instanceof BaseViewMethods) {
            ((BaseViewMethods) view).click(view, (Content) parent.getAdapter().getItem(position));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Registered only between onResume and onPause, so any change in the settings file while
        // resumed redraws the visible rows.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // The drawer is closed without animation so that the activity comes back with it shut.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle(false);
        }
    }

    /**
     * Shows the offline panel with the server-failure message when the device has a connection, or
     * the connection-failure message when it does not. Reload re-runs refresh() for the current
     * filter and hides the panel only if a connection is now present.
     */
    public void error() {
        // If the panel is not in the layout, nothing happens.
        if (findViewById(R.id.panel_offline) != null) {
            findViewById(R.id.panel_offline).setVisibility(View.VISIBLE);
            if (HVGApplication.haveNetworkConnection()) {
                findViewById(R.id.server_fail).setVisibility(View.VISIBLE);
                findViewById(R.id.connection_fail).setVisibility(View.GONE);
            } else {
                findViewById(R.id.server_fail).setVisibility(View.GONE);
                findViewById(R.id.connection_fail).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.offline_btn_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.refresh();
                    if (HVGApplication.haveNetworkConnection()) {
                        findViewById(R.id.panel_offline).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onFullscreenAd(AdverticumAPI.Zone zone) {
        // A null zone means no ad; otherwise the ad view is added to the container first and then
        // given its zone.
        if (zone != null) {
            FullScreenPlexAdvertImageItem ad = new FullScreenPlexAdvertImageItem(this);
            ((ViewGroup) findViewById(R.id.container)).addView(ad);
            ad.setZone(zone);
        }
    }

    /**
     * Both header overrides keep the drawer's content in step with the header mode: false for HVG,
     * true for HVG360.
     */
    @Override
    protected void setHeaderToHVG(boolean animate) {
        super.setHeaderToHVG(animate);
        mSettingsView.setHVG360(false);
    }

    @Override
    protected void setHeaderToHVG360(boolean animate) {
        super.setHeaderToHVG360(animate);
        mSettingsView.setHVG360(true);
    }

    /**
     * Applies the dark or light colour pair, chosen by the "color" flag (default false, meaning
     * light), to the filter panel, empty screen, header and their texts. Views are looked up on
     * every call, so the method can run again from the preference listener.
     */
    private void setTheme() {
        boolean dark = prefs.getBoolean("color", false);
        View emptyContent = findViewById(R.id.emptyContent);
        TextView title = (TextView) findViewById(R.id.myhvg_title);
        TextView emptyDesc = (TextView) findViewById(R.id.emptyDesc);
        TextView filterTitle = (TextView) findViewById(R.id.filter_title);
        TextView authorsTitle = (TextView) findViewById(R.id.filter_title_authors);
        TextView authorsEmpty = (TextView) findViewById(R.id.filter_title_authors_empty);
        TextView interestsTitle = (TextView) findViewById(R.id.filter_title_interests);
        TextView interestsEmpty = (TextView) findViewById(R.id.filter_title_interests_empty);

        int background;
        int text;
        if (dark) {
            background = R.color.hvg360_background_dark;
            text = R.color.hvg360_item_text_dark;
        } else {
            background = R.color.hvg360_background_light;
            text = R.color.hvg360_item_text_light;
        }

        mFilterBlock.setBackgroundColor(mFilterBlock.getContext().getResources().getColor(background));
        emptyContent.setBackgroundColor(emptyContent.getContext().getResources().getColor(background));
        mHeader.setBackgroundColor(mHeader.getContext().getResources().getColor(background));

        int color = title.getContext().getResources().getColor(text);
        title.setTextColor(color);
        emptyDesc.setTextColor(color);
        filterTitle.setTextColor(color);
        authorsTitle.setTextColor(color);
        authorsEmpty.setTextColor(color);
        interestsTitle.setTextColor(color);
        interestsEmpty.setTextColor(color);
    }


    /**
     * Holds the loaded rows and fetches pages for whichever filter is active. contents may end
     * with one loader placeholder row; every refresh callback removes it before appending, and the
     * author branch appends it again after a full page.
     */
    private class Adapter extends BaseAdapter implements BounceListView.UpdateHandler {
        private ArrayList<Content> contents = new ArrayList<Content>();
        // The placeholder row for which the next page has already been requested.
        private Content mRequestedPlaceholder;

        public Adapter() {
            refresh();
        }

        public int getCount() {
            return contents.size();
        }

        public int getViewTypeCount() {
            // Each Content's uiViewType must be in 0..1023 for ListView recycling to accept it.
            return 1024;
        }

        public int getItemViewType(int i) {
            return contents.get(i).uiViewType;
        }

        public Object getItem(int i) {
            return contents.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * ContentFactory builds a view only when no recycled one is offered. ListView recycles
         * views only within the same uiViewType, so setContent can rebind a reused view. Binding
         * the trailing loader row fetches the next page.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ContentFactory.makeViewFromContent(contents.get(position), parent.getContext());
            }
            ((BaseViewMethods) convertView).setContent(contents.get(position));

            // the loader row is the "load more" placeholder at the end of the list
            if (position == contents.size() - 1 && contents.get(position).uiViewType == Content.VIEW_TYPE_LOADER && contents.size() > 1
                    && contents.get(position) != mRequestedPlaceholder) {
                // Remembered so that rebinding the same placeholder while its page loads, for
                // example during scrolling, does not send a second request; the size > 1 check
                // keeps a lone loader row from paging.
                mRequestedPlaceholder = contents.get(position);
                refresh();
            }

            if (convertView instanceof ContentItem) {
                ContentItem item = (ContentItem) convertView;

                // Rows from the brandchannel column get a separate theme.
                if (item.getContent().ColumnWebId.equals("brandchannel")) {
                    item.setBrandChannelTheme();
                }
            }

            return convertView;
        }

        /**
         * Requests the next page for the active filter, checking in this order: interest, the
         * author name in mAuthorItem's tag, saved mode, then the default feed. The offset is
         * contents.size() - 1, floored at 0, which discounts the trailing loader row: 20 articles
         * plus a loader give 21 rows and offset 20, while an empty list gives 0.
         */
        public void refresh() {
            // Hidden up front; each callback shows it again only if the list is still empty.
            findViewById(R.id.emptyContent).setVisibility(View.GONE);

            String name = null;

            if (mAuthorItem != null) {
                name = (String) mAuthorItem.getTag();
            }

            if (mFollowedInterest != null) {
                // The interest name is passed as the last argument, and the result is cast to a
                // List<Content> and appended as it is.
                HVG360Manager.myHvgGetUserArticles(Math.max(contents.size() - 1, 0), new HVG360Manager.ResultListener() {
                    @Override
                    public void onReceive(int code, final Object v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (contents.size() > 0) {
                                    if (contents.get(contents.size() - 1).uiViewType == Content.VIEW_TYPE_LOADER) {
                                        contents.remove(contents.size() - 1);
                                    }
                                }
                                List<Content> cs = (List<Content>) v;
                                contents.addAll(cs);
                                notifyDataSetChanged();
                                if (contents.isEmpty()) {
                                    findViewById(R.id.emptyContent).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }, true, mFollowedInterest);
            } else  if (!TextUtils.isEmpty(name)) {
                // The name is URL-encoded with Uri.encode before it is sent. This branch parses
                // the raw JSON response itself instead of receiving Content objects.
                HVG360Manager.articlesByAuthorName(Uri.encode(name), Math.max(contents.size() - 1, 0), new HVG360Manager.ResultListener() {
                    @Override
                    public void onReceive(int code, final Object v) {
                        // Posting through a main-looper Handler does the same job as runOnUiThread
                        // in the other branches.
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject author = (JSONObject) v;

                                if (contents.size() > 0) {
                                    if (contents.get(contents.size() - 1).uiViewType == Content.VIEW_TYPE_LOADER) {
                                        contents.remove(contents.size() - 1);
                                    }
                                }

                                // A response without authorId empties the list, which then shows
                                // the empty view.
                                if (author.has("authorId")) {

                                    // Refreshes the card with the server's id, name and photo.
                                    mAuthorItem.setUp(author.optString("authorId"), author.optString("authorName"), author.optString("authorPhotoUrl"));

                                    JSONArray array = author.optJSONArray("articles");
                                    if (array != null) {

                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject obj = array.optJSONObject(i);
                                            Content content = new Content();
                                            content.Id = obj.optString("articleId");
                                            content.Caption = obj.optString("caption");
                                            content.Lead = obj.optString("lead");
                                            content.WebId = obj.optString("webId");
                                            content.DefaultImageId = obj.optString("defaultImageId");
                                            content.ColumnWebId = obj.optString("defaultColumnWebId");
                                            content.ColumnName = obj.optString("defaultColumnName");

                                            // An unparsable date is logged and ReleaseDate keeps
                                            // its default.
                                            try {
                                                content.ReleaseDate = AuthorActivity.RELEASE_DATE_F.parse(obj.optString("releaseDate")).getTime();
                                            } catch (Exception e) {
                                                Log.e("DATE", e.toString());
                                            }

                                            contents.add(content);
                                        }

                                        // a full page means more may follow, so append the placeholder
                                        if (array.length() == 20) {
                                            Content loading = new Content();
                                            loading.uiViewType = Content.VIEW_TYPE_LOADER;
                                            contents.add(loading);
                                        }
                                    }

                                    notifyDataSetChanged();
                                } else {
                                    contents.clear();
                                    notifyDataSetChanged();
                                }

                                if (contents.isEmpty()) {
                                    findViewById(R.id.emptyContent).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
            } else if (mSavedArticlesButton != null && (boolean) mSavedArticlesButton.getTag()) {
                // Saved mode makes the same call as the default feed, but with true and null as
                // two extra arguments.
                HVG360Manager.myHvgGetUserArticles(Math.max(contents.size() - 1, 0), new HVG360Manager.ResultListener() {
                    @Override
                    public void onReceive(int code, final Object v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (contents.size() > 0) {
                                    if (contents.get(contents.size() - 1).uiViewType == Content.VIEW_TYPE_LOADER) {
                                        contents.remove(contents.size() - 1);
                                    }
                                }
                                List<Content> cs = (List<Content>) v;
                                contents.addAll(cs);
                                notifyDataSetChanged();
                                if (contents.isEmpty()) {
                                    findViewById(R.id.emptyContent).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }, true, null);
            } else {
                // Default feed with no filter, reached also from the adapter's constructor.
                HVG360Manager.myHvgGetUserArticles(Math.max(contents.size() - 1, 0), new HVG360Manager.ResultListener() {
                    @Override
                    public void onReceive(int code, final Object v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (contents.size() > 0) {
                                    if (contents.get(contents.size() - 1).uiViewType == Content.VIEW_TYPE_LOADER) {
                                        contents.remove(contents.size() - 1);
                                    }
                                }
                                List<Content> cs = (List<Content>) v;
                                contents.addAll(cs);
                                notifyDataSetChanged();
                                if (contents.isEmpty()) {
                                    findViewById(R.id.emptyContent).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
            }

            // Runs on every refresh, page requests included, whichever branch was taken.
            SavedArticlesManager.download();
        }

        /**
         * Entry point for pull-to-refresh. It does nothing when the first row is a loader
         * placeholder; otherwise it empties the list and reloads from offset 0, as load() does.
         */
        public void startUpdate() {
            if (contents.size() > 0 && contents.get(0).uiViewType == Content.VIEW_TYPE_LOADER) {
                return;
            }

            contents.clear();
            notifyDataSetChanged();

            refresh();
        }
    }
}
