/*
 * Shows blog entries through a BlogAdapter, which is refreshed when the activity is created.
 * error() shows the offline panel with either a server or a connection message, plus a reload
 * button that refreshes again.
 */
package hu.ixvetec.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.BlogAdapter;
import hu.ixvetec.android.data.Content;

public class BlogokFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private String ColumnId = "blogok";
    private BlogAdapter adapter;

    public void setColumnId(String id) {
        this.ColumnId = id;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (view instanceof BaseViewMethods) ((BaseViewMethods) view).click(view, (Content) adapterView.getAdapter().getItem(i));
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new BlogAdapter();
        getListView().setAdapter(adapter);
        // Set after super.onActivityCreated, so it replaces the click listener installed by
        // BaseListFragment.
        getListView().setOnItemClickListener(this);
        getListView().setDrawSelectorOnTop(true);
        adapter.refresh();
    }

    public void error() {
        // Does nothing when the view is gone or the layout has no offline panel.
        if (getView() != null && getView().findViewById(R.id.panel_offline) != null) {
            getView().findViewById(R.id.panel_offline).setVisibility(View.VISIBLE);
            // With a network connection the failure is shown as a server error; without one, as a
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
                public void onClick(View view) {
                    adapter.refresh();
                    // The panel is hidden only if a connection exists at click time; otherwise it
                    // stays visible.
                    if (HVGApplication.haveNetworkConnection()) getView().findViewById(R.id.panel_offline).setVisibility(View.GONE);
                }
            });
        }
    }
}
