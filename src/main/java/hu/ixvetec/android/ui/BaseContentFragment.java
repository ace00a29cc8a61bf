/*
 * Shows a content list ordered by date. reloadData fills it synchronously with 20 items dated up
 * to now, and a progress row after the last item loads the next 20 from the last item's release
 * date when that row is first built. A pull-to-refresh reaches the adapter through
 * BounceListView.UpdateHandler, and startUpdate puts the items dated between now and the first
 * shown item in front. The fragment, its adapter and the background tasks share the contents list,
 * the loading flag and the lazily made ContentManager.
 */
package hu.ixvetec.android.ui;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.ContentManager;

import java.util.ArrayList;
import java.util.Date;

public class BaseContentFragment extends BaseListFragment {

    /**
     * The list in display order: loadMore appends to it and startUpdate prepends to it, both in
     * onPostExecute on the UI thread.
     */
    private ArrayList<Content> contents;
    /**
     * Set while a loadMore task runs, so binding the progress row again cannot start a second page
     * load. It is cleared when the page arrives.
     */
    private boolean loading = false;
    private ArrayList<Content> newContents = new ArrayList<Content>();
    private ContentManager cm = null;

    public BaseContentFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The data must be loaded before the adapter is set, because getCount reads
        // contents.size() at once.
        reloadData();
        getListView().setAdapter(new Adapter());
        getListView().setDividerHeight(1);
    }

    private void reloadData() {
        if (cm == null) {
            cm = new ContentManager(getActivity());
        }
        contents = cm.getContentsByDate(new Date(), 20);
    }

    private class Adapter extends BaseAdapter implements BounceListView.UpdateHandler {

        @Override
        public int getCount() {
            // Adds one row for the trailing progress item. With 20 items the count is 21, and
            // position 20 is the progress row.
            return contents.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return contents.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new ProgressItem is built, and loadMore called, only when the recycled view is not
            // already one, so rebinding an existing progress row does not trigger another load.
            if (i == contents.size()) {
                if (!(view instanceof ProgressItem)) {
                    view = new ProgressItem(viewGroup.getContext());
                    loadMore();
                }
            } else {
                final Content c = contents.get(i);
                if (!(view instanceof ContentItem)) {
                    // Forces Content.VIEW_TYPE_CONTENT before building a new row view from this content.
                    c.uiViewType = Content.VIEW_TYPE_CONTENT;
                    view = ContentFactory.makeViewFromContent(c, viewGroup.getContext());
                }
                ((BaseViewMethods) view).setContent(c);
                // Styling is fixed by position: rows 2 and 3 get the dark template and every other
                // content row the light one. Below, titles in rows 0 and 3 are bold.
                if (view instanceof ContentItem) {
                    if (i == 2 | i == 3) {
                        ((ContentItem) view).setDarkTemplate();
                    } else {
                        ((ContentItem) view).setLightTemplate();
                    }
                }
            }
            if (view.findViewById(R.id.contentTitle) != null) {
                if (i == 0 | i == 3) {
                    ((TextView) view.findViewById(R.id.contentTitle)).setTypeface(null, Typeface.BOLD);
                } else {
                    ((TextView) view.findViewById(R.id.contentTitle)).setTypeface(null, Typeface.NORMAL);
                }
            }
            return view;
        }

        public void loadMore() {
            if (loading) {
                return;
            }
            loading = true;
            // Fetches up to 20 items in the background, starting from the ReleaseDate of the last
            // loaded item, or from now when the list is empty. With 20 items the query starts at
            // item 19's date.
            AsyncTask<Integer, Integer, ArrayList<Content>> loadTask = new AsyncTask<Integer, Integer, ArrayList<Content>>() {
                @Override
                protected ArrayList<Content> doInBackground(Integer... params) {
                    if (cm == null) {
                        cm = new ContentManager(getActivity());
                    }
                    if (contents.isEmpty()) {
                        return cm.getContentsByDate(new Date(), 20);
                    }
                    return cm.getContentsByDate(new Date(contents.get(contents.size() - 1).ReleaseDate), 20);
                }

                @Override
                protected void onPostExecute(ArrayList<Content> result) {
                    super.onPostExecute(contents);
                    // Appends the page on the UI thread, then clears loading so the next progress
                    // row can request another page.
                    contents.addAll(result);
                    notifyDataSetChanged();
                    loading = false;
                }
            };
            loadTask.execute();
        }

        @Override
        public void startUpdate() {
            // A process-wide guard: while any startUpdate is running, further refresh requests are
            // dropped.
            if (HVGApplication.isUpdating) {
                return;
            }
            HVGApplication.isUpdating = true;
            AsyncTask<Integer, Integer, ArrayList<Content>> loadTask = new AsyncTask<Integer, Integer, ArrayList<Content>>() {
                @Override
                protected ArrayList<Content> doInBackground(Integer... params) {
                    if (cm == null) {
                        cm = new ContentManager(getActivity());
                    }
                    // The value returned by getNewestContents is not used. The rows come from
                    // getContentsByDate over the range from now back to the first shown item's
                    // release date, or are the latest 20 when nothing is shown.
                    cm.getNewestContents();
                    if (contents.isEmpty()) {
                        return cm.getContentsByDate(new Date(), 20);
                    }
                    return cm.getContentsByDate(new Date(), new Date(contents.get(0).ReleaseDate));
                }

                @Override
                protected void onPostExecute(ArrayList<Content> result) {
                    super.onPostExecute(contents);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Frissitett uj tartalom:" + result.size(), Toast.LENGTH_SHORT).show();
                    }
                    // Prepends by appending the old list to the new result and copying it back.
                    // For example, 3 new items plus 20 old ones give 23, with the new items at
                    // positions 0 to 2. The toast above counts only the new ones.
                    result.addAll(contents);
                    contents.clear();
                    contents.addAll(result);
                    notifyDataSetChanged();
                    loading = false;
                    HVGApplication.isUpdating = false;
                }
            };
            loadTask.execute();
        }
    }
}
