package com.seldefen.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab pages of HotPage, one fragment per tab.
 */
public class HotPageAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<Fragment>();

    public HotPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<? extends Fragment> fragments) {
        this.fragments = new ArrayList<Fragment>(fragments);
        notifyDataSetChanged();
    }

    /**
     * The tab pages share the activity's FragmentManager with AppStart's pager (see BaseFragment).
     * AppStart's pager measures this one while adding HotPage, in the middle of that manager's run;
     * the tabs' transaction, already committed, then runs in that same run.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (IllegalStateException recursiveEntry) {
            // "Recursive entry to executePendingTransactions": the running pass executes it
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
