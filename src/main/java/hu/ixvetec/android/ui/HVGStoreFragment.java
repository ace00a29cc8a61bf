/*
 * Shows the shop in one WebView built in code, with JavaScript and DOM storage on, and sends every
 * link the page follows through a WebViewClient. A link whose host is exactly the shop's host
 * loads in place. Every other link, a subdomain of the shop included, goes to the system as a VIEW
 * intent.
 */
package hu.ixvetec.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * The store tab (tab 4): the shop's pages in a WebView. Pages of the shop load in place; any
 * other link (other hosts, app callbacks) is handed to the system as a VIEW intent.
 */
public class HVGStoreFragment extends Fragment {

    private static final String STORE_URL = "https://shop.example/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // getHost is null for a link with no host part, so such links also leave the
                // WebView.
                if ("shop.example".equals(Uri.parse(url).getHost())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
                // This returns true even when no app took the intent, so the WebView never loads a
                // link that is not the shop's.
                return true;
            }
        });
        webView.loadUrl(STORE_URL);
        return webView;
    }
}
