/*
 * Shows a web page together with a single-column article list, routing link taps from the page to
 * native screens. onViewCreated builds the adapter and list first, then sets a WebViewClient and
 * loads the start page. In the page, the two home URLs load in place, links under the 360 column
 * open HVG360ContentActivity, and any other link opens ContentActivity. Swipe-to-refresh and
 * refresh both reload the list through the adapter, whose first fetched item is replaced by a web
 * widget row when the list starts out empty.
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
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.data.SingleColumnAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class WebWidgetFragment extends Fragment {

    private SingleColumnAdapter adapter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.web_widget_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupAdapter(view);

        WebView webView = (WebView) view.findViewById(R.id.contentWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(Objects.equals(url, "https://news.example/") || Objects.equals(url, "https://m.news.example/")) {
                    // Returning false lets the WebView load the home page itself instead of
                    // opening another screen; Objects.equals also tolerates a null url.
                    return false;
                }
                List<String> pathSegments = Uri.parse(url).getPathSegments();
                // A first path segment equal to the 360 column web id (ignoring case), followed by a
                // second segment, opens the article natively. The link is rebuilt from the first two
                // segments, e.g. path /col/slug gives "/col/slug".
                if(pathSegments.size() > 1 && pathSegments.get(0) != null && pathSegments.get(0).equalsIgnoreCase(ApiManager.hvg360ColumnWebId)) {
                    // requireContext throws if the fragment is no longer attached when the link is
                    // tapped.
                    Intent intent = new Intent(requireContext(), HVG360ContentActivity.class);
                    JSONObject articleObject = new JSONObject();
                    try {
                        articleObject.put("link", "/" + pathSegments.get(0) + "/" + pathSegments.get(1));
                    } catch (Exception ignored) {
                    }
                    // The activity receives the article as a JSON string holding only the rebuilt
                    // link.
                    intent.putExtra("article", articleObject.toString());
                    startActivity(intent);
                    return true;
                }
                Intent intent = new Intent(requireContext(), ContentActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.news.example");
    }

    void refresh() {
        adapter.startUpdate();
    }

    private void setupAdapter(View rootView) {
        adapter = new SingleColumnAdapter(rootView.getContext(),"","","párizsi olimpia 2024",null) {
            @Override
            public void startUpdate() {
                // clearing the list before reloading
                contents.clear();
                // Notifying before the fetch empties the list on screen at once and makes getCount
                // 0, which onUpdateFinished relies on to insert the widget.
                notifyDataSetChanged();
                super.startUpdate();

            }

            @Override
            public void onUpdateError() {
                super.onUpdateError();
            }

            @Override
            public void onUpdateFinished(ArrayList<Content> content) {

                // Only when the adapter holds at most one item, as after startUpdate cleared it,
                // is the first fetched item dropped and the widget row put at index 0, so ten
                // fetched items still give ten rows; later batches pass through unchanged.
                if(!content.isEmpty() && (WebWidgetFragment.this.adapter.getCount() == 1 || WebWidgetFragment.this.adapter.getCount() == 0)) {
                    content.remove(0);

                    Content widgetContent = new Content();
                    widgetContent.WebId = Settings.getTabWidgetUrl();
                    widgetContent.MediaType = 100;
                    widgetContent.uiViewType = Content.VIEW_TYPE_WEB_WIDGET;

                    content.add(0, widgetContent);
                }

                super.onUpdateFinished(content);
            }
        };

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setDrawSelectorOnTop(true);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Only rows implementing BaseViewMethods react, each getting the Content at the tapped
            // position.
            if (view instanceof BaseViewMethods) {
                ((BaseViewMethods) view).click(view, (Content) parent.getAdapter().getItem(position));
            }
        });

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeToRefresh);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The spinner is stopped before the update starts, so it is not shown while loading.
            swipeRefreshLayout.setRefreshing(false);
            adapter.startUpdate();
        });
    }

}
