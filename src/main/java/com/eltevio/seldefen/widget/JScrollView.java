/*
 * Reports the vertical scroll offset to a listener during touch and after the finger lifts while
 * the view keeps moving. ACTION_UP schedules a handler message that reads getScrollY, reports it,
 * and polls again 5 ms later. Polling stops once a reading equals the one before it. lastScrollY
 * is shared between onTouchEvent and the handler.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 
 * 监听scollview滚动条的滚动
 *
 */
public class JScrollView extends ScrollView{

	private int lastScrollY;
	private OnScrollListener onScrollListener;
	
	/**
	 * 滚动监听
	 */
	public interface OnScrollListener{
		/**
		 * 当滚动时调用
		 * 
		 * @param scrollY
		 *            当前的Y滚动距离
		 */
		public void onScroll(int scrollY);
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// The offset is reported even when polling stops, so the listener always receives the
			// resting position. A Handler built without a looper binds to the constructing
			// thread's looper.
			int scrollY = JScrollView.this.getScrollY();
            //此时的距顶部距离与5毫秒前距离顶部的距离进行比较。   
            //如果两者相等 则可以认定ScrollView不在滑动  
            if(lastScrollY != scrollY){  
                lastScrollY = scrollY;  
                handler.sendMessageDelayed(handler.obtainMessage(), 5);  
            }  
			if(onScrollListener != null){
                onScrollListener.onScroll(scrollY);  
            }
		};
	};
	
	
	public JScrollView(Context context, AttributeSet attrs, int defStyle) {   
        super(context, attrs, defStyle);   
        
    }  
  
    public JScrollView(Context context, AttributeSet attrs) {   
        super(context, attrs, 0);   
    }   
  
    public JScrollView(Context context) {   
        super(context);   
    }   

    public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}
    
    @Override  
    public boolean onTouchEvent(MotionEvent ev) {  
        if(onScrollListener!=null){  
            lastScrollY=this.getScrollY();  
            onScrollListener.onScroll(lastScrollY);  
        }  
        switch(ev.getAction()){  
        case MotionEvent.ACTION_UP:  
            // The first poll runs 20 ms after release. If the offset still equals the value stored
            // at the last touch event, only one report is made and polling ends.
            handler.sendMessageDelayed(handler.obtainMessage(), 20);  
            break;  
        }  
        return super.onTouchEvent(ev);  
    }  
    
}
