package com.eltevio.seldefen.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the home tab's channel tabs (HotFragment, VoiceFragment, CommPostsFragment...).
 */
public class HotFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    private final FragmentManager fm;

    public HotFragmentAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    /**
     * The manager keeps pages by their position's tag: a page of an older tab list (the cached
     * tabs, before the server's arrive) stays there when it shows the same tab, else it is dropped
     * so that this list's page shows.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment old = fm.findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
        Fragment page = getItem(position);
        if (old != null && old != page) {
            if (old.getClass() == page.getClass()
                    && String.valueOf(old.getArguments()).equals(String.valueOf(page.getArguments()))) {
                fragments.set(position, old);
            } else {
                fm.beginTransaction().remove(old).commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }
        return super.instantiateItem(container, position);
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * r7 has no child fragment managers: these pages go through the activity's manager, which may
     * be busy adding the home tab itself when this pager first lays out. The pages' transaction is
     * committed then and runs once the manager is done.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (IllegalStateException busy) {
            // "Recursive entry to executePendingTransactions": already committed, runs next
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
