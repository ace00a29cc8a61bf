/*
 * Adds nothing to WebView; its three constructors match the platform's, and the one with an
 * AttributeSet is what layout inflation uses for a view declared in XML.
 */
package hu.ixvetec.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the video and widget rows (declared in their layouts). Its page's full-screen
 * video is shown by a VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
