// Stand-in for ViewPagerIndicator's UnderlinePageIndicator (com.viewpagerindicator), which builds
// only on the old support library: draws the current page of its ViewPager as an underline that
// follows the paging, optionally fading out while the pager rests. Only the members the app calls.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final int FADE_DELAY_MS = 300;
    private static final int FADE_STEP_MS = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int position;
    private float offset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean fades = true;

    private final Runnable fadeStep = new Runnable() {
        @Override
        public void run() {
            if (!fades) {
                return;
            }
            paint.setAlpha(Math.max(0, paint.getAlpha() - 25));
            invalidate();
            if (paint.getAlpha() > 0) {
                postDelayed(this, FADE_STEP_MS);
            }
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        // Attributes from a layout are passed to View only; ViewPagerIndicator's own class also
        // reads its styled attributes (fades, fade delay and length, selected colour) from them,
        // while here the colour starts as this fixed grey.
        super(context, attrs);
        paint.setColor(0xff888888);
    }

    /**
     * A pager without an adapter is taken here, and setting the same pager again re-registers it;
     * ViewPagerIndicator's setViewPager returns at once for the pager it already has and throws
     * IllegalStateException when the pager has no adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        pager = viewPager;
        pager.addOnPageChangeListener(this);
        position = pager.getCurrentItem();
        offset = 0;
        restartFade();
    }

    /** Gets every page change of the pager after the indicator has taken it. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setFades(boolean fades) {
        this.fades = fades;
        restartFade();
    }

    public void setSelectedColor(int color) {
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        invalidate();
    }

    /** Shows the line at full strength, then, when it fades, lets it fade out after a pause. */
    private void restartFade() {
        removeCallbacks(fadeStep);
        paint.setAlpha(255);
        invalidate();
        if (fades) {
            postDelayed(fadeStep, FADE_DELAY_MS);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (position + offset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        offset = positionOffset;
        if (fades) {
            removeCallbacks(fadeStep);
            paint.setAlpha(255);
        }
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // a jump without scrolling (setCurrentItem) moves the line at once
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            this.position = position;
            offset = 0;
            restartFade();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE && fades) {
            postDelayed(fadeStep, FADE_DELAY_MS);
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
