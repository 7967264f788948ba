package selnotia.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable over a bitmap that the image caches may recycle while it is still shown: a
 * missing or recycled bitmap draws nothing instead of failing; with an onRecycled task, that task
 * runs (once) so that the owner can load the image again.
 */
public class MyBitmapDrawable extends BitmapDrawable {

	private Runnable onRecycled;

	public MyBitmapDrawable(Bitmap bitmap, Runnable onRecycled) {
		this(bitmap);
		this.onRecycled = onRecycled;
	}

	@SuppressWarnings("deprecation")
	public MyBitmapDrawable(Bitmap bitmap) {
		super(bitmap);
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bm = getBitmap();
		if (bm == null || bm.isRecycled()) {
			Runnable r = onRecycled;
			onRecycled = null;
			if (r != null) r.run();
			return;
		}
		super.draw(canvas);
	}
}
