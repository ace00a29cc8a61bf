/*
 * Shows a single article or blog page in a WebView, with a header and footer that slide away as
 * the page scrolls, a content selector pinned under the page, and a right-side settings menu. The
 * launch URL's host picks the path: outside hosts are handed to another app, blog hosts load
 * straight into the WebView, and article links have their JSON downloaded by DownloadArticle,
 * which then builds the leader view and ad views and calls initWebView. Reading preferences and
 * push data are watched through SharedPreferences listeners that call page JavaScript or show a
 * badge. The WebViewClient routes taps on links to in-page reloads, other activities or an
 * external browser, and error() shows the offline panel with a retry button.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hu.ixvetec.android.BuildConfig;
import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdsManager;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.BookmarkManager;
import hu.ixvetec.android.data.BreakingManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.SavedArticlesManager;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.data.StatisticsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ContentActivity extends BaseActivity implements ObservableWebView.OnScrollChangedCallback, SharedPreferences.OnSharedPreferenceChangeListener, FontSettingsViewListener {

	/**
	 * URL prefixes of article pages on the desktop and mobile sites; shouldOverrideUrlLoading
	 * opens links under them with exactly two path segments as native screens instead of loading
	 * them in the WebView.
	 */
	private static final String CATCH_ARTICLE = "https://ixvetec.hu/";
	private static final String CATCH_ARTICLE_M = "https://m.ixvetec.hu/";

	/**
	 * Drives the animated scroll of the breaking container back to the top; scrollHandler steps it
	 * frame by frame.
	 */
	private Scroller scroller;
	private LinearLayout scrollView;
	private View footer, header;
	private Uri uri;
	private Content content = null;
	private LeaderItem leader = null;
	/**
	 * Scroll state shared by onScroll and the link handler: scrollMem is the last vertical WebView
	 * offset seen, headerPos is how far the header is hidden (0 to header height), and
	 * footerHeight is the footer size in pixels, which is also sent to the page as padding.
	 */
	private int scrollMem = 0;
	private int headerPos = 0;
	private int footerPos = 0;
	private int footerHeight = 0;

	private String articleUrl;

	private SlidingMenu slidingMenu;

	private ObservableWebView wv;
	private BookmarkManager bookmarkManager = new BookmarkManager();
	private SettingsView mSettingsView;

	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mCustomViewContainer;

	/**
	 * Two preference files with this activity as listener: "font_settings" holds the reading
	 * options and "gcm" holds push data. Both are registered in onResume and unregistered in
	 * onPause.
	 */
	private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Activity.MODE_PRIVATE);
	private SharedPreferences push = HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", Activity.MODE_PRIVATE);

	/**
	 * Reading options read once in onCreate; getSuffixForUrl turns them into flags in the URL
	 * fragment, so later changes reach the page only through the JavaScript calls in
	 * onSharedPreferenceChanged.
	 */
	private boolean textColor, textSize, textFont;
	private ContentSelectorViewStylers contentSelectorView = null;

	private AdsManager ads = null;
	private TextView contentBadge;
	private Animation openAnim, closeAnim, fadeIn;

	private View tabBarSponsor = null;
    private boolean isBlog = false;
    private Handler wvHandler = new Handler();
    /**
     * Fallback that shows the leader and WebView after 5 seconds in case onPageFinished has not
     * made them visible yet. It is removed in onDestroy so it cannot fire on a destroyed activity.
     */
    private Runnable wvRunnable = new Runnable() {
        @Override
        public void run() {
            if (leader != null)
                leader.setVisibility(View.VISIBLE);
            wv.setVisibility(View.VISIBLE);
        }
    };

	/**
	 * Starts whatever Intent arrives as the message object. Link handling posts intents here with
	 * zero delay, so the new activity starts after shouldOverrideUrlLoading has returned.
	 */
	private Handler launchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj instanceof Intent) {
				startActivity((Intent)msg.obj);
			}
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Listens for login changes for the whole life of the activity and is matched by the
        // unregister call in onDestroy.
        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);

        openAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.brandchannel_anim_open);
        closeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.brandchannel_anim_close);


        setContentView(R.layout.content);
		scroller = new Scroller(this);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
        articleUrl = intent.getStringExtra("ArticleUrl");

        String articleUrlBlog = intent.getStringExtra("ArticleUrlBlog");

		uri = Uri.parse(url);

		textColor = prefs.getBoolean("color", false);
		textSize = prefs.getBoolean("size", false);
		textFont = prefs.getBoolean("type", false);

		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

		header = findViewById(R.id.header);
		footer = findViewById(R.id.footer);

		// When this resource flag is set, the footer takes no space, so the page's bottom padding
		// and the ad padding leave it out.
		if (getResources().getBoolean(R.bool.huawei))
			footerHeight = 0;
		else
			footerHeight = getResources().getDimensionPixelSize(R.dimen.footer_heihgt);

		FontSettingsView fontSettingsView = new FontSettingsView(this);
		fontSettingsView.listener = this;
		fontSettingsView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fontSettingsView.setId(R.id.fontSettings);

		((ViewGroup)findViewById(R.id.headerContainer)).addView(fontSettingsView);

		// The menu opens from the right but only from a margin touch, so horizontal swipes inside
		// the WebView are not taken over; the settings view set below is its content.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);



		findViewById(R.id.nav_btn_menu).setOnClickListener(v -> {
            StatisticsManager.sendEvent(this, "MenuOpen", "");
            slidingMenu.showMenu(true);
        });

		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
		slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);

		mSettingsView = new SettingsView(this);
		slidingMenu.setMenu(mSettingsView);

		scrollView = (LinearLayout) findViewById(R.id.scrollView);

		wv = (ObservableWebView) findViewById(R.id.webView);
		SharedPreferences prefUserAgent = HVGApplication.getStaticApplicationContext().getSharedPreferences("user_agent", Activity.MODE_PRIVATE);
		// The unmodified user agent is stored in the "user_agent" preferences before an app token
		// is appended, so the stored value never carries the suffix.
		String originalUserAgent = wv.getSettings().getUserAgentString();

		prefUserAgent.edit().putString("user_agent", originalUserAgent).apply();

		wv.requestFocus(View.FOCUS_DOWN);
		wv.getSettings().setUserAgentString(originalUserAgent + " HVGAndroidApp");

		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		findViewById(R.id.footer_up).setOnClickListener(v -> wv.scrollToTop());

		// Shares the article caption and share URL when an article is loaded; on a blog page no
		// Content exists, so the URL from the ArticleUrlBlog extra is shared. A tap before either
		// is available does nothing.
		findViewById(R.id.footer_share).setOnClickListener(v -> {
            if (content != null) {
                StatisticsManager.sendEvent(this, "FooterShare", "");
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, content.Caption);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Settings.getShareUrl(content) + " HVG Android alkalmazásából megosztva.");
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, "Válassz alkalmazást…"));
            } else if (isBlog) {
                StatisticsManager.sendEvent(this, "FooterShare", "");
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "HVG Android alkalmazásából megosztva");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, articleUrlBlog + " HVG Android alkalmazásából megosztva.");
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, "Válassz alkalmazást…"));
            }
        });

        contentSelectorView = (ContentSelectorViewStylers)findViewById(R.id.contentSelectorView);
        // Fills the content selector from the trends call on the UI thread; it needs at least two
        // items, the first and second being the two entries shown, and it does nothing once the
        // activity is finishing.
        HVG360Manager.myHvgGetLongTrends((status, data) -> {
            if (!isFinishing()) {
                runOnUiThread(() -> {
                    List<Content> myHvgList = (List<Content>) data;
                    if (myHvgList.size() > 1) {
                        Content myHVG = myHvgList.get(0);
                        Content signal = myHvgList.get(1);
                        contentSelectorView.setContent(myHVG, signal);
                    }
                });
            }
        });

		// Hosts that are neither app hosts nor blog hosts open in another app through ACTION_VIEW,
		// and the activity finishes at once; the return skips the rest of setup, including the
		// badge and fallback timer. A URL with no host skips this check.
		String host = uri.getHost();
		if (host != null)
			host = host.toLowerCase();
		if (host != null && !isAppHost(host) && !isBlogHost(host)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
			this.finish();

			return;
		}

		//Api call, de csak webid utáni része kell
		if (uri.getPathSegments().size() > 0) {
            // Blog pages have no article JSON: font settings, the content selector and the
            // bookmark box are removed or hidden, and the page URL plus suffix loads directly with
            // content still null. Returning here also skips the 5-second fallback timer.
            if (isBlogHost(uri.getHost())) {
                View fontSettings = findViewById(R.id.fontSettings);
                ((ViewGroup) fontSettings.getParent()).removeView(fontSettings);
                isBlog = true;
                contentSelectorView.setVisibility(View.GONE);
                findViewById(R.id.footer_bookmark).setVisibility(View.GONE);
                initWebView();
                wv.loadUrl(uri.toString() + getSuffixForUrl());
                return;
            } else if (uri.getPathSegments().size() > 1)
                new DownloadArticle().execute(ApiManager.articleUrl.replace("%@", uri.getPathSegments().get(1)), getIntent().getStringExtra("downloadedContent"));
            else
                error();
        } else {
			error();
		}
        contentBadge = (TextView) findViewById(R.id.contentBadge);
        // Shows the page after 5 seconds even if loading never finishes.
        wvHandler.postDelayed(wvRunnable, 5000);
	}

    /**
     * Matches the blog host itself or any subdomain, ignoring case; the leading dot in the suffix
     * test stops hosts that only end with the same letters from matching. Null gives false.
     */
    private static boolean isBlogHost(String host) {
        if (host == null)
            return false;
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("app.hvgblog.hu") || h.endsWith(".app.hvgblog.hu");
    }

    /**
     * Sends an "article_loaded" event built from the loaded Content, so content must be non-null.
     * The title is cut to 100 characters (a 250-character caption sends its first 100), and
     * ReleaseDate is read as epoch milliseconds and formatted as yyyyMMdd. login_status is "guest"
     * when no access token is stored.
     */
    private void trackLoadInFirebase() {
        Bundle bundle = new Bundle();

        bundle.putString("title", content.Caption.substring(0, Math.min(content.Caption.length(), 100)));
        bundle.putString("author", content.author);
        bundle.putString("main_column", content.ColumnName);
        Date date = new Date(content.ReleaseDate);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        bundle.putString("publish_date", simpleDateFormat.format(date));
        bundle.putString("is_360_article", "no");

        if (TextUtils.isEmpty(AppSharedPref.getInstance().getAccessToken())) {
            bundle.putString("login_status", "guest");
        } else {
            bundle.putString("login_status", "logged_in");
        }

        StatisticsManager.sendEvent(MainActivity.mainActivity, "article_loaded", bundle);
    }

    @Override
    protected void onDestroy() {
        wvHandler.removeCallbacks(wvRunnable);
        AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);
        super.onDestroy();
    }

	/**
	 * Sets up the WebView and, when an article is loaded, loads its page and an optional ad. It is
	 * called from the blog branch of onCreate with content null, which only applies settings, and
	 * from DownloadArticle after content has been set.
	 */
	public void initWebView() {
		if (content != null) {
			// Clears any breaking entry for this article, and attaches the tab bar sponsor view
			// that DownloadArticle built before it called this method.
			new BreakingManager().removeBreaking(content.Id, true);

			if (tabBarSponsor != null) {
				wv.addView(tabBarSponsor);
			}

		}

		wv.setOnScrollChangedCallback(this);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDefaultTextEncodingName("UTF-8");
		wv.getSettings().setDomStorageEnabled(true);


		if (HVGApplication.getStaticApplicationContext().getResources().getBoolean(R.bool.huawei))
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		else
			wv.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);

		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);

		wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
		PluginEnablerV8.enablePlugins(wv.getSettings());

		wv.getSettings().setAllowFileAccess(true);

		// Page script reaches WebAppInterface under the name "nativeMethods".
		wv.addJavascriptInterface(new WebAppInterface(this), "nativeMethods");
		wv.setWebViewClient(webViewClient);

		wv.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		wv.setWebChromeClient(chromeClient);

		if (content != null) {
            trackLoadInFirebase();

			if (TextUtils.isEmpty(articleUrl)) {
				String url = Settings.getArticleUrlTemplate(content) + getSuffixForUrl();
				wv.loadUrl(url);
			} else {
				if (!articleUrl.startsWith("http")) {
					articleUrl = "http://" + articleUrl;
				}
				articleUrl += getSuffixForUrl();
				wv.loadUrl(articleUrl);
			}

			// The ad zone comes from the "ad" extra, or else from the first ad listed in the
			// content. With neither, no ad request is made.
			String adZoneId = getIntent().getStringExtra("ad");

			if (adZoneId == null && !content.ads.isEmpty()) {
				adZoneId = content.ads.get(0).zoneId;
			}

			if (adZoneId != null) {
				String finalAdZoneID = adZoneId;

				new AdverticumAPI() {
					@Override
					public void allZoneFetched(ArrayList<Zone> zoneArray) {

						AdsManager.Advert ad = new AdsManager.Advert();
						ad.zoneId = finalAdZoneID;
						ad.zone = (Zone) zoneArray.toArray()[0];
						Content cont = new AdsManager().createContentFromAdvert(ad);

						View iv = ContentFactory.makeViewFromContent(cont, getApplicationContext());
						((BaseViewMethods) iv).setContent(cont);
						iv.setPadding(0, footerHeight + 18, 0, 0);

						scrollView.addView(iv, 0);
					}

					@Override
					public void zoneFetched(Zone zone) {

					}

					@Override
					public void zoneError(String error) {

					}
				}.loadZones(new String[]{finalAdZoneID}, true);

			}
		}
	}

	/**
	 * Builds the query and fragment the page reads its layout options from. Example: with size and
	 * colour on, font off, no leader on a non-blog page, footerHeight 144 px and density 3, the
	 * result is "?apiKey=K#font-size=1&read-mode=1&prefix-height=0&postfix-height=48". Pixel sizes
	 * are divided by density to give dp.
	 */
	private String getSuffixForUrl() {
		String suffix = "?apiKey=" + ApiManager.apiKey + "#";
		if (textSize)
			suffix += "font-size=1";
		if (textFont)
			suffix += "&font-style=1";
		if (textColor)
			suffix += "&read-mode=1";
		suffix += getMarginTop();

		suffix += "&postfix-height="+ (int)(footerHeight / getResources().getDisplayMetrics().density);
		return suffix;
	}

	/**
	 * Returns the "&prefix-height=" part: the leader's fixed height in dp for the old leader
	 * layout (for example 300 px at density 2 gives 150), 0 for the new layout, and with no leader
	 * 20 dp on blog hosts and 0 on other hosts.
	 */
	private String getMarginTop() {
		String prefixTopMargin = "";
		if (leader != null) {
			int leaderSize = 0;
			if (!leader.isWithNewUI()) {
				int leaderFixHeight = getResources().getDimensionPixelSize(R.dimen.leader_height);
				ViewGroup.LayoutParams layoutParams = leader.getLayoutParams();
				// Forces the old-style leader to the fixed height so the space reserved in the
				// page matches the view.
				layoutParams.height = leaderFixHeight;
				leader.setLayoutParams(layoutParams);
				leaderSize = (int)(leaderFixHeight / getResources().getDisplayMetrics().density);
			}
			prefixTopMargin += "&prefix-height="+ leaderSize;
		} else {
			int blogMargin = 0;
			if (isBlogHost(uri.getHost())) {
				// 20 dp top margin for blog pages
				blogMargin = Functions.getDip(getBaseContext(),(20));
			}
			prefixTopMargin = "&prefix-height="+ blogMargin;
		}
		return prefixTopMargin;
	}

	private int getDPHeight() {
		int lineHeight = (int) (leader.getLineHeight() / getResources().getDisplayMetrics().density);
		return 372 + (content.Caption.length() + 1) / 45 * lineHeight;
	}


	@SuppressWarnings({"deprecation"})
	private static final class PluginEnablerV8 {
		public static void enablePlugins(WebSettings settings) {
			settings.setPluginState(WebSettings.PluginState.ON);
		}
	}

	/**
	 * When the watched key changes, the bookmark box is updated and the page reloads so it
	 * reflects the new state.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (key.equals("XXXXXX")) {
				setUpBookmark();
				if (wv != null)
					wv.reload();
			}
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {

		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			ContentActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			mCustomViewContainer = (FrameLayout) findViewById(R.id.customLayoutContainer);
			mCustomViewContainer.setVisibility(ViewGroup.VISIBLE);

			view.setLayoutParams(LayoutParameters);

			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			if (mCustomView == null)
				return;

			mCustomViewContainer.removeAllViews();
			mCustomViewContainer.setVisibility(View.GONE);

			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
			mCustomViewContainer = null;

			ContentActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			return false;

		}
	};


	@Override
	public void onScroll(int l, int t) {

		int visibleTopOfContent = wv.getHeight() + t;
		int realContentHeight = -((int) ((wv.getContentHeight()-8) * getResources().getDisplayMetrics().density) - visibleTopOfContent);
		((ViewGroup) contentSelectorView.getParent()).setVisibility(View.VISIBLE);
		if (realContentHeight > 0)
			realContentHeight = 0;
		((View) contentSelectorView.getParent()).scrollTo(0, realContentHeight);
		// Adds the scroll delta to how far the header is hidden, clamped to between 0 and the
		// header height, so it hides when scrolling down and comes back when scrolling up.
		headerPos -= (scrollMem - t);

		if (headerPos < 0)
			headerPos = 0;

		if (headerPos > header.getHeight())
			headerPos = header.getHeight();

		// The breaking container follows the header only while it is not scrolled above it.
		if (findViewById(R.id.breakingContainer).getScrollY() >= header.getScrollY())
			findViewById(R.id.breakingContainer).scrollTo(0, headerPos);

		if (footerPos > 0)
			footerPos = 0;

		if (footerPos < -footerHeight)
			footerPos = -footerHeight;

		int rcontsel = -realContentHeight;

		// Near the page end, while scrolling down, the header is hidden no further than the
		// selector's own offset, so header and selector reappear together.
		if (rcontsel <= headerPos && scrollMem < t)
			headerPos = rcontsel;

		header.scrollTo(0, headerPos);
		// The footer moves by the same amount in the opposite direction, sliding down off the
		// screen.
		footer.scrollTo(0, -headerPos);

		scrollMem = t;
	}

	/**
	 * Hides the push badge; delayed 5 seconds after it is shown, and pending repeats are cleared
	 * so one hide is enough.
	 */
	private Handler contentBadgeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			removeMessages(0);

			contentBadge.setVisibility(View.GONE);
		}

	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.contentEquals("size")) {
			//readingsize
			wv.loadUrl("javascript:fontSize();");
			// A size change alters the page height, so after 200 ms onScroll runs again with the
			// last offset to place the selector again.
			documentScrollTrigger.sendEmptyMessageDelayed(0, 200);
		}
		if (key.contentEquals("type")) {
			//readingtype
			wv.loadUrl("javascript:fontStyle();");
		}
		if(key.contentEquals("color")){
			wv.loadUrl("javascript:readMode();");
			if (leader != null)
				leader.refreshColor(prefs.getBoolean("color", false));
		}

		if (key.contentEquals("notificationTitle") && !push.getString("notificationTitle", "").contentEquals("")) {
			showBreakingNotification();
		}
		// The unread push count appears as a badge only while the header is partly hidden
		// (headerPos above 0) and only after onCreate has found the badge view. It is hidden again
		// after 5 seconds.
		if (key.contentEquals("push") && gcm.getInt("push", 0) > 0) {
			if (headerPos <= 0)
				return;

			if (contentBadge == null)
				return;

			String number = gcm.getInt("push", 0) + "";

			contentBadge.setText(number);
			contentBadge.setVisibility(View.VISIBLE);
			contentBadgeHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}

	private void showBreakingNotification() {
		// Animates the breaking container from its current offset back to 0 (for example from 120
		// by -120); scrollHandler then plays the frames.
		scroller.startScroll(0, findViewById(R.id.breakingContainer).getScrollY(), 0, -findViewById(R.id.breakingContainer).getScrollY());
		scrollHandler.sendEmptyMessage(0);
	}

	private String getPathSegment(Uri uri, int index) {
		if (uri.getPathSegments().size() > index)
			return uri.getPathSegments().get(index);
		return null;
	}

	/**
	 * Two URLs count as the same article when their second path segments match, ignoring case;
	 * when the launch URL has fewer than two segments the result is false.
	 */
	private boolean isSelfNavigation(String link) {
		Uri thisUri = Uri.parse(getIntent().getStringExtra("url"));
		Uri navigateUri = Uri.parse(link);

		String webId1 = getPathSegment(thisUri, 1);
		String webId2 = getPathSegment(navigateUri, 1);

		return webId1 != null && webId1.equalsIgnoreCase(webId2);
	}

	@Override
	protected void onResume() {
		// Registrations here are matched in onPause. The page reloads on return only after an
		// article has loaded and its first page load has finished.
		StatisticsManager.sendPageName(this, "CONTENT" + uri.getPath());
		prefs.registerOnSharedPreferenceChangeListener(this);
		push.registerOnSharedPreferenceChangeListener(this);
		if (content != null && wv != null && firstLoad)
			wv.reload();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (contentBadge!=null)
			contentBadge.setVisibility(View.GONE);
		contentBadgeHandler.removeMessages(0);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		push.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Shows the bookmark box checked from the saved-articles state when logged in, and unchecked
	 * when not; nothing happens before an article has loaded.
	 */
	private void setUpBookmark() {
		if (content == null) {
			return;
		}
		CheckBox cb = (CheckBox) findViewById(R.id.footer_bookmark);

		if (AppSharedPref.getInstance().isLoggedIn()) {
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(SavedArticlesManager.isSaved(content.Id));
		} else {
			cb.setChecked(false);
			cb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gets the article JSON, parses ads and the Content, and stores the Content through
	 * ContentManager off the UI thread, then builds the article views on the UI thread.
	 */
	public class DownloadArticle extends AsyncTask<String, Integer, Content>{
		private ContentManager cm;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cm = new ContentManager(HVGApplication.getStaticApplicationContext());

		}

		@Override
		protected Content doInBackground(String... params) {

			try {
				StringBuilder sb = new StringBuilder();
				// A second non-empty parameter is used as JSON that was already downloaded;
				// otherwise the first parameter is fetched, with ".aspx" removed, and all lines
				// are joined without line breaks.
				if (params.length == 2 && !TextUtils.isEmpty(params[1])) {
					sb.append(params[1]);
				} else {
					String url = params[0].replace(".aspx", "");
					URL uri = new URL(url);
					URLConnection connection = uri.openConnection();
					ApiManager.setUpUserAgent(connection);
					InputStream is = connection.getInputStream();

					BufferedReader r = new BufferedReader(new InputStreamReader(is));
					String l = null;
					while ((l = r.readLine()) != null) {
						sb.append(l);
					}
				}

				JSONObject jObject = new JSONObject(sb.toString());
				// Ads are parsed inside their own try, so missing or bad ad data leaves ads null
				// but the article still loads.
				try {
					JSONObject adObject = jObject.getJSONObject("Ads");
					ads = new AdsManager(adObject, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Content newContent = ContentManager.createContentFromJson(jObject);
				cm.insert(newContent);
				return newContent;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}


		@Override
		protected void onPostExecute(Content result) {
			super.onPostExecute(result);

			if (result != null) {
				// The sponsor view must be ready before initWebView, which attaches it. With ad
				// data, a tab bar sponsor ad and an optional fullscreen ad are used; without it, a
				// brand channel column gets a generated sponsor header.
				tabBarSponsor = null;
				if (ads != null) {
					Content c = ads.getAdvertContent(AdsManager.TYPE_TAB_BAR_SPONSOR, -1, null);
					if (c != null) {
						tabBarSponsor = ContentFactory.makeViewFromContent(c, ContentActivity.this);
						((BaseViewMethods)tabBarSponsor).setContent(c);
						tabBarSponsor.setOnClickListener(view -> ((BaseViewMethods)tabBarSponsor).click(tabBarSponsor, c));
					}

					AdverticumAPI.Zone fullscreenZone = ads.getFullscreenZone();
					if (fullscreenZone != null) {
						FullscreenOverlayDialog.showFragment(ContentActivity.this, fullscreenZone);
					}
				} else {
					if (result.ColumnWebId.contains("brandchannel")) {
						Content content = new Content();
						content.PartnerName = result.PartnerName;
						content.Color = result.Color;
						content.uiViewType = Content.VIEW_TYPE_BRANDCHANNEL;
						content.TextColor = result.TextColor;
						tabBarSponsor = ContentFactory.makeViewFromContent(content, ContentActivity.this);
						((BaseViewMethods)tabBarSponsor).setContent(content);
					}
				}

				// The leader is added hidden at the top of the scroll layout; onPageFinished or
				// the 5-second fallback shows it once the page is loaded.
				leader = new LeaderItem(ContentActivity.this, true);
				leader.setContent(result);
				leader.setId(R.id.lead);
				leader.setPadding(0, 0, 0, 0);
				leader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				leader.setVisibility(View.GONE);
				scrollView.addView(leader, 0);
				// content must be set before setUpBookmark and initWebView, since both skip the
				// article work while it is null.
				content = result;

				setUpBookmark();
				((CheckBox) findViewById(R.id.footer_bookmark)).setOnCheckedChangeListener((buttonView, isChecked) -> {
					if (content != null) {
						if (buttonView.isChecked()) {
							StatisticsManager.sendEvent(ContentActivity.this, "FooterLaterRead", "");
						}
						if (AppSharedPref.getInstance().isLoggedIn()) {
                            SavedArticlesManager.setSaved(content.Id, buttonView.isChecked());
                        } else {
                            Intent intent = new Intent(ContentActivity.this, HVGLoginActivity.class);
                            startActivity(intent);
                            ((CheckBox) findViewById(R.id.footer_bookmark)).setChecked(false);
                        }
					}
				});
				initWebView();

				// Opening the article a notification pointed to clears that notification's stored
				// entries.
				if (gcm.getString("nativeNotification", "").contentEquals(result.Id)) {
					SharedPreferences.Editor pushEditor = gcm.edit();
					pushEditor.putString("nativeNotification", "");
					pushEditor.apply();
				}

				if (gcm.getString("notificationId", "").contentEquals(result.Id)) {
					SharedPreferences.Editor pushEditor = gcm.edit();
					pushEditor.putString("notificationTitle", "");
					pushEditor.putString("notificationId", "");
					pushEditor.apply();
				}

			} else {
				error();
			}

		}
	}

	@Override
	public void measured() {

	}

	/**
	 * Set on the first onPageFinished of a load so later finish callbacks, such as those from
	 * frames, are ignored; the in-page reload sets it back to false first.
	 */
	private boolean firstLoad = false;

	private WebViewClient webViewClient = new WebViewClient() {

		// Where to put the page after an in-page reload: a remembered offset, or the bottom when
		// the reader was already near it.
		private int mScrollCache = 0;
		private boolean mScrollToBottom = false;

		@Override
		public void onPageFinished(WebView view, String url) {
			if (firstLoad)
				return;
			firstLoad = true;

			super.onPageFinished(view, url);

			if (mScrollCache > 0) {
				wv.scrollTo(mScrollCache);
				mScrollCache = 0;
			} else {
				if (mScrollToBottom) {
					wv.scrollToBottom();
					mScrollToBottom = false;
				}
			}

			if (leader != null)
				leader.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			view.startAnimation(fadeIn);

			if (getResources().getBoolean(R.bool.huawei)) {
				HuaweiBannerItem huaweiBannerItem = new HuaweiBannerItem(ContentActivity.this);
				scrollView.addView(huaweiBannerItem);
				huaweiBannerItem.setUp();
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.endsWith("#")) {
				return true;
			}

			if (content != null && url.contains(content.WebId)) {
				return false;
			}

			System.out.println("shouldOverrideUrlLoading " + url);

			if (url.startsWith("https://app.ixvetec.hu/hetilap/")) {
				return false;
			}

			if (url.startsWith("https://ixvetec.hu/360/penztar")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}

			// Login links open the app login while logged out; while logged in, the same links
			// (except the first URL) show an "already logged in" dialog and nothing loads.
			if (!AppSharedPref.getInstance().isLoggedIn() && !TextUtils.isEmpty(url) &&
					(url.startsWith("https://kulcs.ixvetec.hu/Default.aspx") || url.startsWith("https://ixvetec.hu/360/login") || url.startsWith("https://m.ixvetec.hu/360/login") || url.startsWith("hvgapp://app.ixvetec.hu/360/login"))) {
				startLogin();
				return true;
			}

			if (AppSharedPref.getInstance().isLoggedIn() && !TextUtils.isEmpty(url) &&
					(url.startsWith("https://ixvetec.hu/360/login") || url.startsWith("https://m.ixvetec.hu/360/login") || url.startsWith("hvgapp://app.ixvetec.hu/360/login"))) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContentActivity.this);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setPositiveButton("Ok", null);
				alertDialogBuilder.setTitle(R.string.dialog_title_information);
				alertDialogBuilder.setMessage(R.string.hvg360_already_logged_in);
				alertDialogBuilder.setInverseBackgroundForced(true);
				AlertDialog tmpDialog = alertDialogBuilder.create();
				tmpDialog.show();
				return true;
			}

            // App-scheme links: a "/cimke/" link opens a label column with the text after the
            // marker (7 characters), a link to the same article reloads the page, an author
            // callback opens the author, a paid-column article opens its own screen, and anything
            // else goes to ACTION_VIEW.
            if (url.startsWith("hvgapp://")) {
                if (url.contains("/cimke/")) {
                    if (content == null)
                        return true;
                    url = url.substring(url.indexOf("/cimke/") + 7);
                    Intent brandColumnActivity = new Intent(ContentActivity.this, ColumnActivity.class);
                    brandColumnActivity.putExtra("ColumnId", content.Id);
                    brandColumnActivity.putExtra("ColumnWebId", content.WebId);
                    brandColumnActivity.putExtra("Label", url);
                    startActivity(brandColumnActivity);
                } else if (isSelfNavigation(url)) {
                    // Rebuilds the link as http with the API key and the layout parameters,
                    // leaving out the reading-option flags.
                    String suffix = url.replace("hvgapp://", "http://");
                    if (suffix.contains("?"))
                        suffix += "&apiKey=" + ApiManager.apiKey;
                    else
                        suffix += "?apiKey=" + ApiManager.apiKey;

                    float density = getResources().getDisplayMetrics().density;

                    suffix += getMarginTop();

                    suffix += "&postfix-height="+ (int)(footerHeight / density);

                    int wvTop = wv.getScrollY();
                    int wvHeight = wv.getHeight();
                    // Scroll to the bottom after reload when the visible bottom is within 144 dp
                    // of the page end; otherwise the last offset is restored.
                    float contentHeight = (wv.getContentHeight()-8)*density - getResources().getDisplayMetrics().density * 144;

                    mScrollToBottom = (wvTop+wvHeight > contentHeight);

                    if (!mScrollToBottom) {
                        mScrollCache = scrollMem;
                    }

                    // Clearing firstLoad lets onPageFinished run again, and the overlays are reset
                    // to their shown positions for the new load.
                    firstLoad = false;

                    header.scrollTo(0, 0);
                    footer.scrollTo(0, 0);
                    contentSelectorView.setVisibility(View.INVISIBLE);
                    wv.loadUrl(suffix);
                } else if (url.startsWith(ApiManager.AUTHOR_CALLBACK)) {
                    try {
                        Intent i = new Intent(ContentActivity.this, AuthorActivity.class);
                        i.putExtra("AUTHORNAME", url.substring(ApiManager.AUTHOR_CALLBACK.length()));
                        startActivity(i);
                    } catch (Exception e) {
                    }
                } else {
                    List<String> pathSegments = Uri.parse(url.replace("hvgapp://", "http://")).getPathSegments();

                    if (pathSegments.size() > 1 && pathSegments.get(0) != null && pathSegments.get(0).equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
                        Intent intent = new Intent(ContentActivity.this, HVG360ContentActivity.class);
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("link", "/" + pathSegments.get(0) + "/" + pathSegments.get(1));
                        } catch (Exception e) {
                        }
                        intent.putExtra("article", jo.toString());
                        Message message = new Message();
                        message.obj = intent;
                        launchHandler.sendMessageDelayed(message, 0);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "hu.ixvetec.android");
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }

                return true;
            }

            if (url.startsWith(CATCH_ARTICLE) || url.startsWith(CATCH_ARTICLE_M)) {
                // Site article links with exactly two path segments, other than label pages, open
                // natively unless handleLink takes them: paid-column articles in their own screen,
                // all others in a new instance of this activity built from the column and web id.
                if (Uri.parse(url).getPathSegments().size() == 2 && !Uri.parse(url).getPathSegments().get(0).equalsIgnoreCase("cimke")) {
                    List<String> pathSegments = Uri.parse(url).getPathSegments();

                    if (handleLink(Uri.parse(url))) {
                        return true;
                    }

					if (pathSegments.get(0) != null && pathSegments.get(0).equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
						Intent intent = new Intent(ContentActivity.this, HVG360ContentActivity.class);
						JSONObject jo = new JSONObject();
						try {
							jo.put("link", "/" + pathSegments.get(0) + "/" + pathSegments.get(1));
						} catch (Exception e) {
						}
						intent.putExtra("article", jo.toString());
						Message message = new Message();
						message.obj = intent;
						launchHandler.sendMessageDelayed(message, 0);
					} else {
						Intent intent = new Intent(ContentActivity.this, ContentActivity.class);

						Content content = new Content();

						content.ColumnWebId = pathSegments.get(0);
						content.WebId = pathSegments.get(1);

						intent.putExtra("url", Settings.getArticleUrlTemplate(content));

						Message message = new Message();
						message.obj = intent;
						launchHandler.sendMessageDelayed(message, 0);
					}

                    return true;
                }
            }

            if (url.startsWith(ApiManager.AUTHOR_CALLBACK)) {
				Intent i = new Intent(ContentActivity.this, AuthorActivity.class);
				i.putExtra("AUTHORNAME", url.substring(ApiManager.AUTHOR_CALLBACK.length()));
				startActivity(i);
				return true;
			}
			if (handleLink(Uri.parse(url))) {
				return true;
			}


            // Anything left opens externally; from a blog page this activity then finishes. A
            // missing handler is ignored, but the URL is still marked as handled.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                if (isBlog)
                    finish();
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			error();
		}
	};

	public class WebAppInterface {
		private int height = 0;
		Context mContext;

		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void pushArticleRecommendations(final String articleListString) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@JavascriptInterface
		public void contentHeight(int newHeight) {
		}
	}

	private Handler heightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Shows the offline panel, choosing the server-failure or connection-failure message from the
	 * current network state. Its reload button retries the blog load or downloads the article
	 * again using only the URL, so any downloadedContent extra is not used this time; the panel
	 * hides only if a network is now available.
	 */
	public void error() {
		if (findViewById(R.id.panel_offline) != null){
			findViewById(R.id.panel_offline).setVisibility(View.VISIBLE);
			if (HVGApplication.haveNetworkConnection()) {
				findViewById(R.id.server_fail).setVisibility(View.VISIBLE);
				findViewById(R.id.connection_fail).setVisibility(View.GONE);
			} else {
				findViewById(R.id.server_fail).setVisibility(View.GONE);
				findViewById(R.id.connection_fail).setVisibility(View.VISIBLE);
			}

			findViewById(R.id.offline_btn_reload).setOnClickListener(arg0 -> {
                if (isBlog)
                    wv.loadUrl(uri.toString() + getSuffixForUrl());
                else if (uri.getPathSegments().size() > 1)
                    new DownloadArticle().execute(ApiManager.articleUrl.replace("%@", uri.getPathSegments().get(1)));

                if (HVGApplication.haveNetworkConnection()) {
                    findViewById(R.id.panel_offline).setVisibility(View.GONE);
                }
            });
		}
	}

	/**
	 * Plays the breaking-container scroll at about one frame every 33 ms until the Scroller
	 * finishes.
	 */
	private Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			removeMessages(0);

			if (scroller.computeScrollOffset()) {
				sendEmptyMessageDelayed(0, 33);
				findViewById(R.id.breakingContainer).scrollTo(0, scroller.getCurrY());
				findViewById(R.id.breakingContainer).invalidate();
			}
		}
	};

	/**
	 * Runs onScroll again with the stored offset; triggered 200 ms after a font-size change.
	 */
	private Handler documentScrollTrigger = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			removeMessages(0);
			onScroll(0, scrollMem);
		}
	};

	@Override
	public void onBackPressed() {
		// Back first leaves full-screen video; it closes the activity only when no custom view
		// container is set.
		if (mCustomViewContainer != null && wv.getWebChromeClient() != null) {
			wv.getWebChromeClient().onHideCustomView();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void setHeaderToHVG(boolean animate) {
		// The settings menu is switched to match the header variant chosen by the base class.
		super.setHeaderToHVG(animate);
		mSettingsView.setHVG360(false);
	}

	@Override
	protected void setHeaderToHVG360(boolean animate) {
		super.setHeaderToHVG360(animate);
		mSettingsView.setHVG360(true);
	}

	@Override
	public void fontSettingsOpened() {

	}

	@Override
	public void fontSettingsClosed() {

	}

}
