/*
 * Switches a ViewPager's page when one of three button containers is tapped. It does not inflate a
 * layout of its own: its children come from the XML that contains it, so lookups happen once
 * inflation finishes. Callers must hand it the pager through setViewPager before any tap. Each
 * button maps to a fixed page index.
 */
package com.eltevio.seldefen.widget.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import selnotia.seldefen.R;

public class PinDaoMainIndicator extends RelativeLayout implements OnClickListener {
    /**
     * Page indexes passed to setCurrentItem; they must match the page order of the pager's
     * adapter.
     */
    private static final int HOME = 0;
    private static final int SECTION = 1;
    private static final int FRIEND = 2;
    private LinearLayout homeBtnLL;
    private LinearLayout newPostBtnLL;
    private LinearLayout friendBtnLL;
    private LinearLayout postBtnLL;
    private ImageView indicatorChoseBg;
    /**
     * Null until setViewPager is called, and onClick throws while it is null.
     */
    private ViewPager viewPager;

    public PinDaoMainIndicator(Context context) {
        this(context, null);
    }
    public PinDaoMainIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children declared in XML exist only after inflation finishes; looking them up in the
     * constructor would return null, and setting the listeners would then throw.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews(){
        homeBtnLL = (LinearLayout) findViewById(R.id.home_btn_ll);
        newPostBtnLL = (LinearLayout) findViewById(R.id.section_btn_ll);
        friendBtnLL = (LinearLayout) findViewById(R.id.friend_btn_ll);
        postBtnLL = (LinearLayout) findViewById(R.id.me_btn_ll);
        indicatorChoseBg = (ImageView) findViewById(R.id.indicator_chose_btn_bg);

        homeBtnLL.setOnClickListener(this);
        newPostBtnLL.setOnClickListener(this);
        friendBtnLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tap before the pager is supplied fails fast here instead of on the setCurrentItem
        // call.
        if (viewPager == null) {
            throw new NullPointerException("ViewPager has not been initail");
        }
        // Ids other than the three handled ones fall through and leave the page unchanged.
        switch (v.getId()) {
            case R.id.home_btn_ll:
            	viewPager.setCurrentItem(HOME);
                break;
            case R.id.section_btn_ll:
                viewPager.setCurrentItem(SECTION);
                break;
            case R.id.friend_btn_ll:
                viewPager.setCurrentItem(FRIEND);
                break;
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
    
    public void setItemChose(int position) {

    }

	/**
	 * Returns the image found in initViews, which is null until onFinishInflate has run.
	 */
	public ImageView getIndicatorChoseBg() {
		return indicatorChoseBg;
	}

}
