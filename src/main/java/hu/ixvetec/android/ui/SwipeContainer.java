/*
 * Wraps a single list item view and lets the user swipe it sideways to remove it. Touches go
 * through a GestureDetector: drags that are mostly horizontal scroll the container's content and
 * keep the parent from intercepting, while taps and content updates are forwarded to the first
 * child. On release a Scroller either animates the offset back to zero or slides it a full width
 * off screen, and computeScroll drives that animation and calls the subclass's deleted when the
 * slide-out has finished.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;

public abstract class SwipeContainer extends RelativeLayout implements BaseViewMethods, View.OnTouchListener, GestureDetector.OnGestureListener, ContentItem.closeAllOther {



	private Content content;

	private GestureDetector detector;

	private Scroller scroller;

	private boolean intercept = false;

	/**
	 * Set when a release goes past half the width; computeScroll then calls deleted after the
	 * slide-out, and setContent clears it.
	 */
	private boolean delete = false;

	private String contentId;

	private int startScroll = 0;

	public int index = 0;



	public SwipeContainer(Context context) {
		this(context, null);
	}

	public SwipeContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeContainer(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		detector = new GestureDetector(getContext(), this);
		scroller = new Scroller(getContext());

		setOnTouchListener(this);

	}

	public void setBrandChannelTheme() {
		findViewById(R.id.right_bg).setBackground(getContext().getResources().getDrawable(R.drawable.image_list_data_bg_brandchannel));
		findViewById(R.id.background).setBackgroundColor(Color.parseColor("#FFFFEA"));
		findViewById(R.id.tvView).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.tvView)).setColorFilter(Color.GRAY);
	}

	@Override
	public void setContent(Content ct) {
		// Offset, running animation and flags are reset so a reused container shows its new
		// content unshifted before the child receives it.
		this.content = ct;
		if(getChildCount() > 0 || getChildAt(0) instanceof BaseViewMethods) {
			scrollTo(0, 0);
			scroller.abortAnimation();
			this.intercept = false;
			this.delete = false;
			((BaseViewMethods)getChildAt(0)).setContent(ct);
			invalidate();
		}
	}

	@Override
	public void click(View view, Content ct) {
		if(getChildCount() > 0 || getChildAt(0) instanceof BaseViewMethods) {
			((BaseViewMethods)getChildAt(0)).click(view, ct);
		}
	}

	public Content getContent() {
		if(!(getChildCount() > 0 || getChildAt(0) instanceof ContentItem))  return content;
		return ((ContentItem)getChildAt(0)).getContent();
	}


	abstract public void deleted(SwipeContainer view);



	@Override
	public boolean onDown(MotionEvent e) {
		intercept = false;
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is the previous x minus the current x, so a 30 px drag to the left gives 30
		// and scrollBy shifts the content 30 px left with the finger; drags that are mostly
		// vertical return false and are left to the parent.
		if(Math.abs(distanceX) > Math.abs(distanceY)) {
			this.intercept = true;
			scrollBy((int)distanceX, 0);
			return true;
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {


	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		if(getChildCount() > 0 || getChildAt(0) instanceof BaseViewMethods) {
			((BaseViewMethods)getChildAt(0)).click(getChildAt(0), ((ContentItem)getChildAt(0)).getContent());
		}
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		int action = MotionEventCompat.getActionMasked(event);

		if(action == MotionEvent.ACTION_DOWN) {
			startScroll = (int) event.getX();
		}
		boolean res = detector.onTouchEvent(event);

		// While a horizontal drag is moving, the parent is told not to intercept, so a scrolling
		// list does not take over the swipe; any other event releases that lock and clears
		// intercept.
		if (action == MotionEvent.ACTION_MOVE && intercept) {
			this.getParent().requestDisallowInterceptTouchEvent(true);
		} else {
			ViewParent parent = this.getParent();
			if(parent != null) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
			intercept = false;
		}

		// On release: snap back if swiped less than half the width, otherwise slide out and delete
		if(action == MotionEvent.ACTION_UP && getScrollX() != 0) {
			// With a 400 px width, a scroll of 150 snaps back by -150, while a scroll of -250 sets
			// delete and slides by -400 - (-250) = -150 to end at -400, fully past the right edge.
			if(Math.abs(getScrollX()) < (getWidth()/2)) {
				scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
				invalidate();

			} else {
				this.delete = true;
				if(getScrollX() > 0) {
					scroller.startScroll(getScrollX(), 0, getWidth() - getScrollX(), 0);
				} else {
					scroller.startScroll(getScrollX(), 0, (-getWidth() - getScrollX()), 0);
				}
				invalidate();
			}
		}

		return res;
	}


	@Override
	public void computeScroll() {
		super.computeScroll();

		// computeScroll runs on each draw, and invalidating while the scroller is still running
		// schedules the next frame until it reaches its target.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}

		if(scroller.isFinished() && delete) {
			deleted(this);
		}

	}

	@Override
	public void closeAllOther(ContentItem item) {
		if(getParent() instanceof ContentItem.closeAllOther) {
			((ContentItem.closeAllOther)getParent()).closeAllOther(item);
		}

	}

	public void setChecked(boolean checked) {
		if(getChildCount() > 0 && (getChildAt(0) instanceof ContentItem)) {
			((ContentItem)getChildAt(0)).setChecked(checked);
		}

	}

	public String getContentId() {
		if(getChildCount() > 0 && (getChildAt(0) instanceof ContentItem)) {
			return ((ContentItem)getChildAt(0)).getContentId();
		} else {
			return null;
		}
	}

}
