package selnotia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/** A ScrollView that can be told not to take touches, so its content scrolls by itself. */
public class MyScrollView extends ScrollView {

	boolean intercept = true;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterceptFlag(boolean bFlag) {
		intercept = bFlag;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return intercept && super.onInterceptTouchEvent(ev);
	}
}
