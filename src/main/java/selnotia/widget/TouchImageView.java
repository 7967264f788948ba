/*
 * Lets an ImageView be dragged with one finger and resized with two by moving its own layout frame
 * rather than applying an image matrix. onTouchEvent tracks a mode: ACTION_DOWN starts DRAG, and a
 * second pointer more than 10 px from the first switches to ZOOM. ACTION_MOVE then either
 * repositions the view through setPosition or grows or shrinks it by a fixed fraction through
 * setScale. On ACTION_UP the view is centered or pinned against the screen size found in init,
 * enlarged toward the screen width and animated back from its old offset. An optional
 * TouchImageLisenter is asked about neighbouring images and receives focusScroll or noFocusScroll
 * calls.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

public class TouchImageView extends ImageView {

	public static String tag = "TouchImageView-TAG";
	
	/**
	 * NONE, DRAG and ZOOM are values of mode; BIGGER and SMALLER are only used as setScale flags.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int BIGGER = 3;
	static final int SMALLER = 4;
	private int mode = NONE;

	/**
	 * Finger spacing at the last applied zoom step; each move compares the new spacing with it.
	 */
	private float beforeLenght;
	private float afterLenght;

	/**
	 * Offset of the first touch from the view's left and top, so a drag keeps that point under the
	 * finger.
	 */
	private int start_x;	
	private int start_y;

	/**
	 * Last raw touch position; the dragged view's new left and top are this minus start_x and
	 * start_y.
	 */
	private int stop_x;
	private int stop_y;
	
	/**
	 * Bounds used for centering, clamping and the minimum zoom width; a 0 passed to init is
	 * replaced there.
	 */
	private int screenW;
	private int screenH;

	private TranslateAnimation trans;
	

	
	
	/**
	 * Fraction of the current size added to or removed from each side per zoom step. With width
	 * 500, one BIGGER step moves each side by 20 px, giving 540.
	 */
	public final float scale = 0.04f;
	
	protected Context context = null;
	
	/**
	 * When false, onTouchEvent returns false and ignores every touch.
	 */
	boolean bTouchMove = true;
	
	public void setTouchMove(boolean bFlag){
		bTouchMove = bFlag;
	}
	
	
	public TouchImageView(Context context) {
		super(context);
		init(context, 0, 0);
	}
	
	/**
	 * w and h override the screen size; 0 for either falls back to the ScreenUtil values.
	 */
	public TouchImageView(Context context, int w, int h) {
		super(context);
		init(context, w, h);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, 0, 0);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context, 0, 0);
	}

	public void init(Context context, int w, int h) {
		this.context = context;
		setPadding(0,0,0,0);
		screenW = w;
		screenH = h;
		// The first fallback is ScreenUtil's static size. If that is also 0 and the context is an
		// Activity, the size is read from the Activity.
		if(screenW == 0 ||  screenH == 0){
			screenW = ScreenUtil.SCREEN_WIDTH;
			screenH = ScreenUtil.SCREEN_HEIGHT;
		}
		if((screenW == 0 || screenH == 0) && context instanceof Activity){
			screenW = ScreenUtil.getScreenWidth((Activity)context);
			screenH = ScreenUtil.getScreenHeight((Activity)context);
		}
	}

	
    /**
     * Distance between the first two pointers; needs at least two pointers down, because getX(1)
     * reads the second index.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y); 
    } 
    
    public void setBigger(double scale){
        setScale((float)scale,BIGGER);
    }


    public void setSmaller(double scale){
        setScale((float)scale,SMALLER);
    }
    
    //设置图片的大小
    private void setScale(float temp,int flag){
    	
    	// newW estimates the width after one shrink step. When it would reach screenW or less, the
    	// view is instead snapped to left 0 and exactly screenW wide, and its height is cut by the
    	// same fraction about its center. With width 1050, height 700 and screenW 1000: moveW 50,
    	// f about 0.0476, moveH 33, so top moves down 16 and bottom up 16.
    	int newW = getWidth() - (int)(2*temp*getWidth());
    	if( flag == SMALLER && newW <= screenW){
			MyLog.d(tag,"into small than screenW");
        	int moveW = (int)((double)getWidth()-screenW);
        	float f = (float)moveW/getWidth();
        	int moveH = (int)(f*getHeight());
        	setFrame(0, getTop()+moveH/2 , screenW, getTop()+getHeight()-moveH/2);
        	// Snapping to the screen width calls focusScroll; every other scale step calls
        	// noFocusScroll.
        	if(touchImgLisenter != null) touchImgLisenter.focusScroll();
        }else{
        	
        	if (flag == BIGGER) {
        		// Each side moves by the truncated width*temp or height*temp, so the total size
        		// changes by twice that.
        		setFrame(getLeft() - (int) (getWidth() * temp), getTop() 
        				- (int) (getHeight() * temp), getRight()
        				+ (int) (getWidth() * temp), getBottom()
        				+ (int) (getHeight() * temp));
        	} else if (flag == SMALLER) {
        		setFrame(getLeft() + (int) (getWidth() * temp), getTop()
        				+ (int) (getHeight() * temp), getRight()
        				- (int) (getWidth() * temp), getBottom()
        				- (int) (getHeight() * temp));
        	}
        	
        	if(touchImgLisenter != null) touchImgLisenter.noFocusScroll();
        }
    }
    
    /**
     * havePre and haveNext are asked when a proposed frame reaches a screen edge; focusScroll and
     * noFocusScroll are called from setScale and moveMyImageView.
     */
    public interface TouchImageLisenter{
    	boolean havePre();
    	boolean haveNext();
    	void    focusScroll();
    	void    noFocusScroll();
    } 

    TouchImageLisenter touchImgLisenter = null;
    
    public void setTouchImageLisenter(TouchImageLisenter l){
    	touchImgLisenter = l;
    }
    
	/**
	 * The new frame is applied only when moveMyImageView returns false.
	 */
	private void setPosition(int left,int top,int right,int bottom){
		if(!moveMyImageView(left,top,right,bottom))
			layout(left,top,right,bottom);//移动图片
	}
	
	/**
	 * Without a listener this returns false, so the view always moves. With a listener it returns
	 * true whenever the proposed left is 0 or more, or the proposed right is screenW or less. In
	 * those cases focusScroll runs only if havePre or haveNext reports a neighbour.
	 */
	boolean moveMyImageView(int left,int top,int right,int bottom){
    	boolean ret = false;

    	if(touchImgLisenter != null ){
    		if( left >= 0){
    			if(!touchImgLisenter.havePre()){
    				ret = false;
    			}else{
    				touchImgLisenter.focusScroll();
    			}
    			ret = true;
    		}else if( right <= screenW ){
    			if( !touchImgLisenter.haveNext()){
    				ret = false;
    			}else{
    				touchImgLisenter.focusScroll();
    			}
    			ret = true;
    		}
    	}
    	
    	return ret;
	}
	
	
	 
	public boolean getNeedFocus(){
		if(getWidth() > screenW) return true;
		return false;
	}
	
	//布局复位(多重布局-父配局+宽度出界)
	public void resetView(){
		// Centers the view vertically, then clamps a view wider than the screen horizontally,
		// grows it, and animates from the old offset. Unlike ACTION_UP, it never consults the
		// listener and allows up to ten growth steps instead of nine.
		int left = getLeft();
		int top = (int)((screenH-getHeight())/2.0);
        int disX = 0;
        int disY = getTop()-top;
      
        
        layout(getLeft(), top, getRight(), top+getHeight());
        
        if(getWidth() <= screenW){
        	left = (int)((screenW-getWidth())/2.0);
        	disX = getLeft()-left;
        }else{
        	// X2 is the right edge minus screenW. With width 1200, screenW 1000 and left -300, X2
        	// is -100, so the view is pinned to right 1000 with disX -100.
        	int X1 = getLeft();
        	int X2 = getWidth()-screenW+getLeft();
        	if(X1 > 0){
        		disX = X1;
        		layout(0, getTop(), 0+getWidth(), getBottom());
        	}else if(X2 < 0){
        		disX = X2;
        		layout(screenW-getWidth(), getTop(), screenW, getBottom());
        	}
         }
        
        int iCnt = 0;
        // Grows the view until it is at least 100 px tall and as wide as the screen. The step cap
        // stops the loop for a zero-sized view, which setScale cannot enlarge.
        while( (getHeight() < 100 || getWidth() < screenW) && ++iCnt<=10)
        	setScale(scale,BIGGER);
       
        if(disX != 0 || disY != 0){
        	// The dis values are old position minus new, so the animation starts at the old place
        	// and slides to 0 over 500 ms instead of jumping.
        	trans = new TranslateAnimation(disX, 0, disY, 0);
 			trans.setDuration(500);//动画时间
 			startAnimation(trans);//开始动画
        }
         
         
	}
	
	
	@Override
	public boolean onTouchEvent( MotionEvent event) {
		boolean ret = true;
		if(!bTouchMove) return false;
		// ACTION_MASK strips the pointer index, so multi-touch events match these cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	mode = DRAG;
            stop_x = (int) event.getRawX();
            stop_y = (int) event.getRawY();
            start_x = stop_x - getLeft();
            start_y = stop_y - getTop();

            if( event.getPointerCount() == 2){
                beforeLenght = spacing(event);
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger starts zooming only if it lands more than 10 px from the first.
            if(spacing(event) > 10f){
                mode = ZOOM;
                beforeLenght = spacing(event);
            }
            break;
        // Lifting either finger of a pinch sets NONE, and moves are ignored until the next
        // ACTION_DOWN.
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            break;
        case MotionEvent.ACTION_UP:       
        	int left = 0;
        	int  disX = 0,  disY=0;
              
        	// A view no taller than the screen is centered. A taller view with a gap at the top
        	// (Y1 > 0) or at the bottom (Y2 < 0) has that edge pinned to the screen.
        	if(getHeight() <= screenH){
        		left = (int)((screenH-getHeight())/2.0);
        		disY = getTop()-left;
        		layout(getLeft(), left,getRight(),  getHeight()+left);
        	}else{
        		int Y1 = getTop();
            	int Y2 = getHeight()-screenH+getTop();	
            	if(Y1 > 0){
            		disY = Y1;
            		layout(getLeft(), 0, getRight(), getHeight());
            	}else if(Y2 < 0){
            		disY = Y2;
            		layout(getLeft(), screenH - getHeight(), getRight(), screenH);
            	}
        	}
        	
        	//x轴
        	if(getWidth() <= screenW){
        		left = (int)((screenW-getWidth())/2.0);
        		disX = getLeft()-left;
        		// Horizontal centering goes through setPosition, so with a listener attached
        		// moveMyImageView can prevent it.
        		setPosition(left, getTop(), left+getWidth(), getBottom());
        	}else{
        		int X1 = getLeft();
            	int X2 = getWidth()-screenW+getLeft();
            	if(X1 > 0){
            		disX = X1;
            		layout(0, getTop(), 0+getWidth(), getBottom());
            	}else if(X2 < 0){
            		disX = X2;
            		layout(screenW-getWidth(), getTop(), screenW, getBottom());
            	}
        	}
        	
        	int iCnt = 0;
        	while( (getHeight() < 100 || getWidth() < screenW) && ++iCnt<10)
            	setScale(scale,BIGGER);
        	
        	if(disX != 0 || disY != 0){
        		trans = new TranslateAnimation(disX, 0, disY, 0);
        			trans.setDuration(500);//动画时间
        			startAnimation(trans);//开始动画
        	}
         
            mode = NONE;
            break;
        case MotionEvent.ACTION_MOVE: 
        	if(mode == DRAG){ 
              // The frame uses the position stored at the previous event, and only then is the
              // current one stored, so the view trails the finger by one event.
              setPosition(stop_x - start_x,stop_y - start_y,stop_x + getWidth() - start_x,stop_y - start_y + getHeight());
              stop_x = (int) event.getRawX();
              stop_y = (int) event.getRawY();
              break;
            }else if (mode == ZOOM) { 
                //两点触屏，放大，缩小
                if (spacing(event) > 10f) {
                    afterLenght = spacing(event);
                    float gapLenght = afterLenght - beforeLenght;
                    // Spacing changes of 5 px or less are ignored, and zoom in either direction
                    // stops once the view is 70 px wide or narrower. beforeLenght advances only
                    // after a step, so small moves add up until one counts.
                    if (gapLenght == 0) {
                    }else if(Math.abs(gapLenght) > 5f){
                    	if(getWidth() > 70){
                    		if(gapLenght > 0){
                    			setScale(scale,BIGGER);
                    		}else{
                    			setScale(scale,SMALLER);
                    		}
                    		beforeLenght = afterLenght;
                    	}			
                    }
                    
                }
            }
            break; 
        }    
		// The event is always consumed unless touch handling is disabled.
		return ret;
	}
 	 


}
