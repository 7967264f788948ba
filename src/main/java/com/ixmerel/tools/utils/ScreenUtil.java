/*
 * Pixel helpers on the resources' DisplayMetrics. dip scales by density, the screen getters also
 * store their result in the public fields, which stay 0 until first called, and measureView lets a
 * view's height be read before layout.
 */
package com.ixmerel.tools.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen size and dip conversion; getScreenWidth/getScreenHeight also keep the size in SCREEN_*.
 */
public class ScreenUtil {

    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;

    private ScreenUtil() {
    }

    /**
     * Adds 0.5 before truncating to round: at density 1.5, 3dp is 4.5 and becomes 5.
     */
    public static int dip(Context context, double dip) {
        return (int) (dip2double(context, dip) + 0.5);
    }

    public static double dip2double(Context context, double dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        SCREEN_WIDTH = dm.widthPixels;
        return SCREEN_WIDTH;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        SCREEN_HEIGHT = dm.heightPixels;
        return SCREEN_HEIGHT;
    }

    /**
     * Measures a view that is not laid out yet with its own layout params.
     */
    public static void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A fixed width is measured exactly and other widths without a limit. The height is exact
        // only when positive; otherwise it is unspecified and the view takes its natural height.
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int heightSpec = p.height > 0 ? View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    public static int getViewHeight(View view) {
        measureView(view);
        return view.getMeasuredHeight();
    }
}
