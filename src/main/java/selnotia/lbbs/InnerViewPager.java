/*
 * A ViewPager that claims a touch gesture for itself when its motion is at least as horizontal as
 * vertical. onInterceptTouchEvent feeds each event to a GestureDetector whose listener compares
 * scroll distances or fling velocities; a true result intercepts, otherwise the decision falls
 * back to ViewPager's own interception.
 */
package selnotia.lbbs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import selnotia.util.MyLog;

public class InnerViewPager extends ViewPager {
	public String tag = "InnerViewPager";
    
    public InnerViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // A zero fading edge length removes the edge fade drawn at the pager's sides.
        setFadingEdgeLength(0);
    }
    
    /**
     * Built in a field initializer, which runs before the constructor body; the detector returns
     * whatever the listener's callbacks return.
     */
    private GestureDetector mGestureDetector = new GestureDetector(
            new XScrollDetector());
    View.OnTouchListener mGestureListener;
    
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
    	MyLog.d(tag, "into onInterceptTouchEvent");
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }
    
    // Intercepts touches whose movement is at least as horizontal as vertical
    class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                final float distanceX, final float distanceY) {
        	
        	boolean ret = true;
        	MyLog.d(tag, "Y:" + distanceY + "\nX:" + distanceX);
        	// A tie counts as horizontal: distanceX 10 and distanceY -4 give 4 <= 10, so the pager
        	// intercepts.
        	if (Math.abs(distanceY) <= Math.abs(distanceX)) {
        		MyLog.d(tag, "竖向滚动！");
        		ret = true;
        	} else {
        		MyLog.d(tag, "横向滚动！");
        		ret = false;
        	}
        	
        	return ret;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean ret = true;
        	MyLog.d(tag, "Y:" + velocityY + "\nX:" + velocityX);
        	if (Math.abs(velocityY) <= Math.abs(velocityX)) {
        		MyLog.d(tag, "竖向滚动！");
        		ret = true;
        	} else {
        		MyLog.d(tag, "横向滚动！");
        		ret = false;
        	}
        	
        	return ret;
        }
    }
}
