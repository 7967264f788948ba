/*
 * ViewPager that decides whether its parent may intercept touches, based on a header-visible flag
 * set by its owner.
 */
package com.eltevio.seldefen.widget.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.eltevio.seldefen.widget.CustomScrollView;

public class CustomSVVP extends ViewPager {

	private float xLast,yLast;
	private float xDistance,yDistance;
	private CustomScrollView sv;
	private boolean isShowHead = true;
	/**ScrollView是否已经滑动到最顶部了
	 * 
	 */
	private boolean isTop = true;
	public CustomSVVP(Context context) {
		super(context);
	}
	
	public CustomSVVP(Context context,AttributeSet attrs){
		super(context, attrs);
	}
	
	public void setSv(CustomScrollView sv){
		this.sv = sv;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean b = true;
		// With the header shown the parent may intercept and paging follows normal ViewPager
		// rules; with it hidden the parent is blocked and true is returned, so this pager takes
		// every gesture from its children.
		if(this.isShowHead){
			getParent().requestDisallowInterceptTouchEvent(false);
			b = super.onInterceptTouchEvent(ev);
		}else{
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return b;
	}
	
	/**是否显示了头部标题
	 * 
	 * @param isShowHead
	 */
	public void setShowHead(boolean isShowHead){
		this.isShowHead = isShowHead;
	}
	
	public void setTop(boolean isTop){
		this.isTop = isTop;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Once this pager handles a gesture, the parent is blocked from intercepting for the rest
		// of it.
		getParent().requestDisallowInterceptTouchEvent(true);

		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
