/*
 * Clips the normal ImageView drawing to a circle centred in the view, saving and restoring the
 * canvas around super.onDraw.
 */
package com.ixmerel.tools.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle (the largest that fits its box), for user heads.
 */
public class CircleImageView extends ImageView {

    private final Path clip = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 100 by 60 view gives r 30 centred at (50, 30). With no size yet r is 0, and
        // nothing at all is drawn.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        if (r <= 0) return;
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
