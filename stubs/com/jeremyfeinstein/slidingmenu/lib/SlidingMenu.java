// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which no registry serves: a side
// menu laid behind the activity's content, which slides aside to show it. Written from the app's
// callers; only the members, modes and touch modes they use.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    /** setMode: the menu lies at the right edge; any other mode puts it at the left edge. */
    public static final int RIGHT = 1;
    /** setTouchModeAbove: a drag from the content's edge on the menu side opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** setTouchModeAbove: no drag opens the menu (any other mode: a drag from anywhere does). */
    public static final int TOUCHMODE_NONE = 2;
    /** attachToActivity: the whole window, action bar too, slides; any other style moves the content view only. */
    public static final int SLIDING_WINDOW = 0;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private final int margin;
    private int mode;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private Drawable shadow;
    private int shadowWidth;
    private boolean showing;
    private boolean dragging;
    private float downX;
    private float startX;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        margin = (int) (48 * getResources().getDisplayMetrics().density);
    }

    public void setMode(int mode) {
        this.mode = mode;
        placeMenu();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /** Moves the window's content (or the content view's children) in front of the menu and takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        int moved;
        // An unknown style is treated as content here; the real method throws
        // IllegalArgumentException for any style other than window or content.
        if (slideStyle == SLIDING_WINDOW) {
            // the decor's first child holds action bar and content; the system bars' backgrounds stay
            parent = (ViewGroup) activity.getWindow().getDecorView();
            moved = 1;
        } else {
            parent = activity.findViewById(android.R.id.content);
            // Moves every child of the content view; the real menu takes only the first one.
            moved = parent.getChildCount();
        }
        for (int i = 0; i < moved; i++) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            above.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // the content slides over the menu: it takes the window background so the menu does not show through
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        above.setBackground(a.getDrawable(0));
        a.recycle();
        parent.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Width of the content left in view beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        placeMenu();
    }

    public void setShadowDrawable(int resId) {
        shadow = getContext().getDrawable(resId);
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return showing;
    }

    /**
     * No open or close listeners fire here; the real menu calls those set on it.
     */
    public void showMenu(boolean animate) {
        slide(true, animate);
    }

    public void toggle(boolean animate) {
        slide(!showing, animate);
    }

    private void placeMenu() {
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.leftMargin = mode == RIGHT ? behindOffset : 0;
        lp.rightMargin = mode == RIGHT ? 0 : behindOffset;
        behind.setLayoutParams(lp);
        if (showing) {
            above.setTranslationX(openX());
        }
    }

    /** Where the content stands while the menu is open. */
    private float openX() {
        int menuWidth = Math.max(0, getWidth() - behindOffset);
        return mode == RIGHT ? -menuWidth : menuWidth;
    }

    private void slide(boolean open, boolean animate) {
        showing = open;
        behind.setVisibility(VISIBLE);
        above.animate().cancel();
        if (animate) {
            // A fixed 250 ms while the menu behind stays still; the real menu times the settle by
            // distance and scrolls the menu at a fraction of the content's pace.
            above.animate().translationX(open ? openX() : 0).setDuration(250)
                    .setUpdateListener(animation -> invalidate()).withEndAction(this::settled);
        } else {
            above.setTranslationX(open ? openX() : 0);
            settled();
        }
    }

    private void settled() {
        behind.setVisibility(showing ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (showing) {
            above.setTranslationX(openX());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int x = (int) above.getTranslationX();
        if (shadow != null && shadowWidth > 0 && behind.getVisibility() == VISIBLE) {
            if (mode == RIGHT) {
                shadow.setBounds(getWidth() + x, 0, getWidth() + x + shadowWidth, getHeight());
            } else {
                shadow.setBounds(x - shadowWidth, 0, x, getHeight());
            }
            shadow.draw(canvas);
        }
    }

    /** The strip of content left in view beside the open menu. */
    private boolean onContent(float x) {
        return mode == RIGHT ? x < getWidth() + above.getTranslationX() : x > above.getTranslationX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            startX = above.getTranslationX();
            dragging = false;
            // while the menu is open, the content strip beside it answers only to closing
            return showing && onContent(downX);
        }
        boolean fromEdge = mode == RIGHT ? downX > getWidth() - margin : downX < margin;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !showing && touchModeAbove != TOUCHMODE_NONE
                && (touchModeAbove != TOUCHMODE_MARGIN || fromEdge)) {
            float towardsMenu = mode == RIGHT ? downX - ev.getX() : ev.getX() - downX;
            if (towardsMenu > touchSlop) {
                dragging = true;
                behind.setVisibility(VISIBLE);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return showing;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.abs(ev.getX() - downX) > touchSlop;
                if (dragging) {
                    float open = openX();
                    float x = startX + ev.getX() - downX;
                    above.setTranslationX(Math.max(Math.min(0, open), Math.min(Math.max(0, open), x)));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // a drag settles on the nearer side; a tap on the content closes the menu
                slide(dragging && Math.abs(above.getTranslationX()) > Math.abs(openX()) / 2, true);
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
