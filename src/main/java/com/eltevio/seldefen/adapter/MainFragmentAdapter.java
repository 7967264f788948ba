/*
 * Supplies the three main pages to a view pager: Home, Section and Me by default, or a list of
 * exactly three fragments from the caller. The count is fixed at three to match.
 */
package com.eltevio.seldefen.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.eltevio.seldefen.fragment.HomeFragment;
import com.eltevio.seldefen.fragment.MeFragment;
import com.eltevio.seldefen.fragment.SectionFragment;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentAdapter extends FragmentPagerAdapter{
	private List<Fragment> fragmentList ;
	
	
	public MainFragmentAdapter(FragmentManager fm) {
		this(fm, null);
	}
					
	@SuppressWarnings("deprecation")
	public MainFragmentAdapter(FragmentManager fm,List<Fragment> fragmentList) {
		super(fm);
		// A null list creates the three default fragments in page order.
		if(fragmentList == null) {
			this.fragmentList = new ArrayList<Fragment>();
			this.fragmentList.add(new HomeFragment());
			this.fragmentList.add(new SectionFragment());
			this.fragmentList.add(new MeFragment());

		} else {
			this.fragmentList = fragmentList;
			// Any list that does not hold exactly three fragments is rejected with
			// IllegalArgumentException.
			if(this.fragmentList.size() != 3) {
				throw new IllegalArgumentException("fragmentList`s size is not equals to 4");
			}
		}
	}
	
	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}
	
	@Override
	public int getCount() {
		return 3;
	}

}
