/*
 * Stand-in for the launcher-grid library's pager (com.ljp.laucher.util.ScrollLayout): its children are
 * pages a screen wide, side by side; a sideways swipe (or snapToScreen) moves to the next or
 * previous page, which becomes Configure.curentPage and is reported to the PageListener.
 */
package com.ljp.laucher.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ScrollLayout extends ViewGroup {
    private int curScreen = 0;
    private PageListener pageListener;
    private float downX;
    private float lastX;
    private boolean dragging;
    private final int touchSlop;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        scrollTo(curScreen * width, 0);
    }

    /** Moves to page whichScreen (clamped to the pages there are). */
    public void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        boolean moved = whichScreen != curScreen;
        curScreen = whichScreen;
        Configure.curentPage = curScreen;
        // The page is set at once here, with no animation; the library's pager moves to it
        // smoothly with a Scroller.
        scrollTo(curScreen * getWidth(), 0);
        if (moved && pageListener != null) {
            pageListener.page(curScreen);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !Configure.isEditing
                && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (lastX - ev.getX()), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = ev.getX() - downX;
                dragging = false;
                if (dx < -getWidth() / 4f) {
                    snapToScreen(curScreen + 1);
                } else if (dx > getWidth() / 4f) {
                    snapToScreen(curScreen - 1);
                } else {
                    scrollTo(curScreen * getWidth(), 0);
                }
                return true;
        }
        return true;
    }

    public interface PageListener {
        void page(int page);
    }
}
