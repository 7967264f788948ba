/*
 * Draws a blue arc clockwise from the top whose sweep is the step count modulo twelve. A positive
 * count that is a multiple of twelve shows a full ring, not an empty one. The two public methods
 * only change the count and ask for a redraw.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The upload progress ring of the post widgets: each incrementProgress() adds one step (a
 * twelfth of the ring, going round again past twelve), resetCount() empties it.
 */
public class JProgress extends View {
    private static final int STEPS = 12;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int count = 0;

    public JProgress(Context context) {
        super(context);
        init();
    }

    public JProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF2196F3);
    }

    public void resetCount() {
        count = 0;
        invalidate();
    }

    public void incrementProgress() {
        count++;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width so the stroke isn't clipped at the view's
        // edges.
        float half = paint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        // E.g. a count of 13 gives 1 step (30°), 12 and 24 give 12 steps (360°), and 0 gives 0
        // steps.
        int steps = count % STEPS == 0 && count > 0 ? STEPS : count % STEPS;
        canvas.drawArc(oval, -90, 360f * steps / STEPS, false, paint);
    }
}
