/*
 * Turns any Drawable into a Bitmap, and crops a Bitmap to a centred circle. The second step takes
 * a Bitmap, so a drawable goes through drawabletoBitmap first.
 */
package selnotia.fromzjtxpost.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Round avatars: a drawable drawn into a bitmap, and a bitmap cut to the circle of its shorter
 * side.
 */
public class RoundImageUtil {

	public static Bitmap drawabletoBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned, and no new bitmap is made.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Intrinsic size is -1 for drawables without one; clamping to 1 keeps createBitmap from
		// getting a size of zero or less.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int d = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// Shifts the circle onto the centre of the square output. For a 200x100 bitmap, d is 100
		// and the shift is (-50, 0), so the circle centred at (100, 50) with radius 50 fills the
		// 100x100 output.
		canvas.translate(-(bitmap.getWidth() - d) / 2f, -(bitmap.getHeight() - d) / 2f);
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, d / 2f, paint);
		return out;
	}
}
