package hu.ixvetec.android.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

/**
 * A horizontal scroller that stops its parent from taking over a horizontal drag while it can
 * still scroll that way.
 */
public class HVGHorizontalScrollView extends HorizontalScrollView {

    public HVGHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HVGHorizontalScrollView(Context context) {
        this(context, null);
    }

    public HVGHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This holds the position of the previous touch event, not the gesture's first touch, because
     * it is replaced on every call.
     */
    private PointF start = new PointF();
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean keepGesture = MotionEventCompat.getActionMasked(event) != MotionEvent.ACTION_MOVE || ViewCompat.canScrollHorizontally(this, (int) (start.x - event.getX())); // a move is kept only while this view can still scroll in its direction

        // When keepGesture is true, the parent is asked not to intercept, so this view keeps
        // the gesture. When it is false, the parent may take it, for example at the scroll edge. A
        // finger moving left by 30 px gives a positive delta of 30, which tests whether the view
        // can scroll its content further right.
        this.getParent().requestDisallowInterceptTouchEvent(keepGesture);
        // The reference point is reset on every event, so each move is judged by its step since
        // the last event.
        start = new PointF(event.getX(), event.getY());
        return super.onInterceptTouchEvent(event);
    }
}
