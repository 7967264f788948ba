/*
 * Builds a three-tab bar from its own layout and turns a tab tap into a page change on a
 * ViewPager. Each tab's container, indicator image and label are held in parallel arrays whose
 * index equals the page index. All tabs start unhighlighted; setItemChose marks one, and
 * setViewPager must be called before any tap.
 */
package com.eltevio.seldefen.widget.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selnotia.seldefen.R;

public class PublicSectionIndicator extends RelativeLayout implements OnClickListener {
	private Context mContext;
	private View view;
	private RelativeLayout[] rl;
	private ImageView[] iv;
	private TextView[] tv;
	/**
	 * Index i in each array belongs to tab i, which is also the page index that onClick passes to
	 * the pager.
	 */
	private int[] rlId = { R.id.nav_btn_rl1, R.id.nav_btn_rl2, R.id.nav_btn_rl3 };
	private int[] ivId = { R.id.nav_btn_iv1, R.id.nav_btn_iv2, R.id.nav_btn_iv3 };
	private int[] tvId = { R.id.nav_btn_tv1, R.id.nav_btn_tv2, R.id.nav_btn_tv3 };
	private String[] tvStr = { "创建频道", "社区频道", "附近热点" };
	private ViewPager viewPager;

	public PublicSectionIndicator(Context context) {
		this(context, null);
	}

	public PublicSectionIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;

		// Attaching to this view as root puts the tabs inside this layout, and the return value is
		// this view itself.
		view = LayoutInflater.from(context).inflate(R.layout.indicator_public_section, this, true);
		// Mismatched lengths would make the loop below run past a shorter array.
		if (rlId.length != ivId.length || rlId.length != tvId.length || ivId.length != tvId.length) {
			throw new IllegalArgumentException("The number of widgets is not equal ! Please check!");
		}
		rl = new RelativeLayout[rlId.length];
		iv = new ImageView[ivId.length];
		tv = new TextView[tvId.length];

		for (int i = 0; i < rlId.length; i++) {
			rl[i] = (RelativeLayout) view.findViewById(rlId[i]);
			iv[i] = (ImageView) view.findViewById(ivId[i]);
			// Every tab starts with its image gone and gray text; no tab is marked until
			// setItemChose is called.
			iv[i].setVisibility(View.GONE);
			tv[i] = (TextView) view.findViewById(tvId[i]);
			tv[i].setText(tvStr[i]);
			tv[i].setTextColor(getResources().getColor(R.color.hot_nav_gray));
			rl[i].setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Fails fast when setViewPager has not been called yet.
		if (getViewPager() == null) {
			throw new NullPointerException("ViewPager has not been initail");
		}
		// Finds the clicked container's index by a linear search: a tap on nav_btn_rl3 matches i =
		// 2 and shows page 2, while an id that matches nothing leaves the page unchanged.
		for (int i = 0; i < rlId.length; i++) {
			if (v.getId() == rlId[i]) {
				getViewPager().setCurrentItem(i);
				break;
			}
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	/**
	 * Unselected images become INVISIBLE rather than GONE, so they keep their space and the bar
	 * does not shift; for example, position 1 shows only the second image and colors only its
	 * label, and a position outside 0 to 2 leaves every tab unmarked.
	 */
	public void setItemChose(int position) {
		for (int i = 0; i < ivId.length; i++) {
			if (i == position) {
				iv[i].setVisibility(View.VISIBLE);
				tv[i].setTextColor(getResources().getColor(R.color.friend_tab_title));
			} else {
				iv[i].setVisibility(View.INVISIBLE);
				tv[i].setTextColor(getResources().getColor(R.color.hot_nav_gray));
			}
		}
	}
}
