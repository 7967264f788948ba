/*
 * Scroll view that takes over a touch gesture from its children only when the drag is at least as
 * vertical as horizontal. Horizontal swipes stay with the child views. The decision comes from a
 * GestureDetector fed every intercepted event.
 */
package selnotia.lbbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import selnotia.util.MyLog;

public class PagerScrollView extends ScrollView {
    public String tag = "PagerScrollView";

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;

    public PagerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(new YScrollDetector());
        setFadingEdgeLength(0);
        
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        // super keeps ScrollView's own touch tracking up to date, but only the detector decides
        // interception; a down event alone returns false.
        return mGestureDetector.onTouchEvent(ev);
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        		boolean  tmp = false;
        	
            	MyLog.d(tag, "X:"+ distanceX + "\nX:" + distanceY);
            	// Equal distances count as vertical.
            	if(Math.abs(distanceY) >= Math.abs(distanceX)) 
            	{
            		MyLog.d(tag, "竖向滚动！");
            		tmp = true;
            	}else{
            		MyLog.d(tag, "横向滚动！");
            	}
            
            return tmp;
        }
    }
}
