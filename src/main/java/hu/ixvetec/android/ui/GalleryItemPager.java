/*
 * A ViewPager that, whenever it decides to intercept a touch stream, asks its parent not to
 * intercept, so its horizontal swipes are not taken over by an enclosing scrolling view.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class GalleryItemPager extends ViewPager {
	
	public GalleryItemPager(Context context) {
        this(context, null);
    }
	
	public GalleryItemPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean b = super.onInterceptTouchEvent(ev);
		getParent().requestDisallowInterceptTouchEvent(b); 
		return b;
	}

}
