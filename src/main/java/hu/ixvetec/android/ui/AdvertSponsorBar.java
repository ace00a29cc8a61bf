/*
 * A bar that runs in one of two modes chosen by the defStyle constructor argument: 0 inflates the
 * advert sponsor layout, any other value the brand channel layout. setContent colours the brand
 * channel title, background and icon from the Content's partner name and colour strings, but only
 * in brand channel mode. In either mode it then applies the advert's background, text and text
 * colour when an advert is present. click acts only in advert mode: it loads the advert zone url
 * in an off-screen WebView and sends every navigation that page makes to an external app.
 */
package hu.ixvetec.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;

public class AdvertSponsorBar extends RelativeLayout implements BaseViewMethods {
	private Content content;
	/**
	 * Kept after construction so setContent and click can tell which layout was inflated; 0 means
	 * advert mode.
	 */
	private int defStyle;
	public AdvertSponsorBar(Context context) {
		// The one- and two-argument constructors pass defStyle 0, so views built through them
		// always use the advert layout.
		this(context, null, 0);
	}

	public AdvertSponsorBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdvertSponsorBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.defStyle = defStyle;
		if (defStyle == 0) {
			LayoutInflater.from(getContext()).inflate(
					R.layout.advert_tab_bar_sponsor, this);
		} else {
			LayoutInflater.from(getContext()).inflate(R.layout.brandchannel_bar,
					this);
		}
	}
	
	@Override
	public void setContent(Content content) {
		if (defStyle != 0) {
			if (content != null) {
				((TextView) findViewById(R.id.bctv)).setText("BrandChannel - " + content.PartnerName);
				// Color.parseColor throws on a string it cannot parse, so Color and TextColor must
				// be valid colour strings such as "#RRGGBB".
				findViewById(R.id.brandchannelcontainer).setBackgroundColor(Color.parseColor(content.Color));
				((TextView) findViewById(R.id.bctv)).setTextColor(Color.parseColor(content.TextColor));
				((ImageView)findViewById(R.id.brandchannelimageview)).setColorFilter(Color.parseColor(content.TextColor));
			}
		}
		// Runs in both modes, after any brand channel theming, and is skipped when there is no
		// advert.
		if (content != null && content.Advert != null) {
			findViewById(R.id.adContainer).setBackgroundColor(
					content.Advert.backgroundColor);			
			((TextView) findViewById(R.id.text)).setText(content.Advert.text);
			((TextView) findViewById(R.id.text))
					.setTextColor(content.Advert.textColor);
		}
	}

	@Override
	public void click(View view, Content content) {
		// Brand channel bars ignore clicks entirely.
		if (defStyle != 0 ) {
			return;
		}
		// Every link in the chain down to the zone url must be non-null, or the click does
		// nothing.
		if (content != null && content.Advert != null
				&& content.Advert.zone != null
				&& content.Advert.zone.url != null) {
			// This WebView is never added to the view hierarchy; it only loads the zone page so
			// that the page's navigations reach the client below.
			WebView wv = new WebView(getContext());
			
			wv.setWebViewClient(new WebViewClient() {
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        // Every navigation the page attempts is sent to an external viewer, and
			        // returning true keeps the hidden WebView from loading it itself. A link no app
			        // handles is ignored.
			        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        try {
			            AdvertSponsorBar.this.getContext().startActivity(i);
			        } catch (ActivityNotFoundException e) {
			        }
			        return true;
			    }
			});
			// JavaScript is enabled so script-driven navigation on the zone page also reaches
			// shouldOverrideUrlLoading.
			wv.getSettings().setJavaScriptEnabled(true);
			wv.loadUrl(content.Advert.zone.url);
		}
	}
}
