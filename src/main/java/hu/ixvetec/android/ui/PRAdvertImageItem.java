package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdsManager;
import hu.ixvetec.android.data.AdverticumAPI;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.Picture;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders one PR or advert entry in a list: caption, lead, a month and day taken from the release
 * time, and an image loaded in the background into the LoaderView. setContent fills the row and
 * starts the image download, and onPicturePrepared swaps the loader drawable for the bitmap once
 * it arrives. A click first loads the advert's zone URL in a WebView that is never shown, then
 * starts the activity built for the content. zoneFetched and onError do nothing.
 */
public class PRAdvertImageItem extends RelativeLayout implements BaseViewMethods, Picture.OnPicturePreparedListener, AdsManager.Advert.OnZoneFetchedLitener {
	
	private LoaderView loader;
	private Content content;
	TextView title;
	TextView lead;
	private ImageView image;
	private Picture p;
	private TextView dateMonth;
	private TextView dateDay;
	private SimpleDateFormat monthFormat;
	private SimpleDateFormat dayFormat;

	public PRAdvertImageItem(Context context) {
		this(context, null, 0);
	}

	public PRAdvertImageItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PRAdvertImageItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(getContext()).inflate(R.layout.normal_content_list_item_pr, this);
		this.title = (TextView) findViewById(R.id.contentTitle);
		this.lead = (TextView) findViewById(R.id.contentLead);
		
		this.loader = (LoaderView) findViewById(R.id.loader);
		this.image = (ImageView) findViewById(R.id.image);
		
		
		this.dateMonth = (TextView) findViewById(R.id.dateMonth);
		this.dateDay = (TextView) findViewById(R.id.dateDay);
		
		// Both formats use the default locale; "MMM" gives the short month name and "dd" a
		// two-digit day.
		this.monthFormat = new SimpleDateFormat("MMM");
		this.dayFormat = new SimpleDateFormat("dd");
	}
	
	@Override
	public void zoneFetched(AdverticumAPI.Zone zone) {
	}

	@Override
	public void setContent(Content content) {
		this.content = content;
		this.title.setText(content.Caption);
		this.lead.setText(content.Lead);
		
		// The release time goes to Date(long), so it is read as milliseconds since the epoch.
		Date date = new Date(this.content.ReleaseDate);
		// Dots in the short month name are removed, for example "jan." becomes "jan".
		this.dateMonth.setText(this.monthFormat.format(date).replace(".", ""));
		this.dateDay.setText(this.dayFormat.format(date));
		
		// Cancels the picture started by an earlier setContent call before a new one replaces it;
		// instanceof is false while the field is still null.
		if(this.p instanceof Picture)
			this.p.cancel();
		
		// A null, empty or all-zero image id counts as no image, so the loader is hidden and no
		// download starts.
		if (content.DefaultImageId != null && !content.DefaultImageId.contentEquals("") && !content.DefaultImageId.contentEquals("00000000-0000-0000-0000-000000000000")) {
			
			this.loader.setVisibility(View.VISIBLE);
			
			p = new Picture();
			// The requested width is the loader's current pixel width, which is 0 when the view
			// has not been laid out yet.
			p.url = "http://images.publisher.example/AndroidApp/" + this.loader.getWidth() + "-/" + content.DefaultImageId + ".png";
			this.loader.setImageResource(R.drawable.loader);
			this.loader.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			p.loadPictureAsync();
			
			p.setOnPreparedListener(this);
		} else {
			this.loader.setVisibility(View.INVISIBLE);
		}
		this.invalidate();
		
	}

	@Override
	public void onPicturePrepared(Picture picture, Bitmap bitmap) {
		// The bitmap replaces the loader drawable, and CENTER_CROP fills the view instead of the
		// centred spinner.
		this.loader.setImageBitmap(bitmap);
		this.loader.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	public void click(View view, final Content content) {
		// Every link from content to the zone URL is checked, and if any is null the click does
		// nothing, including not opening the content.
		if(content != null && content.Advert != null && content.Advert.zone != null && content.Advert.zone.url != null) {
			// Loads the advert click URL in an off-screen web view so the click gets tracked
			WebView webview = new WebView(getContext());
            webview.setWebViewClient(new WebViewClient(){
            	
            });
            
            webview.getSettings().setJavaScriptEnabled(true);
            webview.loadUrl(content.Advert.zone.url);
			
			// The content activity starts right after the advert URL begins loading, without
			// waiting for that page.
			final Intent i = ContentManager.getContentIntent(getContext(), content);
			view.getContext().startActivity(i);

		}
	}

	@Override
	public void onError() {
	}
	

}
