/*
 * Reserves banner space under an article. setUp reads the flag that HuaweiInit sets at start-up,
 * then either takes the view out of layout or gives it a fixed height.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import hu.ixvetec.android.Functions;

/**
 * The banner space added under an article in the Huawei build. setUp gives it the standard
 * 50 dp banner height once HuaweiInit has run, and hides it otherwise. No Huawei ad SDK is in
 * this build, so the space stays empty.
 */
public class HuaweiBannerItem extends FrameLayout {

    public HuaweiBannerItem(Context context) {
        super(context);
    }

    /**
     * Call after the view is added to its LinearLayout.
     */
    public void setUp() {
        if (!HuaweiInit.initialized) {
            setVisibility(View.GONE);
            return;
        }
        // The space spans the full width and is as tall as the getDip value for 50. These are
        // LinearLayout params because the javadoc requires the parent to be a LinearLayout.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Functions.getDip(getContext(), 50)));
        setVisibility(View.VISIBLE);
    }
}
