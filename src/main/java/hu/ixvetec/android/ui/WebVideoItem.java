/*
 * Embeds a single web video in a list row through a WebView, picking an embed player from the host
 * named in the content's WebId. setContent configures the WebView, installs a
 * VideoEnabledWebChromeClient that moves playback into the main activity's customLayoutContainer
 * when fullscreen, and loads the player page. Rebinding the same WebId returns at once, so a
 * recycled row keeps its playing video. The fullscreen callback switches the main activity's
 * orientation and window flags, and the activity holds the client only while fullscreen.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.VideoEnabledWebChromeClient;
import hu.ixvetec.android.VideoEnabledWebView;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class WebVideoItem extends RelativeLayout implements BaseViewMethods {

    static public boolean isLoadNecessary = false;

    private Content mContent;

    public WebVideoItem(Context context) {
        this(context, null);
    }

    public WebVideoItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebVideoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.web_video_item, this);
    }

    public void setContent(Content obj) {
        // mContent is null only on the first bind; contentEquals compares the id text, so an equal
        // WebId in a new Content object still skips reloading.
        if(mContent != null && mContent.WebId.contentEquals(obj.WebId)) {
            return;
        }
        mContent = obj;

        ((TextView)findViewById(R.id.textViewTitle)).setText(obj.Caption);

        WebView webView = (WebView) findViewById(R.id.webView);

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

        // Every navigation is loaded in this same WebView; returning true stops the system from
        // handing the URL to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        View nonVideoLayout = LayoutInflater.from(getContext()).inflate(R.layout.view_loading_video, null);
        // The casts require the main activity to have a customLayoutContainer view and the
        // inflated row's webView to be a VideoEnabledWebView.
        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(this, (ViewGroup) HVGApplication.mainActivity.findViewById(R.id.customLayoutContainer), nonVideoLayout, (VideoEnabledWebView) webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        };
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen forces landscape, hides the status bar, keeps the screen on
                // and dims system bars; leaving reverses each step and clears the activity's
                // client reference.
                if (fullscreen) {
                    HVGApplication.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    HVGApplication.mainActivity.videoEnabledWebChromeClient = webChromeClient;
                    WindowManager.LayoutParams attrs = HVGApplication.mainActivity.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    HVGApplication.mainActivity.getWindow().setAttributes(attrs);
                    HVGApplication.mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    HVGApplication.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    WindowManager.LayoutParams attrs = HVGApplication.mainActivity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    HVGApplication.mainActivity.getWindow().setAttributes(attrs);
                    HVGApplication.mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    HVGApplication.mainActivity.videoEnabledWebChromeClient = null;
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);
        // Checks run in this order and the first matching host wins; a WebId matching none of them
        // loads nothing.
        if (mContent.WebId.contains("facebook.com")) {
            loadFacebookURL(mContent.WebId);
        } else if (mContent.WebId.contains("youtube.com")) {
            // The video id is the v query parameter, e.g. a watch URL with v=abc loads the embed
            // page for abc.
            webView.loadUrl("https://www.youtube.com/embed/" + Uri.parse(mContent.WebId).getQueryParameter("v"));
        } else if (mContent.WebId.contains("vimeo.com")) {
            try {
                // The last path segment is taken as the video id; an empty path throws on get(-1)
                // and the catch leaves the WebView unloaded.
                List<String> pathSegments = Uri.parse(mContent.WebId).getPathSegments();
                webView.loadUrl("https://player.vimeo.com/video/" + pathSegments.get(pathSegments.size() - 1));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void click(View view, Content obj) {
    }

    private void loadFacebookURL(String url) {
        // The iframe fills the display width at 16:9, e.g. 1080 wide gives 1080 * 9 / 16 = 607.5,
        // truncated to 607. The url is percent-encoded into the query.
        int w = HVGApplication.getDisplayWidth();
        Size size = new Size(w, (int) (w * 9 / 16f));
        // The same width goes into both the plugin query and the iframe's width attribute.
        String video = String.format("<iframe src=\"https://www.facebook.com/plugins/video.php?href=%s&show_text=0&width=%s\" width=\"%s\" height=\"%s\" style=\"border:none;overflow:hidden\" scrolling=\"no\" frameborder=\"0\" allowTransparency=\"true\" allowFullScreen=\"true\"></iframe>", Uri.encode(url), "" + size.getWidth(), "" + size.getWidth(), "" + size.getHeight());
        ((WebView) findViewById(R.id.webView)).loadData(Base64.encodeToString(video.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
    }

}
