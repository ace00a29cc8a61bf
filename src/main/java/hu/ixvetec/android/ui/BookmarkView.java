/*
 * A bookmark toggle icon bound to one article id. setId stores the id, subscribes to
 * SavedArticlesManager changes, and syncs the checked icon and the visibility; until setId is
 * called the id is empty and taps do nothing. A single tap, detected by a GestureDetector fed from
 * onTouch, flips and saves the state for a logged-in user, or opens HVGLoginActivity otherwise. A
 * login-related AppSharedPref key is watched from construction until the view is detached, so
 * visibility can be recomputed.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.BookmarkManager;
import hu.ixvetec.android.data.SavedArticlesManager;

public class BookmarkView extends View implements View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean checked = false;
    private String id = "";
    private GestureDetector detector;
    private BookmarkManager bookmarkManager = new BookmarkManager();

    public BookmarkView(Context context) {
        this(context, null);
    }

    public BookmarkView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookmarkView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.ic_bookmark_unchecked);
        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);
        detector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                if (AppSharedPref.getInstance().isLoggedIn()) {
                    if (id != "") {
                        // Flips the icon first, then stores the new checked state under the bound
                        // id.
                        BookmarkView.this.check(!BookmarkView.this.isChecked());
                        SavedArticlesManager.setSaved(id, BookmarkView.this.isChecked());
                    }
                } else {
                    Intent myIntent = new Intent(context, HVGLoginActivity.class);
                    context.startActivity(myIntent);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Returning true for the down event lets the detector, and this view, receive the
                // rest of the gesture; without it onSingleTapUp would not fire.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                return false;
            }
        });
        setOnTouchListener(this);

    }

    /**
     * Keeps the icon and the checked flag in step: the matching drawable is set as the background,
     * then the flag is updated.
     */
    public void check(boolean b) {
        if (b) {
            setBackgroundResource(R.drawable.ic_bookmark_checked);
        } else {
            setBackgroundResource(R.drawable.ic_bookmark_unchecked);
        }
        checked = b;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // All touch handling goes through the detector, and its result decides whether the view
        // consumes the event.
        return detector.onTouchEvent(motionEvent);
    }

    public void setId(String id) {
        this.id = id;
        SavedArticlesManager.registerOnSharedPreferenceChangeListener(this);
        // Reads the stored saved state, so a recycled view shows the state of its new article
        // rather than the previous one.
        check(SavedArticlesManager.isSaved(id));
        setCustomVisibility();
    }

    private void setCustomVisibility() {
        // TextUtils.isEmpty treats null the same as empty. Any non-empty id makes the view
        // visible, whether or not the user is logged in.
        if (TextUtils.isEmpty(id)) {
            setVisibility(GONE);
        } else {
            if (AppSharedPref.getInstance().isLoggedIn()) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(VISIBLE);
            }
        }
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mLoginChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals("XXXXXX")) {
                setCustomVisibility();
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppSharedPref.getInstance().unregisterOnSharedPreferenceChangeListener(mLoginChangeListener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Shows this article's saved state when it changes (a null key: the store was cleared);
        // visibility is rechecked on every change.
        if (id != "" && (key == null || key.contentEquals(id))) check(SavedArticlesManager.isSaved(id));
        setCustomVisibility();
    }
}
