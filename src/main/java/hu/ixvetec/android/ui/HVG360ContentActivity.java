/*
 * Shows one premium article page in a WebView, together with a sliding settings menu, a content
 * selector that the page's JavaScript fills, and a header that slides away as the page scrolls.
 * onCreate builds the menu and the WebView and installs a client that routes clicked links to
 * other activities, dialogs or an external app. It then sets the theme cookies and calls load,
 * which reads the "article" JSON extra, builds the page URL and sends a statistics event. Two
 * preference listeners, registered in onCreate and removed in onDestroy, reload the page when the
 * login state or the "color" setting changes. onScroll and the fullscreen-view callbacks share
 * position and view state kept in fields.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import hu.ixvetec.android.BuildConfig;
import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.data.StatisticsManager;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the WebView's scroll offsets through onScroll, which moves the header. measured belongs
 * to the same callback interface and does nothing here.
 */
public class HVG360ContentActivity extends BaseActivity implements ObservableWebView.OnScrollChangedCallback {
    /**
     * Boolean intent extra. When true, links that no rule in shouldOverrideUrlLoading claims load
     * inside this WebView instead of going to an external app.
     */
    public static final String WEEKLY = "HVG360ContentActivity:WEEKLY";

    private ObservableWebView wv;
    private View header;
    private SlidingMenu slidingMenu;
    /**
     * Becomes true when a page finishes loading. onResume checks it so the first resume after
     * onCreate does not reload a page that is still loading.
     */
    private boolean loaded;
    /**
     * A non-null mCustomView means a fullscreen view from the page is showing. A non-null
     * mCustomViewContainer also tells onBackPressed to close that view.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mCustomViewContainer;
    private SettingsView mSettingsView;

    /**
     * Prefixes compared with startsWith in shouldOverrideUrlLoading, each given for both the
     * desktop and the mobile host. The two article prefixes also supply the hosts that isHvgHost
     * accepts.
     */
    private final static String CATCH_ARTICLE = "https://ixvetec.hu/";
    private final static String CATCH_ARTICLE_M = "https://m.ixvetec.hu/";

    private final static String CATCH_INTEREST = "https://ixvetec.hu/360/korabbi-cikkek/";
    private final static String CATCH_INTEREST_M = "https://m.ixvetec.hu/360/korabbi-cikkek/";

    private final static String CATCH_LABEL = "https://ixvetec.hu/360/cimke/";
    private final static String CATCH_LABEL_M = "https://m.ixvetec.hu/360/cimke/";

    private ContentSelectorView contentSelectorView = null;


    /**
     * scrollMem is the last vertical offset onScroll saw, so each call works from the difference.
     * headerPos is how far the header is scrolled out of view, kept between 0 and the header
     * height.
     */
    private int scrollMem = 0, headerPos = 0, footerPos = 0, footerHeight = 0;

    @Override
    public void measured() {
    }

    private static final class PluginEnablerV8 {
        public static void enablePlugins(WebSettings settings) {

            settings.setPluginState(WebSettings.PluginState.ON);
        }
    }

