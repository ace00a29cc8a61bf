/*
 * A ListView of ContentItem rows that keeps at most one picture drawer open: when a row opens, the
 * rows for every other content are closed.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListView;

import hu.ixvetec.android.data.Content;

public class ContentItemListView extends ListView implements ContentItem.closeAllOther {

    public ContentItemListView(Context context) {
        this(context, null, 0);
    }

    public ContentItemListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentItemListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public void closeAllOther(ContentItem except) {
        BaseAdapter adapter = (BaseAdapter) getAdapter();

        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Object o = adapter.getItem(i);

                if (o instanceof Content) {
                    Content c = (Content) o;

                    if (!c.Id.contentEquals(except.getContentId())) {
                        c.uiPictureOpened = false;
                    }
                }
            }

            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ContentItem && !((ContentItem) getChildAt(i)).getContentId().contentEquals(except.getContentId())) {
                    ((ContentItem) getChildAt(i)).setChecked(false);
                }
            }
        }
    }
}
