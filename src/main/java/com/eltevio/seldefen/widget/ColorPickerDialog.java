/*
 * Builds a titleless dialog whose content is a four-column grid of fixed colour swatches, each 48
 * dp square. Clicking a swatch hands its colour to the listener and then dismisses the dialog. The
 * swatch equal to the initial colour gets a smaller margin than the others.
 */
package com.eltevio.seldefen.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;

/**
 * Picks the brush colour of the drawing board from a grid of swatches; the listener gets the
 * colour picked and the dialog closes.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * Twelve colours fill exactly three rows of the four-column grid; the two literals are opaque
     * ARGB values.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
            Color.RED, 0xFFFF8800, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, 0xFF8800FF, Color.MAGENTA,
    };

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        // 48 dp in pixels, e.g. 144 on a screen of density 3.0; margin is then an eighth of that,
        // 18 pixels.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        int margin = size / 8;
        // The loop variable is final so each swatch's click listener captures its own colour.
        for (final int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            // The current colour's swatch is drawn larger.
            int m = color == initialColor ? margin / 3 : margin;
            // With a margin of 18, the current swatch gets 18 / 3 = 6 on each side, so it takes
            // more of its cell.
            lp.setMargins(m, m, m, m);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.colorChanged(color);
                    dismiss();
                }
            });
            grid.addView(swatch, lp);
        }
        // Wrap content, so the dialog is only as large as the grid.
        setContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
