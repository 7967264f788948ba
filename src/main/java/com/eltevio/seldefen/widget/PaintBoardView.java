/*
 * Keeps a transparent bitmap whose sides are both the screen width. Finished strokes are burned
 * into it through its own canvas, while the stroke in progress lives only in a Path drawn on top
 * in onDraw. The background colour is never painted into that bitmap: it is an index into
 * BACK_COLOR_LIST, and getCanvasBmp lays it under a copy of the bitmap. reset clears the strokes;
 * recycle frees the bitmap until the next reset makes a new one.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import selnotia.seldefen.R;

/**
 * The drawing board of a post: strokes drawn with the finger on a square canvas as wide as the
 * screen, over one of the background colours of BACK_COLOR_LIST. getCanvasBmp gives the drawing
 * with its background for upload.
 */
public class PaintBoardView extends View {
    public static final int[] BACK_COLOR_LIST = {
            R.color.paint_bg_white, R.color.paint_bg_yellow, R.color.paint_bg_green,
            R.color.paint_bg_blue, R.color.paint_bg_pink, R.color.paint_bg_gray,
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private final Path path = new Path();
    /**
     * Holds only the finished strokes; the canvas below draws into it and must be replaced
     * whenever the bitmap is.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * An index into BACK_COLOR_LIST, not a colour or a resource id.
     */
    private int backColorPos = 0;
    /**
     * Set by a move or a lift, so a tap without a move still sets it; only reset clears it.
     */
    private boolean painted = false;
    /**
     * The last touch point, which is the control point of the next curve segment.
     */
    private float lastX, lastY;

    public PaintBoardView(Context context) {
        super(context);
        init();
    }

    public PaintBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The canvas size is fixed at construction from the display width, not from the view's
        // measured size.
        canvasWidth = getResources().getDisplayMetrics().widthPixels;
        canvasHeight = canvasWidth;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        // A newly made ARGB_8888 bitmap starts fully transparent.
        bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public Paint getPaint() {
        return paint;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    /** Whether anything has been drawn since the last reset. */
    public boolean getPainted() {
        return painted;
    }

    public void setBgColor(int pos) {
        // pos must be an index of BACK_COLOR_LIST, otherwise getNowBackColorRid throws.
        backColorPos = pos;
    }

    public void nextBackColor() {
        // Cycles through the six backgrounds: from 5 it goes back to 0.
        backColorPos = (backColorPos + 1) % BACK_COLOR_LIST.length;
    }

    public int getNowBackColorRid() {
        return BACK_COLOR_LIST[backColorPos];
    }

    /** A new bitmap of the drawing over its background colour; the caller recycles it. */
    public Bitmap getCanvasBmp() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(getResources().getColor(getNowBackColorRid()));
        c.drawBitmap(bitmap, 0, 0, bitmapPaint);
        return out;
    }

    public void reset() {
        if (bitmap == null || bitmap.isRecycled()) {
            // After recycle() the bitmap is made again here, so reset is the way back to a usable
            // board.
            bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        // Clears the pixels to transparent: the strokes go, while the background index stays.
        bitmap.eraseColor(0);
        path.reset();
        painted = false;
        invalidate();
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null && !bitmap.isRecycled()) {
            c.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        // The stroke in progress is drawn over the finished ones, with the same paint it will be
        // burned in with.
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move curves through the last touch point to the midpoint between it and the
                // new point, which smooths the line. E.g. last (0,0) and now (10,20) end the
                // segment at (5,10).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                painted = true;
                break;
            case MotionEvent.ACTION_UP:
                // On lift the stroke is finished at the finger and drawn into the bitmap. The path
                // is then emptied so onDraw doesn't draw it a second time.
                path.lineTo(x, y);
                if (canvas != null) {
                    canvas.drawPath(path, paint);
                }
                path.reset();
                painted = true;
                break;
            default:
                // Other actions, such as a cancel, are not consumed and leave the path as it is.
                return false;
        }
        invalidate();
        return true;
    }
}
