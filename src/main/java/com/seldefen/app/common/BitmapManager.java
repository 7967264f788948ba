/*
 * Provides two image helpers built on BitmapUtils. AsyncImageGetter supplies drawables to
 * Html.fromHtml: it answers from the disk cache at once, or returns an empty LevelListDrawable
 * that is filled and sized when the download completes, after which setting the TextView's text
 * again redraws it. TopBitmapLoadCallBack scales a loaded bitmap with a matrix so that it fills
 * the view's width, anchored at the top.
 */
package com.seldefen.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.bitmap.callback.BitmapLoadCallBack;
import com.ixmerel.tools.bitmap.callback.BitmapLoadFrom;
import com.ixmerel.tools.bitmap.config.BitmapDisplayConfig;

/**
 * Image helpers of the shopping screens: images inside HTML text and top-aligned banners.
 */
public class BitmapManager {

    /**
     * Loads the images of Html.fromHtml text: a cached image is shown at once, any other is
     * fetched and the text is laid out again when it arrives.
     */
    public static class AsyncImageGetter implements Html.ImageGetter {
        private final Context context;
        private final TextView textView;
        private final BitmapUtils bitmapUtils;

        public AsyncImageGetter(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
            // Each getter has its own BitmapUtils, which it uses both for the cache lookup and for
            // the download.
            this.bitmapUtils = new BitmapUtils(context);
        }

        @Override
        public Drawable getDrawable(String source) {
            Bitmap cached = bitmapUtils.getBitmapFromDiskCache(source, null);
            if (cached != null) {
                BitmapDrawable d = new BitmapDrawable(context.getResources(), cached);
                // Bounds are set to the bitmap's pixel size because a drawable with empty bounds
                // takes no space in the text.
                d.setBounds(0, 0, cached.getWidth(), cached.getHeight());
                return d;
            }
            // The placeholder has no levels and empty bounds, so it takes no room until the image
            // arrives.
            final LevelListDrawable holder = new LevelListDrawable();
            // The new ImageView is only a display target that makes the callback fire; it is never
            // added to a layout.
            bitmapUtils.display(new ImageView(context), source, new BitmapLoadCallBack<ImageView>() {
                @Override
                public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                    holder.addLevel(1, 1, new BitmapDrawable(context.getResources(), bitmap));
                    holder.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // Level 1 falls in the range 1..1 given to addLevel, so this selects the
                    // loaded bitmap.
                    holder.setLevel(1);
                    // Setting the same text again makes the TextView lay out its content anew and
                    // pick up the placeholder's new bounds.
                    textView.setText(textView.getText());
                }
            });
            return holder;
        }
    }

    /** Shows the image scaled to the view's width, its top edge at the view's top. */
    public static class TopBitmapLoadCallBack extends BitmapLoadCallBack<ImageView> {
        private final Context context;

        public TopBitmapLoadCallBack(Context context) {
            this.context = context;
        }

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
            // The base callback runs first, and the matrix is then set on the view.
            super.onLoadCompleted(container, uri, bitmap, config, from);
            // A view that has not been laid out yet reports width 0, so the screen width is used
            // instead.
            int width = container.getWidth() > 0 ? container.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
            if (bitmap.getWidth() > 0) {
                // For example, a 1080 px wide view and a 540 px bitmap give scale 2.0 on both
                // axes. The matrix has no translation, so the image starts at the top-left and any
                // extra height falls below the view.
                float scale = (float) width / bitmap.getWidth();
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                container.setScaleType(ImageView.ScaleType.MATRIX);
                container.setImageMatrix(m);
            }
        }
    }
}
