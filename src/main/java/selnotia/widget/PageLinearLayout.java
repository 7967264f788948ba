/*
 * Draws a row of page-indicator dots, one ImageView per page. The current page uses the ON_RID
 * background and every other page uses OFF_RID. setPageInfo clamps its inputs and rebuilds the
 * whole row through init, while setPno only recolours the existing dots. The constructors build
 * nothing, because iPageSize starts at 0.
 */
package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import selnotia.seldefen.R;
import selnotia.util.ScreenUtil;

public class PageLinearLayout extends LinearLayout{

	Context context = null;
	int iNowPno = 0;
	int iPageSize = 0;
	ImageView[] pageImgs = null;
	
	LinearLayout.LayoutParams params = null;
	/**
	 * Dot size and side margins are in dip and are converted by ScreenUtil.dip when the row is
	 * built.
	 */
	int imgWidth = 6;
	int imgHeight = 6;
	int leftMargin = 5;
	int rightMargin = 5;
	
	int ON_RID = R.drawable.page_white;
	int OFF_RID = R.drawable.page_gray;
	
	public PageLinearLayout(Context context) {
		super(context);
		this.context = context;
		init();
	}
	public PageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Rebuilds from scratch: removeAllViews drops any earlier dots, so calling it again does not
	 * duplicate them. With zero pages it leaves the current children untouched.
	 */
	void init(){
		if(iPageSize > 0){
			params = new LinearLayout.LayoutParams(
					ScreenUtil.dip(context, imgWidth), 
					ScreenUtil.dip(context, imgHeight)
					);
			params.leftMargin = ScreenUtil.dip(context, leftMargin);
			params.rightMargin = ScreenUtil.dip(context, rightMargin);
			
			removeAllViews();
			pageImgs = new ImageView[iPageSize];
			for(int i = 0; i < iPageSize; ++i){
				pageImgs[i] = new ImageView(context);
				pageImgs[i].setBackgroundResource(OFF_RID);
				this.addView(pageImgs[i], params);
			}
			if(iNowPno >= 0 && iNowPno < pageImgs.length){
				pageImgs[iNowPno].setBackgroundResource(ON_RID);
			}
		}
	}//! init
	
	/**
	 * Negative sizes become 0, and the current page is clamped into 0 to size-1. For example, (5,
	 * 7) becomes page 4, and (0, 3) first gives -1 and then 0, so init builds nothing.
	 */
	public void setPageInfo(int pageSize, int now){
		iPageSize = pageSize;
		iNowPno = now;
		iPageSize = iPageSize <= 0 ? 0: iPageSize;
		iNowPno = iNowPno >= iPageSize ? iPageSize - 1 : iNowPno;
		iNowPno = iNowPno >= 0 ? iNowPno : 0;
		init();
	}//! setPageInfo
	
	/**
	 * Does nothing until setPageInfo has built the dots. The clamping uses the same range as
	 * setPageInfo.
	 */
	public void setPno(int iNow){
		iNowPno = iNow;
		iNowPno = iNowPno >= iPageSize ? iPageSize - 1 : iNowPno;
		iNowPno = iNowPno < 0 ? 0 : iNowPno;
		
		if(iPageSize > 0 && pageImgs != null){
			for(int i = 0; i< iPageSize; i++){
				pageImgs[i].setBackgroundResource(OFF_RID);
			}
			
			if(iNowPno >= 0 && iNowPno < pageImgs.length){
				pageImgs[iNowPno].setBackgroundResource(ON_RID);
			}
		}
	}//! setPno
}
