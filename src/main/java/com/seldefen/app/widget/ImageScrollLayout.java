/*
 * Builds an auto-scrolling banner carousel from an inflated layout holding a ViewPager and a row
 * of dots. When there is more than one banner, setData installs an adapter that reports
 * Integer.MAX_VALUE pages, maps each page to a banner by modulo, and starts deep inside that range
 * so the user can swipe both ways. A page-change listener moves the focused dot. startTime drives
 * a Timer that advances the pager on the UI thread; touching the pager stops the timer and lifting
 * the finger restarts it. Tapping a banner opens a goods detail, a column list or a web page,
 * chosen by its type.
 */
package com.seldefen.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.seldefen.app.AppConstants;
import com.seldefen.app.bean.Banner;
import com.seldefen.app.bean.Goods;
import com.seldefen.app.common.BitmapManager;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.enums.BannerType;
import com.seldefen.app.ui.CustomWebviewActivity;
import com.seldefen.app.ui.GoodsDetailActivity;
import com.seldefen.app.ui.SingleColumnActivity;
import com.umeng.analytics.MobclickAgent;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 封装的轮播图
 * 
 */
public class ImageScrollLayout extends RelativeLayout {

	private Context mContext;
	private View view;
	private ViewPager scrollViewPager;
	private LinearLayout ovalLayout;
	/**
	 * Serves as both the first delay and the period of the Timer; 0 also stops setData from adding
	 * the touch pause listener.
	 */
	private int mScrollTime = 4000; // 切换间隔（毫秒）
	private List<Banner> bannerList;
	/**
	 * curIndex and oldIndex are banner positions from 0 to size-1, not pager positions.
	 */
	private int curIndex = 0; // 当前显示的是第几页
	private int oldIndex = 0;// 前一个页面
	private ImgScrollPagerAdapter scrollPagerAdapter;

	public ImageScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public ImageScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private BitmapUtils bitmapUtils;
	
