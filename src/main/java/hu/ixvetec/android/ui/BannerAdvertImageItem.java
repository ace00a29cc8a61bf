/*
 * A banner view shows an advert image for the bound Content item and opens the advert's link on
 * click. Each bind re-inflates the advert layout if an earlier bind removed it, sets the root
 * background from a stored night-mode flag, and then either hides or removes the layout when no
 * image exists or loads the image into the loader view with Glide. When the advert's zone has not
 * arrived, a listener rebinds later with null-banner removal forced, but only if the view still
 * shows that same content. A click loads the zone URL in an off-screen WebView that hands each
 * navigation to an external viewer.
 */
package hu.ixvetec.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdsManager;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Picture;

public class BannerAdvertImageItem extends RelativeLayout implements BaseViewMethods, Picture.OnPicturePreparedListener {
    /**
     * Image view inside the inflated layout; it must be looked up again after every re-inflation,
     * because the old reference points to a removed view.
     */
    private LoaderView loader;
    /**
     * The item from the latest bind, compared by identity in the zone callback to ignore fetches
     * for items no longer shown.
     */
    private Content content;
    private boolean isLayoutInflated = false;

    public BannerAdvertImageItem(Context context) {
        this(context, null);
    }

    public BannerAdvertImageItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerAdvertImageItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.advert, this);
        loader = (LoaderView) findViewById(R.id.loader);
        isLayoutInflated = true;
    }

    /**
     * Binds without forcing removal, so a missing image only hides the layout unless the
     * host-context rule below applies.
     */
    @Override
    public void setContent(Content content) {
        setAdvertisementContent(content, false);
    }

    /**
     * Forces the whole layout to be removed when no image is available, whatever the host context.
     */
    public void setContentRemoveNullBanner(Content content) {
        setAdvertisementContent(content, true);
    }

    private void setAdvertisementContent(Content content, boolean setContentRemoveNullBanner) {
        // No children means a previous bind called removeAllViewsInLayout, so the layout and the
        // loader reference are rebuilt before anything touches child 0.
        if (getChildCount() == 0) {
            LayoutInflater.from(getContext()).inflate(R.layout.advert, this);
            loader = (LoaderView) findViewById(R.id.loader);
        }
        // Night mode is the "color" flag in the "font_settings" preferences; when it is missing,
        // it reads as false and the background is white.
        SharedPreferences preferences = HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", Context.MODE_PRIVATE);
        boolean nightMode = preferences.getBoolean("color", false);
        if (nightMode) {
            findViewById(R.id.root).setBackgroundColor(getContext().getResources().getColor(R.color.hvg360_item_background_dark));
        } else {
            findViewById(R.id.root).setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        }

        // Stored before the listener is registered, so the identity check in the callback always
        // compares against the most recent bind.
        this.content = content;

        if (content != null && content.Advert != null && content.Advert.zone == null) {
            // The zone has not arrived yet, so register for the callback. If this view still shows
            // that content, the callback re-runs this method with removal of null banners forced on.
            final Content fetched = content;
            content.Advert.setOnZoneFetchedLitener(new AdsManager.Advert.OnZoneFetchedLitener() {
                @Override
                public void zoneFetched(AdverticumAPI.Zone zone) {
                    fetched.Advert.zone = zone;
                    // Example: the view is bound to A, then rebound to B before A's zone arrives;
                    // A's callback finds content == B and does nothing.
                    if (BannerAdvertImageItem.this.content == fetched) {
                        setContentRemoveNullBanner(fetched);
                    }
                }
            });
        }

        // A missing link anywhere in content, Advert, zone or image counts as no image.
        if (content == null || content.Advert == null || content.Advert.zone == null || content.Advert.zone.image == null) {

            // ads image is absent, destroy and remove all views below
            if (setContentRemoveNullBanner
                    || (getContext().toString().toLowerCase().contains("mainactivity")
                    && content != null
                    && content.Advert != null
                    && !content.Advert.hasPlaceholderAd)) {

                // Drops the inflated layout; the next bind inflates it again before use.
                removeAllViewsInLayout();
            }

            // After removal there is no child 0, so the result can be null.
            View firstChild = getChildAt(0);
            if (firstChild != null) {
                firstChild.setVisibility(GONE);
            }

            return;
        }

        // Reached only when zone.image is non-null. The layout is inflated again at the start of
        // the bind if it was removed, so child 0 exists here.
        getChildAt(0).setVisibility(VISIBLE);
        // The loader drawable stays visible until Glide delivers the image or fails.
        loader.setImageResource(R.drawable.loader);
        loader.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loader.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide
                .with(loader.getContext())
                .load(content.Advert.zone.image)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The loaded drawable replaces the placeholder, and a new layout pass lets
                        // its size take effect.
                        loader.setImageDrawable(resource);
                        loader.requestLayout();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    // On failure the first child is hidden, collapsing the banner just as a
                    // missing image does.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (errorDrawable != null)
                            loader.setImageDrawable(errorDrawable);
                        else
                            loader.setImageDrawable(null);
                        View first = getChildAt(0);
                        if (first != null) {
                            first.setVisibility(GONE);
                        }
                        loader.requestLayout();

                    }
                });
    }

    @Override
    public void click(View view, Content content) {
        // Nothing happens unless the whole chain down to zone.url is non-null.
        if (content != null
                && content.Advert != null
                && content.Advert.zone != null
                && content.Advert.zone.url != null) {

            // load the advert URL off-screen; every navigation it triggers is opened in an external viewer
            WebView webView = new WebView(getContext());
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // A redirect with no matching activity is ignored.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no app handles this link
                    }
                    return true;
                }
            });
            WebSettings settings = webView.getSettings();
            // With JavaScript on, the page's scripts run, and any navigation they start also
            // passes through the override above.
            settings.setJavaScriptEnabled(true);

            // The first load is made by the WebView itself; only the navigations that follow reach
            // shouldOverrideUrlLoading.
            webView.loadUrl(content.Advert.zone.url);
        }
    }

    /**
     * Shows the prepared bitmap scaled to fit whole within the loader, which is made visible
     * first.
     */
    @Override
    public void onPicturePrepared(Picture picture, Bitmap postBitmap) {
        loader.setVisibility(View.VISIBLE);
        loader.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loader.setImageBitmap(postBitmap);
        requestLayout();
    }

    @Override
    public void onError() {
        loader.setVisibility(View.GONE);
    }

    int x = 0;
}
