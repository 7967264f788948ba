/*
 * Supplies the fragments for a FragmentPagerAdapter-backed pager. Each position indexes straight
 * into a list that is either passed in or, when null, built from four default pages.
 */
package com.seldefen.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.seldefen.app.fragment.DirectSalePage;
import com.seldefen.app.fragment.HotPage;
import com.seldefen.app.fragment.PersonalPage;
import com.seldefen.app.fragment.SearchPage;

import java.util.ArrayList;
import java.util.List;

public class BasePageAdapter extends FragmentPagerAdapter{

    private List<Fragment> fragmentList;

    public BasePageAdapter(FragmentManager fm) {
        this(fm, null);
    }

    public BasePageAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        // A null list selects the default order HotPage, SearchPage, DirectSalePage, PersonalPage,
        // so position 2 yields DirectSalePage. A given list is kept by reference as passed.
        if(fragmentList == null) {
            this.fragmentList = new ArrayList<Fragment>();
            this.fragmentList.add(new HotPage());
            this.fragmentList.add(new SearchPage());
            this.fragmentList.add(new DirectSalePage());
            this.fragmentList.add(new PersonalPage());
        }else {
            this.fragmentList = fragmentList;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
