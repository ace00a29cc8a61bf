/*
 * A list row that only inflates the loader_item layout, used where a loading indicator fills a
 * slot in a content list.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;

public class LoaderItem extends RelativeLayout implements BaseViewMethods {
    public LoaderItem(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.loader_item, this);
    }

    /**
     * Both methods are empty, so binding content or clicking this row has no effect.
     */
    @Override
    public void setContent(Content content) {

    }

    @Override
    public void click(View view, Content content) {

    }
}
