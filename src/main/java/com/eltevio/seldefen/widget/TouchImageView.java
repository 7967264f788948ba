/*
 * Image view that the user can drag with one finger and pinch-zoom with two, moving and resizing
 * itself by rewriting its own frame and layout. onTouchEvent runs a small mode machine (NONE,
 * DRAG, ZOOM). Drags go through setPosition, which asks moveMyImageView whether an edge was hit,
 * and pinches call setScale in fixed 4% steps. On finger lift, and in resetView, the view is
 * recentred or snapped back inside the screen size that init found, grown toward screen width, and
 * slid from its old spot by a TranslateAnimation. An optional TouchImageLisenter is told about
 * edge hits and scale changes.
 */
package com.eltevio.seldefen.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ixmerel.tools.utils.ScreenUtil;

public class TouchImageView extends ImageView {

    public static String tag = "TouchImageView-TAG";
    /**
     * screenW and screenH are the bounds used for centring and clamping; start_x/start_y hold the
     * finger's offset from the view's top-left at touch down, and stop_x/stop_y hold the last raw
     * finger position.
     */
    private int screenW, screenH, start_x, start_y, stop_x, stop_y;
    /**
     * NONE, DRAG and ZOOM are gesture modes kept in mode; BIGGER and SMALLER are only used as
     * flags for setScale.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int BIGGER = 3;
    static final int SMALLER = 4;
    /**
     * Zoom step size: each step moves every edge by 4% of the current size, so the width changes
     * by 8% per step.
     */
    public final float scale = 0.04f;
    private int mode = NONE;
    private TranslateAnimation trans;
    /**
     * Finger spacing at the last applied zoom step and at the current move event.
     */
    private float beforeLenght, afterLenght;


    /**
     * When false, onTouchEvent returns false at once, so touches fall through to the parent.
     */
    boolean bTouchMove = true;
    TouchImageLisenter touchImgLisenter = null;

    public TouchImageView(Context context) {
        super(context);
        init(context, 0, 0);
    }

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


    public void setTouchMove(boolean bFlag) {
        bTouchMove = bFlag;
    }

    protected Context context = null;

    /**
     * Size fallback chain: explicit w and h first; if either is zero, the static ScreenUtil
     * values; if still zero and the context is an Activity, the values ScreenUtil reads from that
     * Activity.
     */
    public void init(Context context, int w, int h) {
        this.context = context;
        setPadding(0, 0, 0, 0);
        screenW = w;
        screenH = h;
        if (screenW == 0 || screenH == 0) {
            screenW = ScreenUtil.SCREEN_WIDTH;
            screenH = ScreenUtil.SCREEN_HEIGHT;
        }
        if ((screenW == 0 || screenH == 0) && context instanceof Activity) {
            screenW = ScreenUtil.getScreenWidth((Activity) context);
            screenH = ScreenUtil.getScreenHeight((Activity) context);
        }
    }

    /**
     * Distance between the first two pointers; callers only use it when two pointers are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    public void setBigger(double scale) {
        setScale((float) scale, BIGGER);
    }

    public void setSmaller(double scale) {
        setScale((float) scale, SMALLER);
    }

    /**
     * Worked example of the SMALLER snap: width 1100, height 1500 and screenW 1080 give newW 1100
     * - 88 = 1012, which is not above 1080. So moveW = 20, f ≈ 0.018, moveH = 27, and the frame
     * becomes 1080 wide and 1474 high around the same vertical centre. Otherwise BIGGER grows each
     * side by temp of the size (1000 wide becomes 1080), and SMALLER shrinks each side the same
     * way.
     */
    private void setScale(final float temp, int flag) {
        int newW = getWidth() - (int) (2f * temp * getWidth());
        if (flag == SMALLER && newW <= screenW) {
            Log.d(tag, "into small than screenW");
            // If the view is already narrower than screenW, moveW and moveH come out negative, so
            // this branch widens it back to exactly screenW.
            int moveW = (int) 0f + (getWidth() - screenW); // 实际左右移动的间距宽
            float f = (float) moveW / getWidth();
            int moveH = (int) (getHeight() * f); // 实际上下移动的间距宽

            setFrame(0, getTop() + moveH / 2, screenW, getTop() + getHeight() - moveH / 2);

            if (touchImgLisenter != null) {
                touchImgLisenter.focusScroll();
            }
        } else {
            if (flag == BIGGER) {
                setFrame(getLeft() - (int) (getWidth() * temp), getTop() - (int) (getHeight() * temp), getRight()
                        + (int) (getWidth() * temp), getBottom() + (int) (getHeight() * temp));
            } else if (flag == SMALLER) {
                setFrame(getLeft() + (int) (getWidth() * temp), getTop() + (int) (getHeight() * temp),
                        getRight() - (int) (getWidth() * temp), getBottom() - (int) (getHeight() * temp));
            }
            if (touchImgLisenter != null) {
                touchImgLisenter.noFocusScroll();
            }
        }
    }

