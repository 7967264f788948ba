/*
 * Stand-in for the launcher-grid library's shared state (com.ljp.laucher.util.Configure): screen and
 * cell sizes, the edit mode, the current and total page of the channel grid, and the listeners the
 * grids report to.
 */
package com.ljp.laucher.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Configure {
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int itemWidth = 0;
    public static int itemHeight = 0;
    public static int commItemPadding = 2;
    public static int editItemPadding = 8;

    public static boolean isEditing = false;
    public static boolean isPopMenu = false;
    public static boolean isChangingPage = false;
    public static int curentPage = 0;
    public static int countPages = 0;
    /** The slot on the current page whose delete mark was tapped. */
    public static int removeItem = 0;

    public static DragGrid.G_ItemChangeListener itemListener;
    public static DragGrid.G_PageListener pageListener;

    public static void init(Activity context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        commItemPadding = (int) (2 * dm.density);
        editItemPadding = (int) (8 * dm.density);
    }
}
