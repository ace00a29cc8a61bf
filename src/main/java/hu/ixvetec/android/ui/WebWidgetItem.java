/*
 * Hosts a web widget page in a list row. The first setContent configures the WebView, routes link
 * taps and, when a current activity is recorded, installs a VideoEnabledWebChromeClient for
 * fullscreen video; the loaded flag makes later binds only load the new WebId into the same
 * WebView. Link routing sends URLs containing either of two marker strings to an external viewer,
 * turns widget-tab links into a scroll of MainActivity to page 1, and loads everything else in
 * place.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.VideoEnabledWebChromeClient;
import hu.ixvetec.android.VideoEnabledWebView;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;

public class WebWidgetItem extends RelativeLayout implements BaseViewMethods {

    private Content mContent;

    /**
     * Per instance: true after the one-time WebView setup, so settings and clients are not
     * reinstalled on each rebind.
     */
    private boolean loaded = false;

    public WebWidgetItem(Context context) {
        this(context, null);
    }

    public WebWidgetItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebWidgetItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.web_widget_item, this);
    }

    public void setContent(Content obj) {
        mContent = obj;
        WebView webView = (WebView) findViewById(R.id.webView);

        if(loaded) {
            // A rebind only swaps the page; the WebView keeps the settings and clients from the
            // first bind.
            webView.loadUrl(mContent.WebId);
            return;
        }
        loaded = true;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setAllowFileAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println(url);
                // Only this check lowercases the URL, so it also matches FOCI-EB; the later checks
                // are case-sensitive.
                if (url.toLowerCase().contains("foci-eb")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // startActivity throws when no app handles the URI; the catch drops the
                        // tap, and returning true keeps the WebView from loading it either way.
                        getContext().startActivity(intent);
                    } catch (Exception ignored) {

                    }
                    return true;
                }
                if (url.contains("pagelayout/widget-tab")) {
                    // The tap is consumed even when the context is not MainActivity, in which case
                    // nothing happens.
                    if(view.getContext() instanceof MainActivity) {
                        ((MainActivity) view.getContext()).scrollToPage(1);
                    }
                    return true;
                }
                if (url.contains("adverticum")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                // Loading here and returning true keeps every other navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        View nonVideoLayout = LayoutInflater.from(getContext()).inflate(R.layout.view_loading_video, null);

        // The client is attached only if a current activity exists at this first bind; otherwise
        // the WebView runs without one.
        if (HVGApplication.currentActivity != null) {
            // The casts require the current activity's layout to contain customLayoutContainer and
            // this row's webView to be a VideoEnabledWebView.
            VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(this, (ViewGroup) HVGApplication.currentActivity.findViewById(R.id.customLayoutContainer), nonVideoLayout, (VideoEnabledWebView) webView) {
                @Override
                public void onProgressChanged(WebView view, int progress) {

                }
            };
            // Entering fullscreen forces landscape, sets the fullscreen and keep-screen-on flags
            // and low-profile system UI; leaving restores portrait and clears those flags. The
            // client is not recorded on the activity.
            webChromeClient.setOnToggledFullscreen(fullscreen -> {
                if (fullscreen) {
                    HVGApplication.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    WindowManager.LayoutParams attrs = HVGApplication.currentActivity.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    HVGApplication.currentActivity.getWindow().setAttributes(attrs);
                    HVGApplication.currentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    HVGApplication.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    WindowManager.LayoutParams attrs = HVGApplication.currentActivity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    HVGApplication.currentActivity.getWindow().setAttributes(attrs);
                    HVGApplication.currentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            });
            webView.setWebChromeClient(webChromeClient);
        }

        // Runs after the clients are set, so the first page load is already routed through them.
        webView.loadUrl(mContent.WebId);
    }

    @Override
    public void click(View view, Content obj) {
        System.out.println("test");
    }

}
