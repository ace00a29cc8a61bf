/*
 * A WebView that shows one inbox item, taken from an unpacked folder in the app's files directory
 * when present and from the item's extracted URL otherwise. Every page navigation is first offered
 * to an optional listener, and the default WebViewClient handling runs only when no listener is
 * set or it returns false. load records an OPENED delivery statistic before it picks a source, so
 * the statistic is sent even when nothing can be loaded.
 */
package com.welvelin.pushwize.client.android

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

class PushwizeInboxWebView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    interface PushwizeInboxWebViewActionListener {
        fun handleUrl(view: WebView, url: String?): Boolean
    }

    private var pushwizeInboxWebViewActionListener: PushwizeInboxWebViewActionListener? = null

    init {
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember", "DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                    pushwizeInboxWebViewActionListener?.handleUrl(view, url) ?: false || super.shouldOverrideUrlLoading(view, url)

            // On API 24 and above this request-based overload is used; older platforms call the
            // String overload above.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    pushwizeInboxWebViewActionListener?.handleUrl(view, request.url.toString()) ?: false || super.shouldOverrideUrlLoading(view, request)
        }
        webChromeClient = WebChromeClient()
    }

    fun setPushwizeInboxWebViewActionListener(pushwizeInboxWebViewActionListener: PushwizeInboxWebViewActionListener?) {
        this.pushwizeInboxWebViewActionListener = pushwizeInboxWebViewActionListener
    }

    fun load(inboxItem: PushwizeInboxItem) {
        PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(context, PushwizeInboxPreferences.getInstance(context), inboxItem.requestId, PushwizeDeliveryStatisticsEvent.OPENED)
        if (isZipAvailable(inboxItem)) {
            // If requestId is 42, this gives <filesDir>/42/index.html.
            val url = context.filesDir.toString() + File.separator + inboxItem.requestId + File.separator + "index.html"
            this.loadUrl("file://$url")
        } else if (null != inboxItem.extractedUrl) {
            this.loadUrl(inboxItem.extractedUrl.toString())
        } else {
            Log.e("Pushwize", "Failed to load URL into browser")
        }
    }

    /**
     * fileList returns only the names directly inside filesDir, so this checks that an entry named
     * after requestId exists, not that index.html is inside it.
     */
    private fun isZipAvailable(inboxItem: PushwizeInboxItem): Boolean = context.fileList().asList().contains(inboxItem.requestId.toString())
}
