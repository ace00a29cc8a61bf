// Stand-in for InfiniteViewPager's InfinitePagerAdapter (com.antonyt.infiniteviewpager), which no
// registry serves: wraps a PagerAdapter so that paging goes round, page after page, past the last
// one back to the first. Only the members the app calls, plus what a PagerAdapter must answer.
package com.antonyt.infiniteviewpager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

public class InfinitePagerAdapter extends PagerAdapter {
    private final PagerAdapter adapter;

    /** The wrapped adapter does its own fragment work with its own manager; the manager is not needed here. */
    public InfinitePagerAdapter(PagerAdapter adapter, FragmentManager fragmentManager) {
        this.adapter = adapter;
    }

    /** The wrapped adapter's position for a position of this one. */
    public int getRealPosition(int position) {
        int count = adapter.getCount();
        return count == 0 ? 0 : position % count;
    }

    @Override
    public int getCount() {
        return adapter.getCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return adapter.instantiateItem(container, getRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, getRealPosition(position), object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, getRealPosition(position), object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        adapter.restoreState(state, loader);
    }

    @Override
    public int getItemPosition(Object object) {
        return adapter.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return adapter.getPageTitle(getRealPosition(position));
    }

    @Override
    public float getPageWidth(int position) {
        return adapter.getPageWidth(getRealPosition(position));
    }
}
