/*
 * Full-screen advert view that shows a zone's image URL in a WebView scaled to the screen width.
 * It goes away when its button removes it from its parent, or when a 7 s timer calls close(),
 * which pops the activity's back stack. A tap on the click area loads the zone's click URL in a
 * hidden WebView and passes the URL it navigates to on to the system.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AdverticumAPI;

public class FullScreenPlexAdvertImageItem extends RelativeLayout {
	
	/**
	 * Set by setZone; the click listener uses the final parameter instead.
	 */
	private AdverticumAPI.Zone zone = null;
	
	public FullScreenPlexAdvertImageItem(Context context) {
		this(context, null);
	}
	
	public FullScreenPlexAdvertImageItem(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}
	
	public FullScreenPlexAdvertImageItem(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		LayoutInflater.from(getContext()).inflate(R.layout.fullscreen_advert, this);
		
		// The button removes this view from its parent directly, without touching the back stack.
		findViewById(R.id.button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewGroup parent = (ViewGroup)getParent();
				parent.removeView(FullScreenPlexAdvertImageItem.this);
			}
		});
		
		// swallow clicks so they don't reach the views underneath
		setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
			}
		});
	}
	
	/**
	 * Holds at most the one delayed close message queued in setZone.
	 */
	private Handler closeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			this.removeMessages(0);
			close();
		}
	};
		
	public void setZone(final AdverticumAPI.Zone zone) {
		// A null zone loads nothing and starts no timer.
		if(zone == null) {
			return;
		}
		
		this.zone = zone;
		
		WebView webView = (WebView)findViewById(R.id.webView);
		webView.setPadding(0, 0, 0, 0);
		
		webView.setInitialScale(getScale(zone.width));
		webView.loadUrl(zone.image);
		
		// after 7 seconds close() pops the back stack, which removes the advert only when
		// FullscreenOverlayDialog.showFragment added it; otherwise it stays until its button is pressed
		closeHandler.sendEmptyMessageDelayed(0, 7000);
		
		
		findViewById(R.id.clickHandler).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
					// load the click url off-screen and hand the final target to the browser
					WebView wv = new WebView(getContext());
					wv.setWebViewClient(new WebViewClient(){
						@Override
						public boolean shouldOverrideUrlLoading(WebView webView, String s) {
							// Any navigation the hidden WebView makes after loading zone.url is
							// sent to an ACTION_VIEW intent and cancelled by returning true.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
							getContext().startActivity(intent);
							return true;
						}
					});	
					wv.getSettings().setJavaScriptEnabled(true);
					wv.loadUrl(zone.url);
				
			}
		});
		
	}
	
	/**
	 * Returns screen width over zone width as a truncated percentage; a 1080 px screen and a 320
	 * px zone give 3.375 × 100 = 337.
	 */
	private int getScale(int targetWidth) {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int width = display.getWidth();
		
		Double val = new Double(width)/new Double(targetWidth);
		val = val * 100d;
		return val.intValue();
	}
	
	public void close() {
		// Removing the pending message first keeps the timer from calling close a second time.
		closeHandler.removeMessages(0);
		if(getContext() instanceof BaseActivity) {
			((BaseActivity)getContext()).getSupportFragmentManager().popBackStack();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels the timer so close does not run after the view has left the window.
		closeHandler.removeMessages(0);
	}
	
}
