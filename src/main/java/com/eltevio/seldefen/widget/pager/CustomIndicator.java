/*
 * Bottom tab bar whose three button groups switch a ViewPager and whose icons and label colours
 * show the selected page. Child views are looked up in onFinishInflate, so the bar must be
 * inflated from XML with its children inside it. setViewPager must be called before any click. The
 * bar does not listen to page changes itself; its owner calls setItemChose to restyle the tabs.
 */
package com.eltevio.seldefen.widget.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.List;

/**自定义的，带按钮的Indicator，和ViewPager结合使用
 *
 */
public class CustomIndicator extends LinearLayout implements View.OnClickListener {

	
	/**
	 * Page indexes passed to setCurrentItem; they match positions in viewList, tvList and both
	 * drawable arrays.
	 */
	private final static int HOME = 0,SECTION = 1,ME = 2;
	private LinearLayout homeBtnLL;
	private LinearLayout sectionBtnLL,friendBtnLL,meBtnLL;
	private ImageView home,section,me;
	private TextView homeTv,sectionTv,meTv;
	private List<ImageView> viewList;
	private List<TextView> tvList;
	private ViewPager viewPager;
	
	/**
	 * Selected-state icons, indexed in the order home, section, me like viewList.
	 */
	private int[] btnChoseId = {
			R.drawable.icon1_,
			R.drawable.icon2_,
			R.drawable.icon3_,
	};
	
	private int[] btnId = {
			R.drawable.icon1,
			R.drawable.icon2,
			R.drawable.icon3,
	};
	
	public CustomIndicator(Context context) {
		this(context, null);
	}
	
	public CustomIndicator(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	private void initViews() {
		homeBtnLL = (LinearLayout) findViewById(R.id.home_btn_ll);
		sectionBtnLL = (LinearLayout) findViewById(R.id.section_btn_ll);
		friendBtnLL = (LinearLayout) findViewById(R.id.friend_btn_ll);
		meBtnLL = (LinearLayout) findViewById(R.id.me_btn_ll);
		
		viewList = new ArrayList<ImageView>();
		
		home = (ImageView) findViewById(R.id.home_iv);
		section = (ImageView) findViewById(R.id.section_iv);
		me = (ImageView) findViewById(R.id.me_iv);
		
		viewList.add(home);
		viewList.add(section);
		viewList.add(me);
		
		homeTv = (TextView) findViewById(R.id.home_tv);
		sectionTv = (TextView) findViewById(R.id.section_tv);
		meTv = (TextView) findViewById(R.id.me_tv);
		
		tvList = new ArrayList<TextView>();
		tvList.add(homeTv);
		tvList.add(sectionTv);
		tvList.add(meTv);
		
		homeBtnLL.setOnClickListener(this);
		sectionBtnLL.setOnClickListener(this);
		meBtnLL.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks before setViewPager fail with an exception instead of being ignored.
		if(viewPager == null){
			throw new NullPointerException("ViewPager has not been initail");
		}
		switch (v.getId()) {
		case R.id.home_btn_ll:
			viewPager.setCurrentItem(HOME);
			break;
		case R.id.section_btn_ll:
			viewPager.setCurrentItem(SECTION);
			break;
		case R.id.me_btn_ll:
			viewPager.setCurrentItem(ME);
			break;
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}
	
	/**
	 * Every tab is restyled on each call: the one at position gets the chosen icon and colour, the
	 * rest the normal ones; a position outside 0 to 2 leaves all tabs unselected.
	 */
	public void setItemChose(int position){
		for(int i=0;i<viewList.size();i++){
			if(i == position){
				viewList.get(i).setBackgroundResource(btnChoseId[i]);
				tvList.get(i).setTextColor(getResources().getColor(R.color.bottom_text_color_chosed));
			}else{
				viewList.get(i).setBackgroundResource(btnId[i]);
				tvList.get(i).setTextColor(getResources().getColor(R.color.bottom_text_color));
			}
		}
	}
}
