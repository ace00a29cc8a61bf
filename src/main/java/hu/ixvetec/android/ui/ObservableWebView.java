/*
 * Extends WebView with three additions: it reports every scroll position change to an optional
 * callback, remembers the WebChromeClient it is given so it can be returned, and scrolls
 * vertically with an animation. Each scroll method starts the shared Scroller from the current
 * scrollY and posts message 0. The handler then steps the Scroller, applies its position and
 * reposts itself every 50 ms until computeScrollOffset reports the animation finished.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Scroller;

public class ObservableWebView extends WebView {

    private OnScrollChangedCallback mOnScrollChangedCallback;
    private WebChromeClient webChromeClient;
    // Steps the scroller animation every 50 ms until it is finished
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops any queued step, so starting a new scroll while one is running leaves only one
            // 50 ms chain.
            removeMessages(0);
            if (scroller.computeScrollOffset()) {
                sendEmptyMessageDelayed(0, 50);
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                invalidate();
            }
        }
    };
    private Scroller scroller = new Scroller(getContext());

    public ObservableWebView(Context context) {
        this(context, null, 0);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The callback is optional; with none set, only the WebView's own handling runs.
        if (mOnScrollChangedCallback != null)
            mOnScrollChangedCallback.onScroll(l, t);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(
            final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
        super.setWebChromeClient(client);
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public interface OnScrollChangedCallback {
        public void onScroll(int l, int t);

        public void measured();
    }

    public void scrollToTop() {
        // The distance is minus the current offset, so the animation ends at y = 0.
        scroller.startScroll(0, getScrollY(), 0, -getScrollY());
        scrollHandler.sendEmptyMessage(0);
    }

    public void scrollToBottom() {
        float density = getResources().getDisplayMetrics().density;
        // Content height is scaled by screen density into pixels, for example height 1000 and
        // density 2 give a target of (1000 - 8) * 2 = 1984 px, and the distance is that target
        // minus the current scrollY.
        scroller.startScroll(0, getScrollY(), 0, (int) ((getContentHeight() - 8) * density) - getScrollY());
        scrollHandler.sendEmptyMessage(0);
    }
    
	public void scrollTo(int pos) {
        scroller.startScroll(0, getScrollY(), 0, pos - getScrollY());
        scrollHandler.sendEmptyMessage(0);
    }
}
