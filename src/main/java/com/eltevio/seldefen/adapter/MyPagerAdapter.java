/*
 * Pages a fixed list of prebuilt views. instantiateItem adds the view at that position to the
 * pager and returns the view itself as the page key, which is why isViewFromObject compares by
 * identity. destroyItem only detaches the view and the list keeps it, so the same instance is
 * added again when the user comes back. These are the older View-container overloads of
 * PagerAdapter.
 */
package com.eltevio.seldefen.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * Pages of plain views for a ViewPager (the tab pages of the friends, feeds and recommendation
 * screens).
 */
public class MyPagerAdapter extends PagerAdapter {
    private List<View> mListViews;

    public MyPagerAdapter(List<View> mListViews) {
        this.mListViews = mListViews;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(mListViews.get(position));
    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(mListViews.get(position), 0);
        return mListViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
