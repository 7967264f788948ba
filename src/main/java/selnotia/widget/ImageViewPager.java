/*
 * A ViewPager whose touch interception is switched by setInterceptFlag. While the flag is false
 * (the default) it returns false, so every touch goes to the child views and none is taken for
 * paging.
 */
package selnotia.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageViewPager extends ViewPager {
	public String tag = "ImageViewPager";

	protected boolean bIntercept = false;

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!bIntercept) {
			return false;
		} else {

			return super.onInterceptTouchEvent(ev);
		}
	}

	public void setInterceptFlag(boolean bFlag) {
		this.bIntercept = bFlag;
	}

}
