/*
 * A card view showing a horizontal strip of up to six article tiles, either trending articles or
 * the logged-in user's own articles depending on mType, which must be set before setContent
 * because it picks the fetch. setContent applies the theme and starts an HVG360Manager request.
 * Its callback posts to the view's queue, stores the list in mContent.relatedContent and calls
 * refreshScreen, which rebuilds the tiles. Tapping a tile runs DownloadPushArticle, which
 * downloads the article JSON off the main thread and hands an Intent to launchHandler to open the
 * matching activity. Listeners registered in the constructor and removed on detach re-theme the
 * card or refetch the user's articles.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.SavedArticlesManager;
import hu.ixvetec.android.data.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONObject;

public class TrendingItem extends FrameLayout implements BaseViewMethods {

	/**
	 * Same "font_settings" store that setTheme reads; mThemeChangeListener is registered on it so
	 * a change of the "color" flag re-themes the card.
	 */
	private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
	private Content mContent;

	/**
	 * Refetches only for the my-articles type, and only on its one key; other keys and the
	 * trending type are ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (key.equals("XXXXXX")) {
				if (mType == TYPE_MY_ARTICLES) {
					refreshMyArticles();
				}
			}
		}
	};
	private SharedPreferences.OnSharedPreferenceChangeListener mChangeListenerSaved = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (mType == TYPE_TRENDING) {
				
			} else if (mType == TYPE_MY_ARTICLES) {
				
			}
		}
	};
	
	
	private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// "color" is the boolean dark-mode flag read by setTheme.
			if (key.contentEquals("color")) {
				setTheme();
			}
		}
	};

	@Override
	public void click(View view, Content content) {
		
	}

	/**
	 * Static, so it is shared by every instance: once one my-articles card has fetched, setContent
	 * on any other instance skips the fetch until the flag is set true again.
	 */
	public static boolean mNeedsRefresh = true;

	public static final int TYPE_TRENDING = 0;
	public static final int TYPE_MY_ARTICLES = 1;

	/**
	 * Chooses both the fetch in setContent and the title, arrow and tile icon in refreshScreen.
	 */
	public int mType = TYPE_TRENDING;


	public TrendingItem(Context context) {
		this(context, null);
	}

	public TrendingItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates the layout into this view and registers three listeners that stay registered until
	 * onDetachedFromWindow.
	 */
	public TrendingItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(getContext()).inflate(R.layout.trending_item, this);
		
		AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mChangeListener);
		prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);
		SavedArticlesManager.registerOnSharedPreferenceChangeListener(mChangeListenerSaved);
	}

	private void startMyHVG() {
		Intent myArticles = new Intent(getContext(), MyHVGActivity.class);
		getContext().startActivity(myArticles);
	}

	/**
	 * Logged in: fetches page 0 of the user's articles; not logged in: hides the whole card
	 * without fetching.
	 */
	public void refreshMyArticles() {

		if (AppSharedPref.getInstance().isLoggedIn()) {
			HVG360Manager.myHvgGetUserArticles(0, new HVG360Manager.ResultListener() {
				
				@Override
				public void onReceive(final int responseCode, final Object result) {
					// The callback may arrive off the main thread, so the view update is posted to
					// this view's message queue.
					post(new Runnable() {
						@Override
						public void run() {
							// The preference listener can start this fetch before setContent has
							// stored any Content, so the result is dropped in that case.
							if (mContent == null) return;
							mContent.relatedContent = ((List<Content>)result);
							refreshScreen();
						}
					});
					
				}
			});
		} else {
			findViewById(R.id.root).setVisibility(View.GONE);
		}
	}

	public void refreshTrendingArticles() {
		HVG360Manager.myHvgGetShortTrends(new HVG360Manager.ResultListener() {
			
			@Override
			public void onReceive(final int responseCode, final Object result) {
				post(new Runnable() {
					@Override
					public void run() {
						// Relies on setContent having stored mContent before starting this fetch.
						mContent.relatedContent = ((List<Content>)result);
						refreshScreen();
					}
				});
				
			}
		});
	}

	@Override
	public void setContent(Content content) {
		// Theme is applied first so the card already has its colors while the fetch is pending.
		setTheme();
		mContent = content;
		if (mType == TYPE_TRENDING) {
			refreshTrendingArticles();
		} else if (mType == TYPE_MY_ARTICLES && mNeedsRefresh) {
			// Cleared before the fetch, so a second setContent arriving meanwhile does not start
			// another request.
			mNeedsRefresh = false;
			refreshMyArticles();
		}
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes all three listeners so the preference stores stop calling into a view that has
		// left the window.
		AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mChangeListener);
		prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
		SavedArticlesManager.unregisterOnSharedPreferenceChangeListener(mChangeListenerSaved);
	}

	private void setTheme() {
		View content = findViewById(R.id.root);
		ImageView arrow = (ImageView)findViewById(R.id.arrow);

		SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);

		boolean isDark = prefs.getBoolean("color", false);
		// Dark mode tints the arrow orange on a dark background; light mode clears the tint and
		// uses the light background.
		if (isDark) {
			arrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.hvg_orange), PorterDuff.Mode.SRC_IN);
			content.setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_background_dark));
		} else {
			arrow.clearColorFilter();
			content.setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_background_light));
			
		}
	}

	private void refreshScreen() {

		if (mContent == null) return;
		
		// Results that arrive after the view has left the window are dropped.
		if (!isAttachedToWindow()) return;

		TextView title = (TextView) findViewById(R.id.title);
		ImageView arrow = (ImageView)findViewById(R.id.arrow);

		if (mType == TYPE_TRENDING) {
			title.setText(R.string.trending_trending);
			arrow.setVisibility(View.INVISIBLE);
		} else if (mType == TYPE_MY_ARTICLES) {
			title.setText(R.string.trending_my_articles);
			arrow.setVisibility(View.VISIBLE);
			arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMyHVG();
				}
			});
		}

		final LinearLayout trendings = (LinearLayout)findViewById(R.id.trending_container);
		// Cleared first because each refresh rebuilds every tile; otherwise tiles would be
		// appended twice.
		trendings.removeAllViews();

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Four fifths of the screen width, e.g. 1080 - 1080 / 5 = 864 px, so the next tile stays
		// partly visible.
		int width = metrics.widthPixels - metrics.widthPixels / 5;

		for (int i = 0; i < mContent.relatedContent.size(); i++) {
			// Breaks once i reaches 6, so only indices 0 to 5, i.e. six tiles, are shown.
			if (i > 5) break;
			
			final Content trendingContent = mContent.relatedContent.get(i);

			// Inflated against the container but not attached, so it gets
			// LinearLayout.LayoutParams, which the cast below depends on.
			View trending = LayoutInflater.from(getContext()).inflate(R.layout.trending_item_inner, trendings, false);
			trendings.addView(trending);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) trending.getLayoutParams();
			lp.width = width;
			trending.setLayoutParams(lp);

			((TextView)trending.findViewById(R.id.contentTitle)).setText(trendingContent.Caption);

			ImageView imageView = (ImageView)trending.findViewById(R.id.picture);

			// Image URL is built from the app's display width and density with a height of 0.
			String url = Settings.getCustomImageUrl(HVGApplication.getDisplayWidth(), 0, trendingContent.DefaultImageId, HVGApplication.getDensity());
			Glide.with(imageView.getContext()).load(url).into(imageView);

			ImageView rightIcon = (ImageView)trending.findViewById(R.id.rightIcon);
			
			if (mType == TYPE_TRENDING) {
				rightIcon.setImageResource(R.drawable.ic_trending);
			} else if (mType == TYPE_MY_ARTICLES) {
				rightIcon.setVisibility(View.GONE);
			}

			trending.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DownloadPushArticle d = new DownloadPushArticle();
					d.entityId = trendingContent.Id;
					// The article id replaces "%@" in the article URL template.
					d.execute(new String[] {ApiManager.articleUrl.replace("%@", trendingContent.Id)});
				}
			});
		}
		
		
		// The my-articles strip ends with an extra tile that opens MyHVGActivity, like the arrow.
		if (mType == TYPE_MY_ARTICLES) {
			View others = LayoutInflater.from(getContext()).inflate(R.layout.trending_inner_others, trendings, false);
			others.findViewById(R.id.others).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startMyHVG();
				}
			});
			trendings.addView(others);
		}

		// An empty list hides the whole card, even when the extra tile was added.
		if (mContent.relatedContent.isEmpty()) {
			findViewById(R.id.root).setVisibility(View.GONE);
		} else {
			findViewById(R.id.root).setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Downloads one article as JSON in doInBackground and launches its screen in onPostExecute;
	 * downloaded keeps the raw body for the ContentActivity extra.
	 */
	public class DownloadPushArticle extends AsyncTask<String, Integer, Content> {

		private String downloaded;
		public String entityId;

		@Override
		protected Content doInBackground(String... params) {
			try {
				String url = params[0];

				// ".aspx" is removed from the URL before the request.
				url = url.replace(".aspx", "");

				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				ApiManager.setUpUserAgent(conn);
				InputStream in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
				downloaded = out.toString();
				JSONObject json = new JSONObject(downloaded);

				return ContentManager.createContentFromJson(json);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Content result) {
			super.onPostExecute(result);

			if (result != null) {
				// Articles in the hvg360 column open HVG360ContentActivity with a JSON link
				// "/<ColumnWebId>/<WebId>"; any other result opens ContentActivity.
				if (result.ColumnWebId != null && result.ColumnWebId.equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
					Intent i = new Intent(getContext(), HVG360ContentActivity.class);

					JSONObject object = new JSONObject();
					try {
						object.put("link", "/" + result.ColumnWebId + "/" + result.WebId);
					} catch (Exception e) {}

					i.putExtra("article", object.toString());
					
					Message message = new Message();
					message.obj = i;
					launchHandler.sendMessageDelayed(message, 0);
					
				} else {
					Intent intent = new Intent(getContext(), ContentActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// The URL template is filled from a Content whose column and web ids both hold
					// entityId; the downloaded body is sent alongside it.
					Content c = new Content();
					c.ColumnWebId = entityId;
					c.WebId = entityId;
					intent.putExtra("url", Settings.getArticleUrlTemplate(c));
					intent.putExtra("downloadedContent", downloaded);
					
					Message message = new Message();
					message.obj = intent;
					launchHandler.sendMessageDelayed(message, 0);
					
				}
			}

		}
	}
	
	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread constructing
	 * the view; it starts an activity only for Intent payloads.
	 */
	private Handler launchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.obj instanceof Intent) {
				getContext().startActivity((Intent)msg.obj);
			}
		}
	};

}
