/*
 * ViewPager whose swipe paging can be switched off. While the flag is false, touches go to the
 * child views and the pager never takes the gesture, so setInterceptFlag(true) is required to
 * allow swiping.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageViewPager extends ViewPager
{
	public String tag = "ImageViewPager";
	// 为false时不拦截触摸事件，禁止滑动切换页面
	protected boolean bIntercept = false;
	
	public ImageViewPager(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if(bIntercept) return super.onInterceptTouchEvent(event);
		else return false;
	}
	
	public void setInterceptFlag(boolean bFlag)
	{
		bIntercept = bFlag;
	}
}
