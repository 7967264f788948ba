/*
 * Shows pages from PublicSectionFragmentAdapter in a ViewPager under a title bar titled "频道", with
 * a PublicSectionIndicator tracking the selected page. The screen opens on page 1. A search icon
 * on the right is shown only away from page 0, and choosing such a page asks a
 * PublicSectionFragment from the adapter to refresh.
 */
package com.eltevio.seldefen;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.PublicSectionFragmentAdapter;
import com.eltevio.seldefen.fragment.publicsection.PublicSectionFragment;
import com.eltevio.seldefen.widget.pager.PublicSectionIndicator;
import com.ixmerel.tools.utils.ScreenUtil;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

public class PublicSectionActivity extends BaseFragmentActivity {
    private CustomTitleLayout titleLayout;
    private PublicSectionIndicator indicator;
    private ViewPager viewPager;
    private PublicSectionFragmentAdapter adapter;
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_public_section_layout);
    }

    @Override
    protected void initViews() {
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("频道");
        ImageView iv = new ImageView(this);
        iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_section_search_selector));
        iv.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtil.dip(this, 23), ScreenUtil.dip(this, 25)));
        titleLayout.getRightExpandLL().addView(iv);
        indicator = (PublicSectionIndicator) findViewById(R.id.public_section_indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new PublicSectionFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // Keeps up to three pages on each side alive; page 1 and the indicator are set before the
        // listener is attached, so this first selection does not run onPageSelected.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(1);
        indicator.setItemChose(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicator.setItemChose(position);
                // Position 1 refreshes adapter item 1 and every later position refreshes item 2;
                // for example, position 3 calls notifyAdaper on getItem(2).
                if(position > 0){
                    titleLayout.getRightExpandLL().setVisibility(View.VISIBLE);
                    ((PublicSectionFragment)adapter.getItem(position  == 1 ? 1 : 2)).notifyAdaper();
                }else {
                    titleLayout.getRightExpandLL().setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
