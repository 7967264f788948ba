package selnotia.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable over a bitmap that the image caches may recycle while it is still shown: a
 * missing or recycled bitmap draws nothing instead of failing.
 */
public class MyBitmapDrawable extends BitmapDrawable {

	@SuppressWarnings("deprecation")
	public MyBitmapDrawable(Bitmap bitmap) {
		super(bitmap);
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bm = getBitmap();
		if (bm == null || bm.isRecycled()) {
			return;
		}
		super.draw(canvas);
	}
}
