/*
 * Supplies a view pager with three fragments, either a default set built here or a caller's list
 * that must hold exactly three.
 */
package com.eltevio.seldefen.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.eltevio.seldefen.fragment.publicsection.CreateSectionFragment;
import com.eltevio.seldefen.fragment.publicsection.PublicSectionFragment;

import java.util.ArrayList;
import java.util.List;

public class PublicSectionFragmentAdapter extends FragmentPagerAdapter{
	
	private List<Fragment> fragmentList;
	
	public PublicSectionFragmentAdapter(FragmentManager fm) {
		this(fm, null);
	}
	
	public PublicSectionFragmentAdapter(FragmentManager fm, List<Fragment> fragmentList) {
		super(fm);
		// The default set is a CreateSectionFragment, a PublicSectionFragment whose fragment
		// argument is an empty string, and a PublicSectionFragment with no arguments.
		if (fragmentList == null) {
			this.fragmentList = new ArrayList<Fragment>();
			this.fragmentList.add(new CreateSectionFragment());
			PublicSectionFragment publicSectionFragment = new PublicSectionFragment();
			Bundle bundle = new Bundle();
			bundle.putString("fragment", "");
			publicSectionFragment.setArguments(bundle);
			this.fragmentList.add(publicSectionFragment);
			this.fragmentList.add(new PublicSectionFragment());
		} else {
			this.fragmentList = fragmentList;
			// A caller list whose size is not 3 is rejected, since getCount always reports 3.
			if (this.fragmentList.size() != 3) {
				throw new IllegalArgumentException("fragmentList`s size is not equals to 6");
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
