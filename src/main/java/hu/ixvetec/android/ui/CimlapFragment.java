/*
 * A list fragment that binds a CimlapManager as the list adapter and starts a download when the
 * manager holds no items. It reacts to the manager's callbacks by reporting a page view, showing
 * the offline panel or showing a fullscreen ad. A shared-preference listener, registered in
 * onCreate and removed in onDestroy, clears and reloads the list for one key and only redraws it
 * for any other.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.CimlapManager;
import hu.ixvetec.android.data.StatisticsManager;

public class CimlapFragment extends BaseListFragment implements CimlapManager.OnUpdateListener {

    private CimlapManager cimlapManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        cimlapManager = new CimlapManager();

        // An update is started only when the manager has nothing to show, so existing items are
        // displayed without a reload.
        if (cimlapManager.getCount() == 0) {
            cimlapManager.startUpdate();
        }

        getListView().setAdapter(cimlapManager);
        getListView().setScrollingCacheEnabled(false);
        getListView().setDrawSelectorOnTop(true);
        cimlapManager.setOnUpdateListener(this);
    }

    @Override
    public void onDestroy() {
        AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);

        super.onDestroy();
    }


    @Override
    public void onUpdateStart() {
    }

    @Override
    public void onUpdateSuccess() {
        // The application context is used, so the page view can be reported without the fragment's
        // activity; the name is the first entry of the titles array in upper case.
        Context app = HVGApplication.getStaticApplicationContext();
        if (app != null) {
            StatisticsManager.sendPageName(app, app.getResources().getStringArray(R.array.titles)[0].toUpperCase());
        }
    }

    @Override
    public void onUpdateError(int errorCode) {
        // Both checks guard against the callback arriving before the view exists, or for a layout
        // without the offline panel.
        if (getView() != null && getView().findViewById(R.id.panel_offline) != null) {
            getView().findViewById(R.id.panel_offline).setVisibility(View.VISIBLE);
            // With a network the failure is shown as a server error, and without one as a
            // connection error.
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
                    cimlapManager.startUpdate();
                    // The panel is hidden only when a network is present; otherwise it stays up
                    // while the retried update runs.
                    if (HVGApplication.haveNetworkConnection()) {
                        getView().findViewById(R.id.panel_offline).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onFullscreenZone(AdverticumAPI.Zone zone) {
        if (zone != null) {
            FullscreenOverlayDialog.showFragment((BaseActivity) getActivity(), zone);
        }
    }

    public void trackAdvertisements() {
        cimlapManager.trackAdvertisements();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // For this key the shared static content list is emptied and redrawn before a fresh
            // update, so old items are not shown in the meantime; other keys only redraw the rows.
            if (key.equals("XXXXXX")) {
                if (cimlapManager != null) {
                    if (CimlapManager.contents != null) {
                        CimlapManager.contents.clear();
                        cimlapManager.notifyDataSetChanged();
                    }
                    cimlapManager.startUpdate();
                }
            } else {
                cimlapManager.notifyDataSetChanged();
            }
        }
    };
}
