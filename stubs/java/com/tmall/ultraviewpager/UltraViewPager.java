package com.tmall.ultraviewpager;

/*
 * Stand-in for com.tmall.ultraviewpager.UltraViewPager (Alibaba UltraViewPager; the served 1.0.7.8
 * takes pre-AndroidX types): an AndroidX ViewPager that can loop. With the loop on, the adapter's
 * pages repeat, page-change callbacks get the looped position, and getCurrentItem and
 * setCurrentItem use the adapter's own positions.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class UltraViewPager extends ViewPager {
    private static final int LOOP_RATIO = 400;

    private PagerAdapter mAdapter;
    private boolean mInfiniteLoop;

    public enum ScrollMode { HORIZONTAL }

    public UltraViewPager(Context context) {
        super(context);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pages here always scroll horizontally.
     */
    public void setScrollMode(ScrollMode scrollMode) {
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        if (mInfiniteLoop && adapter != null && adapter.getCount() > 0) {
            super.setAdapter(new LoopAdapter(adapter));
            super.setCurrentItem(adapter.getCount() * LOOP_RATIO / 2, false);
        } else {
            super.setAdapter(adapter);
        }
    }

    public void setInfiniteLoop(boolean infiniteLoop) {
        if (infiniteLoop != mInfiniteLoop) {
            int current = getCurrentItem();
            mInfiniteLoop = infiniteLoop;
            setAdapter(mAdapter);
            setCurrentItem(current);
        }
    }

    @Override
    public int getCurrentItem() {
        int item = super.getCurrentItem();
        return super.getAdapter() instanceof LoopAdapter ? item % mAdapter.getCount() : item;
    }

    @Override
    public void setCurrentItem(int item) {
        if (super.getAdapter() instanceof LoopAdapter) {
            int looped = super.getCurrentItem();
            super.setCurrentItem(looped - looped % mAdapter.getCount() + item);
        } else {
            super.setCurrentItem(item);
        }
    }

    private static class LoopAdapter extends PagerAdapter {
        private final PagerAdapter mPages;

        LoopAdapter(PagerAdapter pages) {
            mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.getCount() * LOOP_RATIO;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mPages.instantiateItem(container, position % mPages.getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mPages.destroyItem(container, position % mPages.getCount(), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mPages.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mPages.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mPages.finishUpdate(container);
        }
    }
}
