/*
 * Base class for the list screens. It inflates a pull-to-refresh layout, sends a swipe refresh to
 * the refresh call that the current list adapter offers, passes row clicks to the row views, and
 * redraws the list when the font settings change. The font-settings listener is registered in
 * onAttach and removed in onDetach, so changes redraw the list only while the fragment is
 * attached.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.BlogAdapter;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.GalleryManager;

public class BaseListFragment extends ListFragment implements ContentItem.closeAllOther, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read from the application context when the fragment is constructed, so it is available
     * before the fragment is attached.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
    private ViewGroup container;

    public BaseListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root, not the parent passed in, is stored in the field and returned as this
        // fragment's view.
        this.container = (ViewGroup) inflater.inflate(R.layout.pull_to_refresh, container, false);
        final SwipeRefreshLayout srf = (SwipeRefreshLayout) this.container.findViewById(R.id.swipeToRefresh);
        srf.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Adapter types are tried in order and only the first match is refreshed. The
                // spinner is stopped right after the call starts, not when the data arrives.
                if (getListView().getAdapter() instanceof BounceListView.UpdateHandler) {
                    ((BounceListView.UpdateHandler) getListView().getAdapter()).startUpdate();
                    srf.setRefreshing(false);
                } else {
                    if (getListView().getAdapter() instanceof BlogAdapter) {
                        ((BlogAdapter) getListView().getAdapter()).refresh();
                        srf.setRefreshing(false);
                    } else {
                        if (getListView().getAdapter() instanceof GalleryManager) {
                            ((GalleryManager) getListView().getAdapter()).startUpdate();
                            srf.setRefreshing(false);
                        }
                    }
                }
            }
        });
        return this.container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        getListView().setDividerHeight(0);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Both checks are needed: a click is passed on only when the row view implements
                // BaseViewMethods and its item is a Content.
                if (view instanceof BaseViewMethods && adapterView.getAdapter().getItem(i) instanceof Content)
                    ((BaseViewMethods) view).click(view, (Content) adapterView.getAdapter().getItem(i));
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // getView is checked first because getListView needs the content view to exist; a change
        // that arrives while there is no view is ignored.
        if (getView() != null && getListView().getAdapter() instanceof BaseAdapter) ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void closeAllOther(ContentItem currentItem) {
    }
}
