/*
 * An EditText that installs its own touch, focus and text listeners to drive a clear icon in the
 * right compound-drawable slot. It still forwards touch and focus events to listeners set from
 * outside. Tapping the icon empties the field, focuses it and opens the keyboard.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.R;

/**
 * EditText with a clear icon on the right, shown while the field has text. It is updated on focus
 * changes and on edits made while focused, so it stays visible after focus leaves a non-empty field.
 */
public class ClearableEditText extends EditText implements
        View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

    /**
     * Holds the icon even while the slot is emptied to hide it.
     */
    private Drawable mClearDrawable;
    private View.OnFocusChangeListener mFocusListener;
    private View.OnTouchListener mTouchListener;

    public ClearableEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Index 2 is the right drawable; a drawable created here needs explicit bounds because
        // setCompoundDrawables draws with the bounds already set.
        Drawable drawable = getCompoundDrawables()[2];
        if (drawable == null) {
            mClearDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_edittext);
            mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        } else {
            mClearDrawable = getCompoundDrawables()[2];
        }
        setClearIconVisible(false);
        // Right padding is raised to 16 dp when smaller; a larger value from XML is kept.
        int paddingRight = Math.max(getPaddingRight(), Functions.getDip(context, 16));
        setPadding(getPaddingLeft(), getPaddingTop(), paddingRight, getPaddingBottom());
        // The super setters install this object, because the overridden setters below only store
        // listeners supplied from outside.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The watcher is added on attach and removed on detach, so it is registered once per
        // attachment.
        addTextChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeTextChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mTouchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener f) {
        mFocusListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            // The hit zone begins at the width minus both paddings minus the icon width. With
            // width 300, right padding 32, left padding 16 and a 48 px icon, only an up event past
            // x 204 clears the field.
            if (event.getX() > getWidth() - getPaddingRight()
                    - mClearDrawable.getMinimumWidth() - getPaddingLeft() &&
                    event.getAction() == MotionEvent.ACTION_UP) {
                setText(null);
                if (!hasFocus()) {
                    requestFocus();
                }
                if (getContext() instanceof Activity) {
                    Functions.showKeyboard((Activity) getContext(), this);
                }
                return true;
            }
        }
        // Touches outside the icon go to the outside listener, or are reported unhandled when
        // there is none.
        return mTouchListener != null && mTouchListener.onTouch(v, event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible(!TextUtils.isEmpty(getText()));
        if (mFocusListener != null) {
            mFocusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Edits made while unfocused, such as setText from code, leave the icon unchanged until
        // the next focus change re-evaluates it.
        if (isFocused()) {
            setClearIconVisible(!TextUtils.isEmpty(s));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    protected void setClearIconVisible(boolean visible) {
        // The drawables are replaced only when visibility actually changes, and the left, top and
        // bottom slots are passed through unchanged.
        boolean wasVisible = (getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    visible ? mClearDrawable : null,
                    getCompoundDrawables()[3]);
        }
    }
}
