/*
 * A ListView that scales a 120 dp overscroll limit to the screen density and picks up an empty
 * view and an update text from its parent once attached. As ContentItem.closeAllOther, it closes
 * every item except the one given. It also declares UpdateHandler, the refresh hook that
 * BaseListFragment calls on adapters that implement it.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.Content;

public class BounceListView extends ListView implements ContentItem.closeAllOther {
    private int mMaxYOverscrollDistance;
    private Context mContext;

    private ViewGroup refreshView = null;
    private boolean fingerDown = false;
    private float density = 1;
    private int overscroll = 0;
    private TextView updateText = null;
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 120;

    public BounceListView(Context context) {
        super(context);
        mContext = context;
        initBounceListView();
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBounceListView();
    }

    public BounceListView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        initBounceListView();
    }

    private void initBounceListView() {
        //get the density of the screen and do some maths with it on the max overscroll distance
        //variable so that you get similar behaviors no matter what the screen size

        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        density = metrics.density;
        // Converts the limit from dp to pixels. For example, density 1.5 gives (int)(1.5 * 120) =
        // 180 px, and density 3 gives 360.
        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setItemsCanFocus(true);

        // Treats the parent as a ViewGroup and looks these ids up in it. updateText is looked up
        // only on the first attach that finds it.
        View emptyView = ((ViewGroup) this.getParent()).findViewById(R.id.emptyView);
        if (emptyView != null) this.setEmptyView(emptyView);
        if (updateText == null)
            updateText = (TextView) ((ViewGroup) this.getParent()).findViewById(R.id.updateText);
    }

    @Override
    public void closeAllOther(ContentItem currentItem) {
        // A HeaderViewListAdapter is unwrapped to reach the data adapter. Any other adapter that
        // is not a BaseAdapter leaves base null, and nothing is closed.
        ListAdapter base = null;
        ListAdapter current = getAdapter();
        if (current instanceof BaseAdapter) {
            base = current;
        } else if (current instanceof HeaderViewListAdapter) {
            base = ((HeaderViewListAdapter) current).getWrappedAdapter();
        }
        if (base != null) {

            // Clears uiPictureOpened on every Content whose Id differs from the current item's,
            // including items that are not on screen.
            for (int i = 0; i < base.getCount(); i++) {
                Object item = base.getItem(i);
                if (item instanceof Content) {
                    Content c = (Content) item;
                    if (!c.Id.contentEquals(currentItem.getContentId())) c.uiPictureOpened = false;
                }
            }
            // Uncheck every visible row that does not belong to the current item
            for (int i = 0; i < getChildCount(); i++) {
                // Both ContentItem and SwipeContainer rows are unchecked. The current item is
                // matched by content id, not by view identity.
                if (getChildAt(i) instanceof ContentItem && !((ContentItem) getChildAt(i)).getContentId().contentEquals(currentItem.getContentId()))
                    ((ContentItem) getChildAt(i)).setChecked(false);
                if (getChildAt(i) instanceof SwipeContainer && !((SwipeContainer) getChildAt(i)).getContentId().contentEquals(currentItem.getContentId()))
                    ((SwipeContainer) getChildAt(i)).setChecked(false);
            }
        }
    }

    /**
     * BaseListFragment stops its refresh spinner right after calling startUpdate.
     * BaseContentFragment's adapter does the work in an AsyncTask.
     */
    public interface UpdateHandler {
        void startUpdate();
    }
}