    public void setTouchImageLisenter(TouchImageLisenter l) {
        touchImgLisenter = l;
    }

    /**
     * The move is applied only when moveMyImageView does not report an edge hit.
     */
    private void setPosition(int left, int top, int right, int bottom) {

        if (!moveMyImageView(left, top, right, bottom)) {
            this.layout(left, top, right, bottom);
        }
    }

    /**
     * True when the image is wider than the screen.
     */
    public boolean getNeedFocus() {
        return getWidth() > screenW;
    }

    /**
     * 垂直自动居中，左右越界回弹
     */
    public void resetView() {
        // disX and disY are the old position minus the new one, used as the animation's start
        // offset.
        int disX = 0, disY = 0;
        // Centred top; it is negative when the view is taller than the screen, e.g. screenH 1920
        // and height 2000 give -40.
        int newTop = (int) ((screenH - getHeight()) / 2.0);
        disY = getTop() - newTop;
        layout(getLeft(), newTop, getRight(), newTop + getHeight());

        if (getWidth() <= screenW) {// 宽度比屏幕小，只计算偏移
            int newLeft = (int) ((screenW - getWidth()) / 2.0);
            disX = getLeft() - newLeft;

        } else {// 宽度超过屏幕，判断是否越界，以便回弹
            int X1 = getLeft();
            // X2 is how far the right edge lies beyond screenW; a value below zero means a gap on
            // the right.
            int X2 = getWidth() - screenW + getLeft();
            if (X1 > 0) {// 左边越界
                disX = X1;
                this.layout(0, getTop(), getWidth(), getBottom());
            }
            if (X2 < 0) {// 右边越界
                disX = X2;
                this.layout(screenW - getWidth(), getTop(), screenW, getBottom());
            }
        }
        int cnt = 0;
        // Grows in BIGGER steps until the view is at least 100 high and screen-wide, capped at 10
        // steps. Each step multiplies the size by about 1.08, so the cap allows roughly 2.16x.
        while (getHeight() < 100 || getWidth() < screenW) {
            if (++cnt > 10) {
                break;
            }
            setScale(scale, BIGGER);
        }

        // Layout has already jumped, so the animation starts drawn at the old place (offset disX,
        // disY) and slides to zero over 500 ms.
        if (disX != 0 || disY != 0) {
            trans = new TranslateAnimation(disX, 0, disY, 0);
            trans.setDuration(500);
            startAnimation(trans);
        }
    }

    /**
     * 移动图片并审查
     *
     * @return 越界时返回true，此时不再移动
     */
    boolean moveMyImageView(int left, int top, int right, int bottom) {

        // Without a listener this stays false and every drag is applied. With one, a left edge at
        // or right of 0, or a right edge at or left of screenW, always blocks the move; havePre
        // and haveNext only decide whether focusScroll is also called.
        boolean bReturn = false;

        if (touchImgLisenter != null) {
            if (left >= 0) { // 左越界
                if (!touchImgLisenter.havePre()) {
                    bReturn = true;
                } else {
                    touchImgLisenter.focusScroll();
                    bReturn = true;
                }
            } else if (right <= screenW) { // 右越界
                if (!touchImgLisenter.haveNext()) {
                    bReturn = true;
                } else {
                    touchImgLisenter.focusScroll();
                    bReturn = true;
                }
            }
        }

        return bReturn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!bTouchMove) {
            return false;
        }

        // Masking strips the pointer index, so multi-touch down and up events match their base
        // action codes.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:// 触屏点击
                mode = DRAG;
                stop_x = (int) event.getRawX();
                stop_y = (int) event.getRawY();
                // Offset of the finger inside the view, so later moves keep the same grab point.
                start_x = stop_x - getLeft();
                start_y = stop_y - getTop();

