/*
 * An ImageView that shows the loader drawable and starts it when the drawable is an
 * AnimationDrawable. The start is posted to the view's queue so it runs after the current UI work;
 * any later image resource is started the same way. setContent and click do nothing.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.Picture;

public class LoaderView extends ImageView implements BaseViewMethods {
    public Picture p;
    public LoaderView(Context context) {
        this(context, null, 0);
    }

    public LoaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setImageResource(R.drawable.loader);
        // Posting defers start() to the UI thread after construction returns, rather than running
        // it while the view is still being built.
        post(new Runnable() {
            @Override
            public void run() {
                if (getDrawable() instanceof AnimationDrawable) {
                    ((AnimationDrawable) getDrawable()).start();
                }
            }
        });
    }

    @Override
    public void setImageResource(int resId) {
        // Any resource set later, including the one from the constructor, is started again if it
        // is an AnimationDrawable, so the constructor's image gets two posted starts.
        super.setImageResource(resId);
        post(new Runnable() {
            @Override
            public void run() {
                if (getDrawable() instanceof AnimationDrawable) {
                    ((AnimationDrawable) getDrawable()).start();
                }
            }
        });
    }

    @Override
    public void setContent(Content content) {

    }

    @Override
    public void click(View view, Content content) {

    }
}
