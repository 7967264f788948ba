/*
 * Row of page-indicator dots: one small image per page, the current one drawn as page_white and
 * the rest as page_gray. setPageInfo clamps the page count and current index, then rebuilds every
 * dot, while setPno only recolors the existing dots. The constructors call init while the count is
 * still 0, so nothing shows until setPageInfo runs.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixmerel.tools.utils.ScreenUtil;

import selnotia.seldefen.R;

public class PageLinearLayout extends LinearLayout {

	Context context = null;
	
	int iNowPno = 0;
	
	int iPageSize = 0;
	
	ImageView pageImgs[] = null;
	
	LinearLayout.LayoutParams params = null;
	
	/**
	 * Dot size and side margins in dp; init converts them to pixels.
	 */
	int imgWidth = 6;
	int imgHeight = 6;
	
	int leftMargin = 5;
	int rightMargin = 5;
	
	int ON_RID = R.drawable.page_white;
	int OFF_RID = R.drawable.page_gray;
	
	public PageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public PageLinearLayout(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	void init(){		
		if(iPageSize>0){		
			params = new LinearLayout.LayoutParams(
						ScreenUtil.dip(context, imgWidth), 
						ScreenUtil.dip(context, imgHeight));//新建一个线性布局容器，并描述子View的宽和高
			
			params.leftMargin = ScreenUtil.dip(context, leftMargin);
			params.rightMargin =  ScreenUtil.dip(context, rightMargin);
			
			// Old dots are removed first so repeated rebuilds do not pile up. All dots share one
			// LayoutParams.
			removeAllViews();
			pageImgs = new ImageView[iPageSize];
			for(int i = 0; i < iPageSize; i ++){
				pageImgs[i] = new  ImageView(context);
				pageImgs[i].setBackgroundResource(OFF_RID);	
				
				addView(pageImgs[i], params);
			}
			
			
			if(iNowPno >=0 && iNowPno < pageImgs.length) 
					pageImgs[iNowPno].setBackgroundResource(ON_RID);	
		}
	}
	
	public void setPageInfo(int pageSize, int now){
		iPageSize = pageSize;
		iNowPno = now;
		
		// Clamping example: (3, 7) gives 3 pages with index 2. (-1, 4) gives 0 pages with index
		// -1, then 0, and init builds nothing.
		iPageSize = iPageSize <=0?0: iPageSize;
		iNowPno = iNowPno >= iPageSize? iPageSize - 1: iNowPno;
		iNowPno = iNowPno >= 0? iNowPno: 0;
		
		init();
	}
	
	public void setPno(int iNow){
		iNowPno = iNow;
		// With 3 pages, setPno(5) selects 2 and a negative value selects 0. Only the colors
		// change; the dots are not rebuilt.
		iNowPno = iNowPno >= iPageSize? iPageSize - 1: iNowPno;
		iNowPno = iNowPno < 0? 0: iNowPno;
		
		if(iPageSize > 0 && pageImgs != null)
		{
			for(int i = 0; i < iPageSize; i ++){
				pageImgs[i].setBackgroundResource(OFF_RID);
			}
			if(iNowPno >=0 && iNowPno < pageImgs.length) 
				pageImgs[iNowPno].setBackgroundResource(ON_RID);	
		}
	}
}
