package com.ixmerel.tools.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.ixmerel.tools.bitmap.config.BitmapDisplayConfig;

/**
 * Steps of one display, on the main thread. By default a loaded bitmap is set into the view (the
 * image of an ImageView, the background of other views); a failure leaves the view as it is.
 */
public abstract class BitmapLoadCallBack<T extends View> {

    public void onPreLoad(T container, String uri, BitmapDisplayConfig config) {
    }

    public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
        setBitmap(container, bitmap);
    }

    public void onLoadFailed(T container, String uri, Drawable drawable, String toastMsg) {
        if (drawable != null) {
            setDrawable(container, drawable);
        }
    }

    @SuppressWarnings("deprecation")
    protected void setBitmap(T container, Bitmap bitmap) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageBitmap(bitmap);
        } else {
            container.setBackgroundDrawable(new BitmapDrawable(container.getResources(), bitmap));
        }
    }

    @SuppressWarnings("deprecation")
    protected void setDrawable(T container, Drawable drawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        } else {
            container.setBackgroundDrawable(drawable);
        }
    }
}