    /**
     * Starts the Intent carried in a message. Posting the message lets the WebView callback return
     * before the new activity starts.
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

    //subscribe to state event
    private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // reload repeats the current URL. It does not rebuild it through load, so the token
            // part of the URL is not recomputed.
            if (key.equals("XXXXXX")) {
                if (wv != null) {
                    wv.reload();
                }
            }
        }
    };

    /**
     * Opened when the activity object is constructed, through the application context. Both the
     * theme listener and setTheme read the "color" flag from here.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences(
            "font_settings", Context.MODE_PRIVATE);


    //subscribe to theme change
    private SharedPreferences.OnSharedPreferenceChangeListener mThemeChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // setTheme rewrites the background and the dark-mode cookies before the reload, so the
            // reloaded page is requested with the new cookie.
            if (key.contentEquals("color")) {
                setTheme();
                if (wv != null) {
                    wv.reload();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_hvg360);

        header = findViewById(R.id.header);

        // Registered before wv is assigned further down, which is why setTheme checks wv for null.
        prefs.registerOnSharedPreferenceChangeListener(mThemeChangeListener);
        contentSelectorView = (ContentSelectorView) findViewById(R.id.contentSelectorView);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        findViewById(R.id.nav_btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.sendEvent(HVG360ContentActivity.this, "MenuOpen","");
                slidingMenu.showMenu(true);
            }
        });

        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
        mSettingsView = new SettingsView(this);
        slidingMenu.setMenu(mSettingsView);


        wv = (ObservableWebView) findViewById(R.id.webview);

        // The unchanged user agent is saved first, and only then does the WebView's agent get the
        // " HVGAndroidApp" suffix. Swapping the two steps would store the suffixed string. commit
        // writes synchronously.
        SharedPreferences shrPref = HVGApplication.getStaticApplicationContext().getSharedPreferences("user_agent", Context.MODE_PRIVATE);
        String ua = wv.getSettings().getUserAgentString();
        shrPref.edit().putString("user_agent", ua).commit();
        wv.getSettings().setUserAgentString(ua + " HVGAndroidApp");

        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Declared final so the anonymous WebViewClient below can read it.
        final boolean weekly = getIntent().getBooleanExtra(WEEKLY, false);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The content selector stays hidden until a page finishes, and it is shown again
                // after every later page finish.
                contentSelectorView.setVisibility(View.VISIBLE);
                loaded = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Rules are tried in order and the first match wins. Every branch except the
                // weekly fallback returns true, so the WebView never loads those URLs itself.
                // Checkout, purchase and gift links go to whatever app handles ACTION_VIEW.
                if (url.startsWith("https://ixvetec.hu/360/penztar") ||
                        url.startsWith("https://m.ixvetec.hu/360/penztar") ||
                        url.contains("360/vasarlas") ||
                        url.contains("ixvetec.hu/ajandek360")) {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (!AppSharedPref.getInstance().isLoggedIn() && !TextUtils.isEmpty(url) && (url.startsWith("https://kulcs.ixvetec.hu/Default.aspx") || url.startsWith("https://ixvetec.hu/360/login") || url.startsWith("https://m.ixvetec.hu/360/login") || url.startsWith("hvgapp://app.ixvetec.hu/360/login"))) {
                    startLogin();
                    return true;
                } else if (AppSharedPref.getInstance().isLoggedIn() && !TextUtils.isEmpty(url) && (url.startsWith("https://ixvetec.hu/360/login") || url.startsWith("https://m.ixvetec.hu/360/login") || url.startsWith("hvgapp://app.ixvetec.hu/360/login"))) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(HVG360ContentActivity.this);
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton("Ok", null);
                    alertDialog.setTitle(R.string.dialog_title_information);
                    alertDialog.setMessage(R.string.hvg360_already_logged_in);
                    alertDialog.setInverseBackgroundForced(true);
                    alertDialog.create().show();
                    return true;
                } else if (!TextUtils.isEmpty(url)
                        && url.startsWith(CATCH_INTEREST)) {
                    // The text after the prefix, with the "?deeplink=true" suffix removed, is
                    // URL-decoded. For example, prefix + "a%20b?deeplink=true" gives interest "a
                    // b" and title "A B".
                    String interest = URLDecoder
                            .decode(url.substring(CATCH_INTEREST
                                    .length()).replace("?deeplink=true", ""));
                    Intent intent = new Intent(HVG360ContentActivity.this,
                            HVG360EarlierColumnActivity.class);
                    intent.putExtra(
                            "HVG360EarlierColumnActivity::TITLE",
                            interest.toUpperCase());
                    intent.putExtra(
                            "HVG360EarlierColumnActivity::INTEREST",
                            interest);
                    startActivity(intent);
                    return true;
                } else if (!TextUtils.isEmpty(url)
                        && url.startsWith(CATCH_INTEREST_M)) {
                    String interest = URLDecoder
                            .decode(url.substring(CATCH_INTEREST_M
                                    .length()).replace("?deeplink=true", ""));
                    Intent intent = new Intent(HVG360ContentActivity.this,
                            HVG360EarlierColumnActivity.class);
                    intent.putExtra(
                            "HVG360EarlierColumnActivity::TITLE",
                            interest.toUpperCase());
                    intent.putExtra(
                            "HVG360EarlierColumnActivity::INTEREST",
                            interest);
                    startActivity(intent);
                    return true;
                } else if (!TextUtils.isEmpty(url)
                        && url.startsWith(CATCH_LABEL)) {
                    // The label branches decode the value the same way but pass it under the
                    // EXTRA_LABEL key instead of INTEREST.
                    String interest = URLDecoder.decode(url.substring(
                            CATCH_LABEL.length()).replace("?deeplink=true", ""));
                    Intent intent = new Intent(HVG360ContentActivity.this,
                            HVG360EarlierColumnActivity.class);
                    intent.putExtra(
                            "HVG360EarlierColumnActivity::TITLE",
                            interest.toUpperCase());
                    intent.putExtra(
                            "HVG360EarlierColumnActivity::EXTRA_LABEL",
                            interest);
                    startActivity(intent);
                    return true;
                } else if (!TextUtils.isEmpty(url)
                        && url.startsWith(CATCH_LABEL_M)) {
                    String interest = URLDecoder.decode(url.substring(
                            CATCH_LABEL_M.length()).replace("?deeplink=true", ""));
                    Intent intent = new Intent(HVG360ContentActivity.this,
                            HVG360EarlierColumnActivity.class);
                    intent.putExtra(
                            "HVG360EarlierColumnActivity::TITLE",
                            interest.toUpperCase());
                    intent.putExtra(
                            "HVG360EarlierColumnActivity::EXTRA_LABEL",
                            interest);
                    startActivity(intent);
                    return true;
                } else if (!TextUtils.isEmpty(url) && (url.startsWith("https://ixvetec.hu/360/elofizetes") || url.startsWith("https://m.ixvetec.hu/360/elofizetes"))) {
                    // Subscription links open the purchase dialog with the URL instead of loading
                    // the page.
                    Functions.showPurchaseDialog(HVG360ContentActivity.this, url);
                    return true;
                } else if (
                        (url.startsWith(CATCH_ARTICLE) || url.startsWith(CATCH_ARTICLE_M)) && Uri.parse(url).getPathSegments().size() == 2 && !Uri.parse(url).getPathSegments().get(0).equalsIgnoreCase("cimke")) {

                    List<String> segments = Uri.parse(url).getPathSegments();

                    // handleLink from the base activity gets the first chance. If it claims the
                    // link, nothing else happens.
                    if (HVG360ContentActivity.this.handleLink(Uri.parse(url))) {
                        return true;
                    }

                    // If the first segment equals the premium column id, another instance of this
                    // activity opens with a JSON "link" of "/x/y", which its load turns into a
                    // URL. Any other column opens ContentActivity with the URL that the settings
                    // template builds from the column and article ids.
                    if (segments.get(0) != null && segments.get(0).equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
                        Intent intent = new Intent(HVG360ContentActivity.this, HVG360ContentActivity.class);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("link", "/" + segments.get(0) + "/" + segments.get(1));
                        } catch (Exception e) {
                        }
                        intent.putExtra("article", json.toString());
                        Message msg = new Message();
                        msg.obj = intent;
                        // A zero delay still queues the start, so it runs after this callback has
                        // returned.
                        launchHandler.sendMessageDelayed(msg, 0);
                    } else {
                        Intent intent = new Intent(HVG360ContentActivity.this, ContentActivity.class);
                        Content c = new Content();
                        c.ColumnWebId = segments.get(0);
                        c.WebId = segments.get(1);
                        intent.putExtra("url", Settings.getArticleUrlTemplate(c));
                        Message msg = new Message();
                        msg.obj = intent;
                        launchHandler.sendMessageDelayed(msg, 0);
                    }

                    return true;
                } else if (url.startsWith(ApiManager.AUTHOR_CALLBACK)) {
                    Intent intent = new Intent(HVG360ContentActivity.this, AuthorActivity.class);
                    // Everything after the callback prefix is passed on unchanged as the author
                    // name.
                    intent.putExtra("AUTHORNAME", url.substring(ApiManager.AUTHOR_CALLBACK.length()));
                    startActivity(intent);
                    return true;
                } else {
                    // Outside weekly mode, every remaining URL goes to handleLink and then to an
                    // external app, so the WebView never navigates on its own. In weekly mode the
                    // default handling applies.
                    if (!weekly) {
                        if (handleLink(Uri.parse(url))) {
                            return true;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                }
            }
        });

        wv.requestFocus(View.FOCUS_DOWN);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.getSettings().setDefaultTextEncodingName("UTF-8");

        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

        wv.getSettings().setAllowFileAccess(true);

        // Exposes WebAppInterface to page scripts under the name nativeMethods. Only its
        // @JavascriptInterface methods can be called from JavaScript.
        wv.addJavascriptInterface(new WebAppInterface(this), "nativeMethods");

        // Remote debugging of the web contents is on only in debug builds.
        ObservableWebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        wv.setWebChromeClient(new WebChromeClient() {

            // Applied to every fullscreen view so it fills its container.
            FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            @Override
            public void onShowCustomView(View v, CustomViewCallback cb) {
                // Only one fullscreen view is allowed at a time. A second request is declined at
                // once through its own callback.
                if (mCustomView != null) {
                    cb.onCustomViewHidden();
                    return;
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mCustomViewContainer = (FrameLayout) findViewById(R.id.customLayoutContainer);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                v.setLayoutParams(LayoutParameters);
                mCustomViewContainer.addView(v);
                mCustomView = v;
                mCustomViewCallback = cb;
            }

            @Override
            public void onHideCustomView() {
                if (mCustomView == null)
                    return;

                // The container is emptied and hidden, and the WebView is told through the saved
                // callback. The container is then set to null so onBackPressed stops routing here.
                // The orientation always returns to portrait, whatever it was before.
                mCustomViewContainer.removeAllViews();
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomView = null;
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewContainer = null;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url,
                                            String message, final JsResult result) {
                // Returning false leaves the before-unload prompt to the WebView's default
                // handling.
                return false;
            }


            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }
        });

        // The theme cookies are set before load so the first request carries them.
        // setHeaderToHVG360 relies on mSettingsView, which is created above.
        setTheme();
        setHeaderToHVG360(false);
        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the activity after the first page has loaded, so changes made
        // elsewhere, such as logging in, show up.
        if (wv != null && loaded) {
            wv.reload();
        }
    }

    @Override
    protected void onDestroy() {
        AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);
        prefs.unregisterOnSharedPreferenceChangeListener(mThemeChangeListener);
        super.onDestroy();
    }

    private void load() {

        try {
            // Any exception, including a missing or malformed "article" extra, is caught and
            // ignored. In that case the WebView stays empty and no event is sent. Trace: with link
            // "/a/b", signed in with token T and the base URL on an accepted host, the result is
            // "/a/b?token=T&renderheader=false&renderfooter=false" with the base URL in front.
            // Signed out, it is "/a/b?renderheader=false&renderfooter=false".
            JSONObject article = new JSONObject(getIntent().getStringExtra("article"));
            String url = article.optString("link");
            // target is used only to decide whether the access token may be attached. Relative
            // links are judged against the base URL.
            String target = url.startsWith("http") ? url : Settings.getHVG360ArticleBaseURL() + url;
            if (AppSharedPref.getInstance().isLoggedIn() && isHvgHost(target)) {
                url = url + (url.contains("?apikey=") ? "&" : "?") + "token=" + AppSharedPref.getInstance().getAccessToken();
            }

            url = url + ((url.contains("?apikey=") || url.contains("?token=")) ? "&" : "?") + "renderheader=false&renderfooter=false";

            if (!url.startsWith("http")) {
                url = Settings.getHVG360ArticleBaseURL() + url;
            }

            wv.loadUrl(url);

            trackLoadInFirebase(article);
        } catch (Exception e) {

        }

    }

    /**
     * Returns true for https URLs on either article host, or when both host and scheme equal those
     * of the configured base URL. A URL without a host, such as a relative path, gives false.
     */
    private static boolean isHvgHost(String url) {
        Uri target = Uri.parse(url);
        String host = target.getHost();
        if (host == null) {
            return false;
        }
        if ("https".equalsIgnoreCase(target.getScheme())
                && (host.equalsIgnoreCase(Uri.parse(CATCH_ARTICLE).getHost())
                || host.equalsIgnoreCase(Uri.parse(CATCH_ARTICLE_M).getHost()))) {
            return true;
        }
        Uri base = Uri.parse(Settings.getHVG360ArticleBaseURL());
        return host.equalsIgnoreCase(base.getHost())
                && target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    @Override
    protected void setHeaderToHVG(boolean animated) {
        super.setHeaderToHVG(animated);
        mSettingsView.setHVG360(false);
    }

    @Override
    protected void setHeaderToHVG360(boolean animated) {
        super.setHeaderToHVG360(animated);
        mSettingsView.setHVG360(true);
    }

    @Override
    public void onScroll(int l, int t) {
        int maxcontentheight = wv.getHeight() + t;
        // maxHeaderPos is minus the pixels left below the visible area, capped at 0. It uses the
        // content height less 8, times the display density. For example, content 1000 at density 2
        // gives 1984; view height 800 and t=1150 give 1950; so maxHeaderPos is -34.
        int maxHeaderPos = -((int) ((wv.getContentHeight() - 8) * getResources().getDisplayMetrics().density) - maxcontentheight);
        if (maxHeaderPos > 0) {
            maxHeaderPos = 0;
        }

        headerPos = headerPos - (scrollMem - t);

        if (headerPos < 0) {
            headerPos = 0;
        }
        if (headerPos > header.getHeight()) {
            headerPos = header.getHeight();
        }


        // The breaking-news container moves with the header only while its own offset is at least
        // the header's.
        if (findViewById(R.id.breakingContainer).getScrollY() >= header.getScrollY()) {
            findViewById(R.id.breakingContainer).scrollTo(0, headerPos);
        }

        if (footerPos > 0) {
            footerPos = 0;
        }

        if (footerPos < -footerHeight) {
            footerPos = -footerHeight;
        }

        // When scrolling down and the distance left is no more than headerPos, the offset is set
        // to that distance, so the header slides back in as the page end nears. In the example
        // above, headerPos 100 becomes 34.
        if (-maxHeaderPos <= headerPos && scrollMem < t) {
            headerPos = -maxHeaderPos;
        }

        header.scrollTo(0, headerPos);


        // Updated last so the next call measures its difference from this offset.
        scrollMem = t;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first, then closes a fullscreen view, and only then
        // leaves the activity.
        if ((wv != null) && wv.canGoBack()) {
            wv.goBack();
        } else if (mCustomViewContainer != null) {
            wv.getWebChromeClient().onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    private void setTheme() {
        // Sets the background colour, then the darkmode cookie on four origins. In light mode the
        // cookie is overwritten with an expiry in the past, so the cookie store drops it. flush
        // writes the cookie store to storage at once.
        boolean night = prefs.getBoolean("color", false);
        if (wv != null) {
            if (night) {
                wv.setBackgroundColor(wv.getContext().getResources().getColor(R.color.hvg360_background_dark));
            } else {
                wv.setBackgroundColor(wv.getContext().getResources().getColor(R.color.hvg360_background_light));
            }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (night) {
            cookieManager.setCookie("https://ixvetec.hu", "darkmode=dark");
            cookieManager.setCookie("https://.ixvetec.hu", "darkmode=dark");
            cookieManager.setCookie("https://m.ixvetec.hu", "darkmode=dark");
            cookieManager.setCookie("https://app.ixvetec.hu", "darkmode=dark");
        } else {
            cookieManager.setCookie("https://ixvetec.hu", "darkmode='';expires=Thu, 01-Jan-1970 00:00:01 GMT");
            cookieManager.setCookie("https://.ixvetec.hu", "darkmode='';expires=Thu, 01-Jan-1970 00:00:01 GMT");
            cookieManager.setCookie("https://m.ixvetec.hu", "darkmode='';expires=Thu, 01-Jan-1970 00:00:01 GMT");
            cookieManager.setCookie("https://app.ixvetec.hu", "darkmode='';expires=Thu, 01-Jan-1970 00:00:01 GMT");
        }

        cookieManager.flush();
    }

    public class WebAppInterface {
        Context mContext;
        private int height = 0;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void pushArticleRecommendations(final String content) {
            // JavaScript bridge calls arrive on a background thread, so the view update is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contentSelectorView.setContent(content);
                }
            });
        }

        @JavascriptInterface
        public void contentHeight(final int value) {
        }
    }

    /**
     * Builds the event bundle from the article JSON and adds only the fields that are present and
     * non-empty. The title is cut to at most 100 characters. The event is sent with the context
     * held in MainActivity.mainActivity.
     */
    public static void trackLoadInFirebase(JSONObject article) {
        Bundle bundle = new Bundle();

        String title = article.optString("title");
        if (!title.isEmpty()) {
            bundle.putString("title", title.substring(0, Math.min(title.length(), 100)));
        }

        JSONObject authorObj = article.optJSONObject("author");
        if (authorObj != null)
            bundle.putString("author", authorObj.optString("name"));

        String mainColumn = article.optString("interest");
        if (!mainColumn.isEmpty()) {
            bundle.putString("interest", mainColumn);
        }

        JSONArray tags = article.optJSONArray("tags");
        if (tags != null) {
            String[] arr = new String[tags.length()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = tags.optString(i);
            }

            // Tags are joined with commas and cut to 100 characters. For example, ["a","b"] gives
            // "a,b".
            String joinedTags = String.join(",", arr);
            String tagsStr = joinedTags.substring(0, Math.min(joinedTags.length(), 100));
            System.out.println("tags:" + tagsStr);
            bundle.putString("tags", tagsStr);
        }

        mainColumn = article.optString("defaultColumnName");
        if (!mainColumn.isEmpty()) {
            bundle.putString("main_column", mainColumn);
        }

        int releaseDate = 0;
        // A non-zero releaseDate is read as an int, turned into a Date and formatted as yyyyMMdd.
        if ((releaseDate = article.optInt("releaseDate")) != 0) {
            Date mydate = new Date(article.optInt("releaseDate"));
            String dateFormated = new SimpleDateFormat("yyyyMMdd").format(mydate);
            bundle.putString("publish_date", dateFormated);
        }

        int readingTime = 0;
        if ((readingTime = article.optInt("readingTime")) != 0) {
            bundle.putInt("readingTime", readingTime);
        }

        bundle.putString("is_360_article", "yes");

        // login_status depends only on whether the stored access token is empty, not on
        // isLoggedIn.
        if (TextUtils.isEmpty(AppSharedPref.getInstance().getAccessToken())) {
            bundle.putString("login_status", "guest");
        } else {
            bundle.putString("login_status", "logged_in");
        }

        StatisticsManager.sendEvent(MainActivity.mainActivity, "article_loaded", bundle);
    }
}
