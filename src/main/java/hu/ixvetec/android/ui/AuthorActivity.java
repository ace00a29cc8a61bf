/*
 * Lists the articles of one author, named by the "AUTHORNAME" intent extra, in a paged list with
 * an author header, pull-to-refresh, a font settings panel and a right-hand settings sliding menu.
 * AuthorColumnAdapter holds the items and fetches pages through
 * HVG360Manager.articlesByAuthorName. Each response is handled on the main thread: the trailing
 * loader placeholder is removed, the header is filled, the articles are appended, and a new loader
 * is added when a full page of 20 arrived. When the list shows that loader, the next page is
 * requested. A failed or malformed response shows an offline panel with a reload button, and
 * changes to the font preferences redraw the list while the activity is resumed.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.SingleColumnAdapter;
import hu.ixvetec.android.data.StatisticsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorActivity extends BaseActivity implements
		android.widget.AdapterView.OnItemClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		SingleColumnAdapter.OnFullscreenAdListener {
	/**
	 * Preferences for "font_settings"; this activity listens to them only between onResume and
	 * onPause.
	 */
	private SharedPreferences prefs = HVGApplication
			.getStaticApplicationContext().getSharedPreferences("font_settings",
					Context.MODE_PRIVATE);

	/**
	 * Shared static SimpleDateFormat, which is not thread-safe; here it is used only inside the
	 * Runnable posted to the main looper.
	 */
	public static DateFormat RELEASE_DATE_F = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	/**
	 * Header view, created in onCreate after the adapter has already sent its first request. The
	 * response is posted to the main looper, so it runs after onCreate returns and this field is
	 * set.
	 */
	private AuthorItem mAuthorItem;

	private AuthorColumnAdapter adapter;

	private SlidingMenu slidingMenu;
	private SettingsView mSettingsView;

	public class AuthorColumnAdapter extends BaseAdapter implements
			BounceListView.UpdateHandler {
		/**
		 * Article items in display order, possibly ending with a single VIEW_TYPE_LOADER
		 * placeholder.
		 */
		private ArrayList<Content> contents = new ArrayList<Content>();
		/**
		 * Prevents overlapping requests. It is set before a fetch and cleared on the main thread
		 * when any response arrives, so a failed page can be retried.
		 */
		private boolean loading = false;

		public AuthorColumnAdapter(Context context) {
			// Starts loading the first page at once; the context argument is not used.
			refresh();
		}

		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			return contents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			if (convertView == null) {
				// A view is built only when none is recycled. Because getItemViewType returns
				// uiViewType, a recycled view always matches the item's type.
				convertView = ContentFactory.makeViewFromContent(
						contents.get(position), parent.getContext());
			}
			((BaseViewMethods) convertView).setContent(contents.get(position));
			// the last item is a loader placeholder (Content.VIEW_TYPE_LOADER): reaching it loads the next page
			if (position == (contents.size() - 1)
					&& contents.get(position).uiViewType == Content.VIEW_TYPE_LOADER
					&& contents.size() > 1) {
				refresh();
			}
			if (convertView instanceof ContentItem) {
				ContentItem item = (ContentItem) convertView;
				// Items from the "brandchannel" column get the brand channel look.
				if (item.getContent().ColumnWebId.equals("brandchannel")) {
					item.setBrandChannelTheme();
				}
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return contents.get(position).uiViewType;
		}

		@Override
		public int getViewTypeCount() {
			// uiViewType values must lie in 0..1023, because ListView requires each item view type
			// to be below this count.
			return 1024;
		}

		public void refresh() {
			if (loading) {
				return;
			}
			loading = true;
			// The offset is the item count minus the trailing loader, clamped at 0. For example,
			// an empty list requests offset 0, and after 20 articles plus the loader (21 items)
			// the next request uses offset 20.
			HVG360Manager.articlesByAuthorName(getIntent().getStringExtra("AUTHORNAME"), Math.max(contents.size() - 1, 0),
					new HVG360Manager.ResultListener() {
						@Override
						public void onReceive(int responseCode, final Object result) {
							// Hands the result to the main thread, so contents,
							// notifyDataSetChanged and the views change only there, whatever
							// thread the listener runs on.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									loading = false;
									// A result that is not a JSONObject, or that has no "articles"
									// array, shows the error panel. loading is already false, so
									// the reload button can try again.
									if (!(result instanceof JSONObject)
											|| ((JSONObject) result).optJSONArray("articles") == null) {
										error();
										return;
									}
									JSONObject response = (JSONObject) result;
									// The old loader is removed before appending, so at most one
									// loader exists and it always stays last.
									if (AuthorColumnAdapter.this.contents.size() > 0
											&& AuthorColumnAdapter.this.contents
											.get(AuthorColumnAdapter.this.contents
													.size() - 1).uiViewType == Content.VIEW_TYPE_LOADER) {
										AuthorColumnAdapter.this.contents
												.remove(AuthorColumnAdapter.this.contents
														.size() - 1);
									}

								// The header is refilled from each page's author fields, not only
								// from the first page.
								mAuthorItem.setUp(response.optString("authorId"),response.optString("authorName"),response.optString("authorPhotoUrl"));

								JSONArray articles = response
										.optJSONArray("articles");
								// The "articles" array was checked above.
								for (int i = 0; i < articles.length(); i++) {
									JSONObject item = articles
											.optJSONObject(i);
									Content content = new Content();
									content.Id = item
											.optString("articleId");
									content.Caption = item.optString("caption");
									content.Lead = item.optString("lead");
									content.WebId = item
											.optString("webId");
									content.DefaultImageId = item
											.optString("defaultImageId");
									content.ColumnWebId = item.optString("defaultColumnWebId");
									content.ColumnName = item
											.optString("defaultColumnName");
									// An unparsable releaseDate is logged and leaves ReleaseDate
									// at its default; the article is still added.
									try {
										Date date = RELEASE_DATE_F
												.parse(item
														.optString("releaseDate"));
										content.ReleaseDate = date.getTime();
									} catch (Exception e) {
										Log.e("DATE", e.toString());
									}
									AuthorColumnAdapter.this.contents
											.add(content);
								}
								// a full page means more may follow: append a loader placeholder
								if (articles.length() == 20) {
									Content content = new Content();
									content.uiViewType = Content.VIEW_TYPE_LOADER;
									AuthorColumnAdapter.this.contents.add(content);
								}
								// Called once per page, after the whole batch has been added.
								AuthorColumnAdapter.this.notifyDataSetChanged();
								}
							});
						}
					});
		}

		@Override
		public void startUpdate() {
			// Pull-to-refresh is ignored when the first item is a loader; otherwise it fetches at
			// the offset computed in refresh.
			if (contents.size() > 0
					&& contents.get(0).uiViewType == Content.VIEW_TYPE_LOADER)
				return;
			refresh();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.pull_to_refresh);

		FontSettingsView fontSettings = new FontSettingsView(this);
		RelativeLayout.LayoutParams fsLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fontSettings.setLayoutParams(fsLayoutParams);
		fontSettings.setId(R.id.fontSettings);
		((ViewGroup) findViewById(R.id.container)).addView(fontSettings);

		// Created before the list and header exist; its constructor already starts the first
		// request.
		adapter = new AuthorColumnAdapter(this);

		ListView listView = ((ListView) findViewById(android.R.id.list));
		listView.setAdapter(adapter);
		listView.setDrawSelectorOnTop(true);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(this);



		mAuthorItem = new AuthorItem(this);
		// Registered after setAdapter, so the ListView wraps the adapter and list positions shift
		// by one. The header is not selectable.
		listView.addHeaderView(mAuthorItem,null,false);


		final SwipeRefreshLayout srf = ((SwipeRefreshLayout) findViewById(R.id.swipeToRefresh));
		srf.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is hidden at once; the list updates later, when the response
				// arrives.
				adapter.startUpdate();
				srf.setRefreshing(false);
			}
		});

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		// With no touch mode above, the menu opens only through the menu button.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
		slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);

		mSettingsView = new SettingsView(this);

		slidingMenu.setMenu(mSettingsView);

		findViewById(R.id.nav_btn_menu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StatisticsManager.sendEvent(AuthorActivity.this,
								"MenuOpen", "");
						slidingMenu.showMenu(true);
					}
				});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Delegates the click to the row view itself. The AuthorItem header also implements
		// BaseViewMethods, but it is not selectable and its click does nothing.
		if (view instanceof BaseViewMethods) {
			((BaseViewMethods) view).click(view,
					(Content) parent.getAdapter().getItem(position));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Guards against a preference change arriving before onCreate has created the adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so the list redraws only while the activity is in
		// the foreground.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// Closes an open menu without animation, so the activity does not come back with the menu
		// showing.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle(false);
		}
	}

	public void error() {
		// Does nothing when the layout has no offline panel. Otherwise it shows server_fail when a
		// network is present and connection_fail when none is.
		if (findViewById(R.id.panel_offline) != null) {
			findViewById(R.id.panel_offline).setVisibility(View.VISIBLE);

			if (HVGApplication.haveNetworkConnection()) {
				findViewById(R.id.server_fail).setVisibility(View.VISIBLE);
				findViewById(R.id.connection_fail).setVisibility(View.GONE);
			} else {
				findViewById(R.id.server_fail).setVisibility(View.GONE);
				findViewById(R.id.connection_fail).setVisibility(View.VISIBLE);
			}

			findViewById(R.id.offline_btn_reload).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Retries at once. The panel is hidden only when a network exists, and
							// a repeated failure shows it again through error().
							adapter.refresh();
							if (HVGApplication.haveNetworkConnection()) {
								findViewById(R.id.panel_offline).setVisibility(
										View.GONE);
							}
						}
					});
		}
	}

	@Override
	public void onFullscreenAd(AdverticumAPI.Zone zone) {
		if (zone != null) {
			FullScreenPlexAdvertImageItem fullScreenPlexAdvertImageItem = new FullScreenPlexAdvertImageItem(
					this);

			ViewGroup container = (ViewGroup) findViewById(R.id.container);
			container.addView(fullScreenPlexAdvertImageItem);
			fullScreenPlexAdvertImageItem.setZone(zone);
		}
	}

	@Override
	protected void setHeaderToHVG(boolean animated) {
		super.setHeaderToHVG(animated);
		// Keeps the settings menu in step with the header mode; setHeaderToHVG360 below passes
		// true.
		mSettingsView.setHVG360(false);
	}
	@Override
	protected void setHeaderToHVG360(boolean animated) {
		super.setHeaderToHVG360(animated);
		mSettingsView.setHVG360(true);
	}
}
