/*
 * Shows one column as a pull-to-refresh list with a font settings bar and a sliding settings menu
 * on the right. onCreate reads the column from the intent extras and builds a SingleColumnAdapter
 * whose update callbacks report the page view or show the offline panel through error. While the
 * activity is resumed, font preference changes redraw the list. Rows handle their own clicks
 * through BaseViewMethods, and fullscreen ads are added on top of the container.
 */
package hu.ixvetec.android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.SingleColumnAdapter;
import hu.ixvetec.android.data.StatisticsManager;

import java.util.ArrayList;

public class ColumnActivity extends BaseActivity implements AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
        SingleColumnAdapter.OnFullscreenAdListener {

    private String blogs;
    private String columnId;
    private String columnWebId;
    private SingleColumnAdapter adapter;
    private String label;
    private SlidingMenu slidingMenu;
    private SettingsView mSettingsView;

    /**
     * Read from the application context when the activity is constructed, so that context must
     * already be available before onCreate.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext()
            .getSharedPreferences("font_settings", MODE_PRIVATE);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pull_to_refresh);

        Functions.setUpToolbarLayout(findViewById(R.id.container), this);

        FontSettingsView fontSettings = new FontSettingsView(this);
        fontSettings.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        fontSettings.setId(R.id.fontSettings);
        ((ViewGroup) findViewById(R.id.container)).addView(fontSettings);

        blogs = getIntent().getStringExtra("BlogAdapter::BLOGS");
        columnId = getIntent().getStringExtra("ColumnId");
        columnWebId = getIntent().getStringExtra("ColumnWebId");
        boolean rovat = getIntent().getBooleanExtra("Rovat", false);
        label = getIntent().getStringExtra("Label");
        // The column web id reaches the adapter only when the Rovat extra is true; otherwise null
        // is passed in its place.
        adapter = new SingleColumnAdapter(this, columnId, rovat ? columnWebId : null, label, blogs) {
            @Override
            public void onUpdateError() {
                super.onUpdateError();
                ColumnActivity.this.error();
            }

            @Override
            public void onUpdateFinished(ArrayList<Content> result) {
                super.onUpdateFinished(result);
                StatisticsManager.sendPageName(ColumnActivity.this.getApplicationContext(),
                        "COLUMN/" + ColumnActivity.this.columnWebId);
                // A finished update with no items is treated like a failure and shows the offline
                // panel.
                if (ColumnActivity.this.adapter.getCount() == 0)
                    ColumnActivity.this.error();
            }

        };
        adapter.setOnFullscreenAdListener(this);
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
        ((ListView) findViewById(android.R.id.list)).setDrawSelectorOnTop(true);
        ((ListView) findViewById(android.R.id.list)).setDividerHeight(0);
        ((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);

        SwipeRefreshLayout mPullToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        // The refresh spinner is stopped at once rather than when the update ends, so it does not
        // track the load.
        mPullToRefresh.setOnRefreshListener(() -> {
            adapter.startUpdate();
            mPullToRefresh.setRefreshing(false);
        });

        // configure the SlidingMenu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        // TOUCHMODE_NONE disables opening the menu by swiping, so it opens only through the menu
        // button below.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);

        mSettingsView = new SettingsView(this);
        slidingMenu.setMenu(mSettingsView);


        findViewById(R.id.nav_btn_menu).setOnClickListener(v -> {
            StatisticsManager.sendEvent(this, "MenuOpen", "");
            slidingMenu.showMenu(true);
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows implementing BaseViewMethods react; the row receives the clicked Content and
        // decides what to open.
        if (view instanceof BaseViewMethods) {
            ((BaseViewMethods) view).click(view, (Content) parent.getAdapter().getItem(position));
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any change to the font preferences, whatever the key, redraws the rows so they pick up
        // the new settings.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the activity is resumed, and each resume also
        // tracks the adapter's adverts again.
        prefs.registerOnSharedPreferenceChangeListener(this);
        trackAdvertisements();
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // An open menu is closed without animation when the activity pauses.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle(false);
        }
    }

    /**
     * Shows the offline panel and picks the server or connection message from the current network
     * state. Its reload button calls adapter.refresh, not startUpdate as the pull gesture does,
     * and hides the panel only when a network is present.
     */
    public void error() {
        if (findViewById(R.id.panel_offline) != null) {
            findViewById(R.id.panel_offline).setVisibility(View.VISIBLE);
            if (HVGApplication.haveNetworkConnection()) {
                findViewById(R.id.server_fail).setVisibility(View.VISIBLE);
                findViewById(R.id.connection_fail).setVisibility(View.GONE);
            } else {
                findViewById(R.id.server_fail).setVisibility(View.GONE);
                findViewById(R.id.connection_fail).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.offline_btn_reload).setOnClickListener(view -> {
                adapter.refresh();
                if (HVGApplication.haveNetworkConnection()) {
                    findViewById(R.id.panel_offline).setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onFullscreenAd(AdverticumAPI.Zone zone) {
        if (zone != null) {
            // The ad view is appended to the container before its zone is set, so it is drawn over
            // the list.
            FullScreenPlexAdvertImageItem item = new FullScreenPlexAdvertImageItem(this);
            ((ViewGroup) findViewById(R.id.container)).addView(item);
            item.setZone(zone);
        }
    }

    @Override
    protected void setHeaderToHVG(boolean animated) {
        // mSettingsView is switched to match whichever header the base class now shows.
        super.setHeaderToHVG(animated);
        mSettingsView.setHVG360(false);
    }

    @Override
    protected void setHeaderToHVG360(boolean animated) {
        super.setHeaderToHVG360(animated);
        mSettingsView.setHVG360(true);
    }

    public void trackAdvertisements() {
        adapter.trackAdvertisements();
    }
}
