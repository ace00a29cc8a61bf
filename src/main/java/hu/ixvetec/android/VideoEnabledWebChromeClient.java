/*
 * videoView and videoViewCallback are set together in onShowCustomView and cleared together in
 * onHideCustomView, so a non-null videoView means full screen is on. onBackPressed and the WebView
 * can both end full screen; the null check at the top of onHideCustomView makes a second call do
 * nothing. The toggle callback runs last in both directions, after the views have been swapped.
 */
package hu.ixvetec.android;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video: the view the WebView hands over is put into the activity's
 * video container, filling it, and the non-video view is hidden until the video leaves full
 * screen (by the page, or by back through onBackPressed). While the video loads, the WebView
 * shows the given loading view.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * activityVideoView may be null (an activity without a video container): the page's
     * full-screen requests are then declined and the video keeps playing in the page.
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    /**
     * Called with true after the video has entered full screen and with false after it left.
     */
    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Declining answers the callback at once, as if the view had already been hidden; this
        // also covers a second request while one is shown.
        if (videoView != null || activityVideoView == null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE keeps the non-video view's space in the layout; only the container switches
        // between VISIBLE and GONE.
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        activityVideoView.removeView(videoView);
        activityVideoView.setVisibility(View.GONE);
        activityNonVideoView.setVisibility(View.VISIBLE);
        // Cleared before the WebView is told, so a call back into this method meanwhile returns at
        // the null check.
        videoView = null;
        // Tells the WebView that the full-screen view is gone, so the page leaves full screen too.
        videoViewCallback.onCustomViewHidden();
        videoViewCallback = null;
        // Gives focus back to the WebView once the non-video view is visible again.
        webView.requestFocus();
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Leaves full screen if a video is in it. Returns true when it did, so the activity does not
     * handle the back press itself.
     */
    public boolean onBackPressed() {
        if (videoView == null) {
            return false;
        }
        // Takes the same path as the page's own exit, so the WebView's callback and the toggle
        // callback both run.
        onHideCustomView();
        return true;
    }
}
