/*
 * A ViewPager that decides, gesture by gesture, whether a touch belongs to it or to its parent.
 * onInterceptTouchEvent records the down point and sorts each move as horizontal or vertical
 * against it. Depending on disableIntercept, it then claims the gesture or keeps the parent from
 * intercepting. canScroll lets scrollable children under the finger consume horizontal drags
 * before the pager pages.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class CalendarViewPager extends ViewPager {


    public CalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CalendarViewPager(Context context) {
        this(context, null);
    }


    /**
     * intercept means the current gesture has been claimed as a horizontal swipe; dropEvent means
     * it was judged vertical first and stays unclaimed until the next down.
     */
    private boolean intercept = false;
    private boolean dropEvent = false;
    private PointF start = new PointF();

    private PointF lastEvent = null;
    /**
     * True by default, in which case the parent is blocked for the whole gesture and only
     * ViewPager's own interception applies.
     */
    private boolean disableIntercept = true;
    private boolean allowOvercrollParent = false;

    /**
     * Horizontal travel in pixels that a move must exceed before the gesture is claimed; 5 dp
     * becomes 10 px at density 2.
     */
    private int minScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
            .getDisplayMetrics());

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = MotionEventCompat.getActionMasked(ev);

        if (action == MotionEvent.ACTION_DOWN) {
            intercept = false;
            dropEvent = false;
            start = new PointF(ev.getX(), ev.getY());
        }

        if (action == MotionEvent.ACTION_UP) {
            dropEvent = false;
            intercept = false;
            lastEvent = null;
        }

        // Distances are measured from the down point. From (100,100), a move to (112,103) gives
        // xDiff 12 and yDiff 3 and claims the gesture once past minScroll; a move to (103,110)
        // gives yDiff 10 over xDiff 3 and drops it.
        if (action == MotionEvent.ACTION_MOVE) {

            int xDiff = (int) Math.abs(start.x - ev.getX());
            int yDiff = (int) Math.abs(start.y - ev.getY());

            // A vertical lead drops the gesture only while it is not yet claimed, so a swipe
            // already taken stays taken if it drifts vertically.
            if ((yDiff > xDiff) && !intercept) {
                dropEvent = true;
                intercept = false;
                onInterceptCancelled(ev);
            }

            if (!dropEvent && (xDiff > minScroll))
                intercept = true;
        }


        if (dropEvent)
            intercept = false;


        // With interception enabled, the parent is blocked only while this pager holds the
        // gesture; otherwise it is blocked from down to up whatever the direction.
        if (!disableIntercept)
            getParent().requestDisallowInterceptTouchEvent(intercept);
        else {
            if (action == MotionEvent.ACTION_DOWN)
                getParent().requestDisallowInterceptTouchEvent(true);
            if (action == MotionEvent.ACTION_UP)
                getParent().requestDisallowInterceptTouchEvent(false);

        }


        lastEvent = new PointF(ev.getX(), ev.getY());


        if (intercept && !disableIntercept)
            return true;

        return super.onInterceptTouchEvent(ev);
    }


    public void onInterceptCancelled(MotionEvent event) {
        lastEvent = null;
    }


    public void setDisableInterceptEvents(boolean dissabledIntercept) {
        disableIntercept = dissabledIntercept;
    }

    public void setAllowOverscrollParent(boolean allowOverscrollParent) {
        allowOvercrollParent = allowOverscrollParent;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            // Count backwards - let topmost views consume scroll distance first.
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop()
                        && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        // dx is the finger's travel, so a rightward drag asks whether the view can scroll its
        // content in direction -dx.
        return checkV && ViewCompat.canScrollHorizontally(v, -dx);
    }
}
