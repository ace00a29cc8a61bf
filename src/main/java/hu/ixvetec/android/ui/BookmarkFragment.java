/*
 * Lists the logged-in user's saved articles. refresh asks HVG360Manager.myHvgGetSavedArticles for
 * a list of strings, passes it to getTrendingArticles to get Content items, and swaps them into
 * contents on the UI thread; when nobody is logged in it just empties the list. It runs when the
 * view is created, on every resume, when one login-related AppSharedPref key changes (watched from
 * onCreateView until onDestroy), and, while resumed, on any change reported by the BookmarkManager
 * or the font settings. The empty view shows whenever contents ends up empty.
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.BookmarkManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.HVG360Manager;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener {

    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
    private View emptyView;
    /**
     * Backing list for BookmarkAdapter. refresh changes it only on the UI thread.
     */
    private ArrayList<Content> contents = new ArrayList<Content>();
    private BookmarkManager bookmarkManager = new BookmarkManager();
    private ContentManager contentManager = null;
    private BookmarkAdapter adapter = new BookmarkAdapter();

    public BookmarkFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);
        ViewGroup main = (ViewGroup) inflater.inflate(R.layout.bookmark_fragment, container, false);
        emptyView = main.findViewById(R.id.empty);
        ListView lv = (ListView) main.findViewById(R.id.list);
        lv.setAdapter(adapter);
        lv.setDrawSelectorOnTop(true);
        lv.setDividerHeight(0);
        lv.setSelector(R.drawable.selectable_background_hvg);
        lv.setOnItemClickListener(this);
        refresh();
        return main;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only this key triggers a reload; other AppSharedPref changes are ignored.
            if (key.equals("XXXXXX")) {
                refresh();
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        refresh();
    }

    @Override
    public void onDestroy() {
        AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // These listeners are added in onResume and removed in onPause, so bookmark and font
        // changes do not reload a paused screen. The refresh at the start of onResume picks up
        // anything missed in between.
        bookmarkManager.setOnPreferenceChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bookmarkManager.clearOnPreferenceChangeListener(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (view instanceof BaseViewMethods) ((BaseViewMethods) view).click(view, (Content) adapterView.getAdapter().getItem(i));
    }


    public class BookmarkAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contents.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view is reused as it is and treated as a ContentItem, since this adapter
            // only ever creates ContentItem rows.
            if (view == null) view = new ContentItem(viewGroup.getContext());
            ((ContentItem) view).setContent(contents.get(i));
            if ((view instanceof ContentItem) && ((ContentItem) view).getContent().ColumnWebId.equals("brandchannel")) ((ContentItem) view).setBrandChannelTheme();
            return view;
        }
    }

    public void refresh() {
        if (AppSharedPref.getInstance().isLoggedIn()) {
            HVG360Manager.myHvgGetSavedArticles(new HVG360Manager.ResultListener() {
                @Override
                public void onReceive(int responseCode, Object result) {
                    // Response codes are not checked. The first result is cast to a list of
                    // strings and passed on, and the second result is cast to a list of Content.
                    HVG360Manager.getTrendingArticles((List<String>) result, new HVG360Manager.ResultListener() {
                        @Override
                        public void onReceive(int responseCode, final Object result) {
                            // The callback may arrive after the fragment has left its activity,
                            // and then the result is dropped. Otherwise the update is posted to
                            // the UI thread, where the adapter's backing list must be changed.
                            Activity activity = BookmarkFragment.this.getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null result keeps the previous items, but the adapter
                                        // and the empty view are still updated.
                                        if (result != null) {
                                            contents.clear();
                                            contents.addAll((List<Content>) result);
                                        }
                                        adapter.notifyDataSetChanged();
                                        emptyView.setVisibility(contents.isEmpty() ? View.VISIBLE
                                                : View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            // When logged out, the list is emptied synchronously, so the empty view is always
            // shown.
            contents.clear();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(contents.isEmpty() ? View.VISIBLE
                    : View.INVISIBLE);
        }
    }

    public void removeUnbookmarked() {
        // Clears the list at once, so unbookmarked rows disappear before the asynchronous refresh
        // brings back the remaining ones.
        contents.clear();
        adapter.notifyDataSetChanged();
        refresh();
    }
}
