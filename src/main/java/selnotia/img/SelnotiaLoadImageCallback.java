/*
 * Receives the bitmap produced by an image load through loadedImage.
 */
package selnotia.img;

import android.graphics.Bitmap;

public interface SelnotiaLoadImageCallback {
    public void loadedImage(Bitmap item);
}