	/**
	 * The inflated layout becomes the single child filling this layout, and the pager and dot row
	 * are looked up inside it.
	 */
	private void init(Context context) {
		this.mContext = context;
		bitmapUtils = new BitmapUtils(mContext);
		view = LayoutInflater.from(context).inflate(R.layout.image_scroll_layout, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addView(view, lp);
		scrollViewPager = (ViewPager) view.findViewById(R.id.image_scroll_view_pager);
		ovalLayout = (LinearLayout) view.findViewById(R.id.oval_layout);
	}

	/**
	 * 设置轮播间隔时间
	 * 
	 * @param scrollTime
	 */
	public void setScrollTime(int scrollTime) {
		this.mScrollTime = scrollTime;
	}

	/**
	 * 填充轮播数据
	 * 
	 * @param bList
	 */
	public void setData(List<Banner> bList) {
		// A null or empty list is ignored and the current banners stay.
		if (bList != null && bList.size() > 0) {
			// 清掉之前的数据
			if (bannerList != null && bannerList != bList && bannerList.size() > 0) {
				bannerList.clear();
			}
			// 再填充新的数据
			this.bannerList = bList;
			// 初始化椭圆点
			setOvalLayout(bannerList.size());
			scrollPagerAdapter = new ImgScrollPagerAdapter(bannerList);
			scrollViewPager.setAdapter(scrollPagerAdapter);
			// 手动触摸后暂停一段时间，之后再继续轮播
			if (mScrollTime != 0 && bannerList.size() > 1) {
				scrollViewPager.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							startTime();
						} else {
							stopTime();
						}
						return false;
					}
				});
			}

			if (bannerList.size() > 1) {
				// With 3 banners this selects page 30; 30 % 3 = 0, so the first banner and the
				// first dot stay in step while leaving room to swipe left.
				scrollViewPager.setCurrentItem(bannerList.size() * 10); // 默认初始为bannerList长度的10倍
			}
		}
	}

	/**
	 * 设置椭圆点个数
	 * 
	 * @param count
	 */
	private void setOvalLayout(int count) {
		// Needs a count of at least 1 because dot 0 is focused unconditionally; setData guarantees
		// this.
		LayoutInflater inflater = LayoutInflater.from(mContext);
		ovalLayout.removeAllViews();
		for (int i = 0; i < count; i++) {
			ovalLayout.addView(inflater.inflate(R.layout.oval_item_layout, null));
		}
		ovalLayout.getChildAt(0).findViewById(R.id.ad_item_v)
				.setBackgroundResource(R.drawable.oval_focused);
		oldIndex = 0;
		
		// Registered again on every setData call, replacing the previous listener; it reads the
		// field bannerList, so it follows the latest data.
		scrollViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// E.g. with 3 banners page 31 maps to dot 1; the previous dot is reset first, then
				// the new one is focused.
				curIndex = position % bannerList.size();// 要对可切换的页面总数求余数
				ovalLayout.getChildAt(oldIndex).findViewById(R.id.ad_item_v)
						.setBackgroundResource(R.drawable.oval_normal);
				ovalLayout.getChildAt(curIndex).findViewById(R.id.ad_item_v)
						.setBackgroundResource(R.drawable.oval_focused);
				oldIndex = curIndex;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * 开启定时器，切换图片
	 */
	Timer timer;

	/**
	 * Cancels any running timer first, so repeated calls never stack timers; the tick is posted
	 * through Activity.runOnUiThread, so the context given to the constructor must be an Activity.
	 */
	public synchronized void startTime() {
		stopTime();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (scrollPagerAdapter != null) {
							// Wraps only at the last page of the count; with one banner the count
							// is 1, so each tick just resets to page 0 without animation.
							if ((scrollViewPager.getCurrentItem() + 1) == scrollPagerAdapter.getCount()) {
								scrollViewPager.setCurrentItem(0, false);
							} else {
								scrollViewPager.setCurrentItem(scrollViewPager.getCurrentItem() + 1, true);
							}
						}
					}
				});
			}
		}, mScrollTime, mScrollTime);
	}

	/**
	 * 停掉定时器
	 */
	public void stopTime() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private class ImgScrollPagerAdapter extends PagerAdapter {

		private List<Banner> banners;

		private ImgScrollPagerAdapter(List<Banner> list) {
			this.banners = list;
		}

		/**
		 * banner为1时，不允许左右切换
		 */
		@Override
		public int getCount() {
			// One banner gives a count of 1, so it cannot be swiped; any other size gives a
			// practically endless pager.
			return banners.size() == 1 ? banners.size() : Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
		

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = LayoutInflater.from(mContext).inflate(R.layout.image_view_layout, container, false);
			ImageView iv = (ImageView) layout.findViewById(R.id.iv);
			// 根据配置长宽计算获得真实的position,否则会越界，因为getCount返回的最大值为Integer.MAX_VALUE
			int realPosition = position % banners.size();
			final Banner banner = banners.get(realPosition);
			String imageUrl = banner.getCover();
			
			// The image loads asynchronously into the view through the BitmapUtils created in
			// init.
			bitmapUtils.display(iv, imageUrl, new BitmapManager.TopBitmapLoadCallBack(mContext));
			
			container.addView(layout, 0);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LogUtils.d("banner type " + banner.getType().toString());
					// Types other than GOODS, LIST and LINKIN do nothing on tap.
					if (banner.getType() == BannerType.GOODS) {
						// Only the id is filled in; the detail screen receives this partial Goods
						// together with where it was started from.
						Goods g = new Goods();
						g.setId(banner.getId());
						Intent intent = new Intent();
						intent.setClass(mContext, GoodsDetailActivity.class);
						intent.putExtra("detailStartFrom", AppConstants.DetailStartFrom.SCROLL_IMAGE);
						intent.putExtra("detailStartGoods", g);
						mContext.startActivity(intent);
					} else if (banner.getType() == BannerType.LIST) {
						Intent intent = new Intent();
						intent.setClass(mContext, SingleColumnActivity.class);
						String url = "http://api.mall.example/v2/banner/list?id=" + banner.getId();
						intent.putExtra("url", url);
						intent.putExtra("title", banner.getTitle());
						mContext.startActivity(intent);
					} else if (banner.getType() == BannerType.LINKIN) {
						// A LINKIN banner whose link fails StringUtils.isUrl is ignored; a valid
						// one is logged as an analytics event with an empty parameter map before
						// the web page opens.
						if(StringUtils.isUrl(banner.getLinkUrl()))
						{
							String clickEventId="bannerLinkInClick";
							HashMap<String, String> map = new HashMap<String, String>();
							MobclickAgent.onEvent(mContext, clickEventId, map);
							Intent intent = new Intent(mContext, CustomWebviewActivity.class);
							intent.putExtra("url", banner.getLinkUrl());
							intent.putExtra("title", banner.getTitle());
							mContext.startActivity(intent);
						}
					}

				}
			});
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page view itself is the key object returned by instantiateItem, which is why
			// isViewFromObject compares by identity.
			container.removeView((View) object);
		}

	}
}