                if (event.getPointerCount() == 2) {// 双指按起
                    beforeLenght = spacing(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:// 双指接触
                // A pinch starts only once the two fingers are more than 10 px apart.
                if (spacing(event) > 10f) {
                    mode = ZOOM;
                    beforeLenght = spacing(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:// 移动
                if (mode == DRAG) {
                    // The new frame uses stop_x/stop_y from the previous event before they are
                    // updated, so the view trails the finger by one event. For example, a down at
                    // raw x 300 with left -100 gives start_x 400; a move to 320 lays out at left
                    // -100, and the next move lays out at -80.
                    setPosition(stop_x - start_x, stop_y - start_y, stop_x - start_x + getWidth(), stop_y - start_y
                            + getHeight());
                    stop_x = (int) event.getRawX();
                    stop_y = (int) event.getRawY();
                } else if (mode == ZOOM) {
                    if (spacing(event) > 10f) {// 两指间隔至少10f
                        afterLenght = spacing(event);
                        float gapLenght = afterLenght - beforeLenght;

                        // Each applied step needs a spacing change of more than 5 px and a width
                        // over 70 px. beforeLenght is reset only when a step is taken, so small
                        // changes add up until they pass 5 px.
                        if (gapLenght == 0) {

                        } else if (Math.abs(gapLenght) > 5f && getWidth() > 70) {

                            if (gapLenght > 0) {
                                this.setScale(scale, BIGGER);
                            } else {
                                this.setScale(scale, SMALLER);
                            }
                            beforeLenght = afterLenght;

                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                int disX = 0, disY = 0;
                // Vertical handling on lift: centre the view if it fits, otherwise pull the top to
                // 0 or the bottom to screenH, whichever edge shows a gap.
                if (getHeight() <= screenH) {// 高度比屏幕小，居中
                    int newTop = (int) ((screenH - getHeight()) / 2.0);
                    disY = getTop() - newTop;
                    layout(getLeft(), newTop, getRight(), newTop + getHeight());

                } else {// 高度超过屏幕
                    int Y1 = getTop();
                    int Y2 = getHeight() - screenH + getTop();
                    if (Y1 > 0) {// 上面越界
                        disY = Y1;
                        this.layout(getLeft(), 0, getRight(), getHeight());
                    }
                    if (Y2 < 0) {// 下面越界
                        disY = Y2;
                        this.layout(getLeft(), screenH - getHeight(), getRight(), screenH);
                    }
                }
                if (getWidth() <= screenW) {// 宽度比屏幕小，居中
                    int newLeft = (int) ((screenW - getWidth()) / 2.0);
                    disX = getLeft() - newLeft;
                    // Horizontal centring goes through setPosition, so it is subject to the same
                    // listener edge check as a drag.
                    setPosition(newLeft, getTop(), newLeft + getWidth(), getBottom());

                } else {// 宽度超过屏幕，判断是否越界，以便回弹
                    int X1 = getLeft();
                    int X2 = getWidth() - screenW + getLeft();
                    if (X1 > 0) {// 左边越界
                        disX = X1;
                        this.layout(0, getTop(), getWidth(), getBottom());
                    }
                    if (X2 < 0) {// 右边越界
                        disX = X2;
                        this.layout(screenW - getWidth(), getTop(), screenW, getBottom());
                    }
                }
                int iCnt = 0;
                // Same growth loop as in resetView, but the >= test stops it after 9 steps rather
                // than 10.
                while (getHeight() < 100 || getWidth() < screenW) {
                    if (++iCnt >= 10) {
                        break;
                    }
                    setScale(scale, BIGGER);
                }

                if (disX != 0 || disY != 0) {
                    trans = new TranslateAnimation(disX, 0, disY, 0);
                    trans.setDuration(500);
                    startAnimation(trans);
                }
                mode = NONE;

                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Dropping to NONE when one of two fingers lifts keeps the remaining finger from
                // dragging until a new ACTION_DOWN.
                mode = NONE;
                break;
        }

        // Every event is consumed while bTouchMove is true.
        return true;
    }


    /**
     * Host callbacks. havePre and haveNext are asked when a drag hits the left or right edge.
     * focusScroll is called on such a hit when a neighbour exists, and when a shrink snaps to
     * screen width. noFocusScroll is called after any other scale step.
     */
    public interface TouchImageLisenter {
        boolean havePre();

        boolean haveNext();

        void noFocusScroll();

        void focusScroll();
    }


}
