package com.ixmerel.tools.bitmap.config;

/**
 * How a bitmap is decoded for display: at most maxWidth x maxHeight pixels (0: no limit).
 */
public class BitmapDisplayConfig {
    private int maxWidth;
    private int maxHeight;

    public BitmapDisplayConfig(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
