/*
 * Keeps a row of tab views in step with a ViewPager. initTabs rebuilds the row whenever the pager
 * or the adapter is set, and tab clicks call setCurrentItem. Page changes call selectTab, which
 * tells the adapter which tab lost and which gained selection and scrolls the chosen tab toward
 * the middle. Tab i is the i-th child of the row.
 */
package com.ixmerel.tools.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A strip of tabs over a ViewPager, one per page, made by the TabAdapter. Tapping a tab shows its
 * page; a page change selects its tab (scrolled into view) and tells the PageSelectedListener.
 */
public class ScrollingTabs extends HorizontalScrollView {

    public interface TabAdapter {
        View getView(int position);

        /** Asked by the interface only: tabs are found by their child index, so none is added. */
        View getSeparator();

        void onTabSelected(int position, ViewGroup tabsContainer);

        void onTabUnSelected(int position, ViewGroup tabsContainer);
    }

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }

    private final LinearLayout tabsContainer;
    private ViewPager viewPager;
    private TabAdapter tabAdapter;
    private PageSelectedListener pageSelectedListener;
    /**
     * Index last passed to onTabSelected, or -1 after a rebuild.
     */
    private int selected = -1;

    public ScrollingTabs(Context context) {
        this(context, null);
    }

    public ScrollingTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollingTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        // setOnPageChangeListener holds a single listener, so this replaces any listener set
        // earlier on the pager; outside code hears of page changes through
        // setPageSelectedListener.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (pageSelectedListener != null) pageSelectedListener.onPageSelected(position);
            }
        });
        initTabs();
    }

    public void setTabAdapter(TabAdapter adapter) {
        this.tabAdapter = adapter;
        initTabs();
    }

    public void setPageSelectedListener(PageSelectedListener listener) {
        this.pageSelectedListener = listener;
    }

    private void initTabs() {
        tabsContainer.removeAllViews();
        selected = -1;
        // The setters may come in either order; the row stays empty until the pager, its adapter
        // and the tab adapter all exist. Resetting selected keeps selectTab from unselecting an
        // index of the removed tabs.
        if (viewPager == null || tabAdapter == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            View tab = tabAdapter.getView(i);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab);
        }
        // Each tab starts unselected, then the current page is selected directly, so the
        // PageSelectedListener is not told of this initial state.
        for (int i = 0; i < count; i++) {
            tabAdapter.onTabUnSelected(i, tabsContainer);
        }
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        if (tabAdapter == null || position < 0 || position >= tabsContainer.getChildCount()) return;
        // Selecting the already selected tab skips onTabUnSelected but still calls onTabSelected
        // again.
        if (selected >= 0 && selected < tabsContainer.getChildCount() && selected != position) {
            tabAdapter.onTabUnSelected(selected, tabsContainer);
        }
        selected = position;
        tabAdapter.onTabSelected(position, tabsContainer);
        final View tab = tabsContainer.getChildAt(position);
        // Posted so the tab's left and width come from a finished layout. Example: a visible width
        // of 300 and a tab at left 400, 100 wide, scrolls to 400 - 100 = 300, centring it.
        // Negative targets clamp to 0.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
            }
        });
    }
}
