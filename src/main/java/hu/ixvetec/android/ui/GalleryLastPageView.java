/*
 * A FrameLayout that builds the same gallery last page as a plain view. When it is inflated from
 * XML, onFinishInflate calls onPrepareView, which adds the gallery_last_page layout as a child and
 * wires its four buttons to the LastPageInterface. A button tap does nothing while no interface is
 * set.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import hu.ixvetec.android.R;

public class GalleryLastPageView extends FrameLayout {
	
	/**
	 * Its own nested interface, not interchangeable with the fragment's interface of the same
	 * name.
	 */
	interface LastPageInterface {
		public void review();
        public void next();
		public void close();
		public void share();
	}
	
	private LastPageInterface iface;
	
	public void setInterface(LastPageInterface iface) {
		this.iface = iface;
	}

	public GalleryLastPageView(Context context) {
		super(context);
	}

	public GalleryLastPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryLastPageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public GalleryLastPageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		onPrepareView();
	}
	
	/**
	 * A view built in code never reaches onFinishInflate, so this must be called by hand in that
	 * case; each call inflates the layout again and adds another copy.
	 */
	public void onPrepareView() {
		
		inflate(getContext(), R.layout.gallery_last_page, this);
		
		findViewById(R.id.gallery_review).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// iface is read at tap time, so setInterface may be called before or after
				// onPrepareView.
				if(iface != null) iface.review();
			}
		});
		
		findViewById(R.id.gallery_list).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(iface != null) iface.close();
			}
		});
		
		findViewById(R.id.gallery_next).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(iface != null) iface.next();
			}
		});
		
		findViewById(R.id.gallery_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(iface != null) iface.share();
			}
		});

	}

}
