/*
 * Runs a search screen. A query from the intent's search extra, or the keyboard search action,
 * starts a SearchAPI task. The task fetches a JSON array from ApiManager.searchURL, turns each
 * element into Content, stores each through ContentManager, and hands the list back on the main
 * thread. SearchAdapter reads the contents field to build rows through ContentFactory, and item
 * clicks are passed to the row view. A right-side sliding settings menu opens only from the menu
 * button; swipe-to-refresh is disabled. Starting a new search cancels the one still running.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.StatisticsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;

public class SearchActivity extends BaseActivity implements
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

	private SlidingMenu slidingMenu;
	private TextView search;
	private SearchAdapter adapter;
	/**
	 * Replaced wholesale rather than mutated; the adapter reads this field on every call, so each
	 * assignment is followed by notifyDataSetChanged.
	 */
	private ArrayList<Content> contents = new ArrayList<Content>();
	private SearchAPI searchAPI;
	private BounceListView list;
	/**
	 * Used from the background thread in doInBackground to store each result.
	 */
	private ContentManager cm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cm = new ContentManager(this);

		setContentView(R.layout.pull_to_refresh);

		FontSettingsView fontSettingsView = new FontSettingsView(this);
		fontSettingsView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		fontSettingsView.setId(R.id.fontSettings);
		((ViewGroup) findViewById(R.id.container)).addView(fontSettingsView);

		LayoutInflater.from(this).inflate(R.layout.search_box,
				(ViewGroup) findViewById(R.id.topContainer));
		search = (TextView) findViewById(R.id.search);

		String searchText = getIntent().getStringExtra("search");

		if (searchText == null)
			searchText = "";

		search.setText(searchText);

		search.setOnEditorActionListener(this);
		// This runs before the adapter exists, which works because the non-empty branch never
		// touches adapter directly; onPostExecute runs later on the main thread, after onCreate
		// has finished.
		if (!search.getText().toString().isEmpty())
			this.onEditorAction(search, EditorInfo.IME_ACTION_SEARCH, null);

		list = (BounceListView) findViewById(android.R.id.list);
		list.setDividerHeight(0);
		list.setDrawSelectorOnTop(true);

		adapter = new SearchAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		SwipeRefreshLayout swr = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
		swr.setEnabled(false);

		// Converts 50 dp to pixels, rounding by adding 0.5 before truncation; at density 1.5 that
		// is 75.5, giving 75.
		int px = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) swr.getLayoutParams();
		p.setMargins(p.leftMargin, px, p.rightMargin, p.bottomMargin);
		swr.setLayoutParams(p);

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		// With touch mode none, swiping does not open the menu; only the menu button below does.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
		slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
		slidingMenu.setMenu(new SettingsView(this));

		findViewById(R.id.nav_btn_menu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						StatisticsManager.sendEvent(
								SearchActivity.this, "MenuOpen", "");
						slidingMenu.showMenu(true);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu and only leaves the activity when the menu is already
		// closed.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle(true);
		} else
			super.onBackPressed();
	};

	@Override
	protected void onPause() {
		// Closes the menu without animation so it is not left open when the activity returns.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle(false);
		}

		super.onPause();
	}

	public class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int pos) {
			return contents.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup vg) {

			// A recycled view is reused as is and only refilled through setContent, so every row
			// view must implement BaseViewMethods.
			if (v == null)
				v = ContentFactory.makeViewFromContent(contents.get(pos),
						vg.getContext());

			((BaseViewMethods) v).setContent(contents.get(pos));

			return v;
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

		if (actionId == EditorInfo.IME_ACTION_SEARCH) {

			if (TextUtils.isEmpty(search.getText())) {
				// An empty query swaps in a new empty list rather than starting a request.
				contents = new ArrayList<Content>();
				adapter.notifyDataSetChanged();
			} else {
				// The instanceof test also rules out null. A cancelled AsyncTask does not get
				// onPostExecute, so a superseded search cannot overwrite newer results.
				if (searchAPI instanceof SearchAPI && !searchAPI.isCancelled())
					searchAPI.cancel(true);

				searchAPI = new SearchAPI();
				// The term is wrapped in percent signs and then URL-encoded, e.g. foo bar becomes
				// %25foo%20bar%25.
				searchAPI.execute(Uri.encode("%"
						+ search.getText().toString() + "%"));

				InputMethodManager inputManager = (InputMethodManager) SearchActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int pos,
			long arg3) {

		// Only rows implementing BaseViewMethods handle clicks; they receive the Content at that
		// position.
		if (arg1 instanceof BaseViewMethods) {
			((BaseViewMethods) arg1).click(arg1,
					(Content) adapter.getItem(pos));
		}
	}

	public class SearchAPI extends
			AsyncTask<String, Integer, ArrayList<Content>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the loader and hides any previous no-result notice until results arrive.
			findViewById(R.id.loader).setVisibility(View.VISIBLE);
			findViewById(R.id.no_result).setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<Content> doInBackground(String... params) {

			ArrayList<Content> found = new ArrayList<Content>();

			try {
				String url = ApiManager.searchURL + "&Term=" + params[0];

				URL searchURL = new URL(url);

				URLConnection connection = searchURL.openConnection();
				ApiManager.setUpUserAgent(connection);
				
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String line = null;

				StringBuilder jsonString = new StringBuilder();
				// readLine drops line breaks, which JSON parsing does not need.
				while ((line = reader.readLine()) != null) {
					jsonString.append(line);
				}

				JSONArray results = new JSONArray(jsonString.toString());

				for (int i = 0; i < results.length(); i++) {
					Content c = ContentManager.createContentFromJson(results
							.getJSONObject(i));
					found.add(c);
					// Each item is stored as soon as it is parsed, so a failure midway leaves
					// earlier items stored and in the returned list.
					cm.insert(c);
				}

			} catch (Exception e) {
				// Any failure, network or parsing, returns whatever was collected so far, possibly
				// empty, which then shows the no-result view.
				e.printStackTrace();
			}
			return found;
		}

		@Override
		protected void onPostExecute(ArrayList<Content> result) {
			super.onPostExecute(result);

			if (result == null)
				return;

			contents = result;
			adapter.notifyDataSetChanged();

			findViewById(R.id.loader).setVisibility(View.GONE);

			// The no-result view appears only for an empty list; the loader is hidden in every
			// case.
			if (result.size() == 0)
				findViewById(R.id.no_result).setVisibility(View.VISIBLE);

		}

	}
}
