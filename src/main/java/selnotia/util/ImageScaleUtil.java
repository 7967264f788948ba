/*
 * Works out how big a picture may be drawn in a box of the given size, and how that fits with the
 * ScalingLogic modes. decodeFile reads only the file's size first, then decodes it again at a
 * sample size from calculateSampleSize. createScaledBitmap uses calculateSrcRect to choose the
 * part of the source to draw and calculateDstRect to choose the bitmap's size, then draws one into
 * the other.
 */
package selnotia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales pictures to a box: FIT keeps the whole picture inside the box, CROP fills the box and
 * cuts the overflow from the middle.
 */
public class ImageScaleUtil {

	public static enum ScalingLogic {
		CROP, FIT
	}

	/** Decodes a picture file at the smallest sample size that still covers the box. */
	public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic logic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight; it returns no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, logic);
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
		// Null, a zero box or a negative box hands back the source itself, not a copy.
		if (src == null || dstWidth <= 0 || dstHeight <= 0) {
			return src;
		}
		Rect srcRect = calculateSrcRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, logic);
		Rect dstRect = calculateDstRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, logic);
		Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		new Canvas(scaled).drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
			return 1;
		}
		float srcAspect = (float) srcWidth / srcHeight;
		float dstAspect = (float) dstWidth / dstHeight;
		// FIT samples by the side that overflows most and CROP by the side that overflows least.
		// For example, a 4000x2000 picture going into a 400x400 box gives 4000/400 = 10 under FIT
		// and 2000/400 = 5 under CROP.
		boolean byWidth = (logic == ScalingLogic.FIT) == (srcAspect > dstAspect);
		// Integer division rounds down, so the decoded side stays at least the box's side; max
		// keeps a box larger than the picture at 1.
		return Math.max(1, byWidth ? srcWidth / dstWidth : srcHeight / dstHeight);
	}

	static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (logic == ScalingLogic.CROP) {
			float srcAspect = (float) srcWidth / srcHeight;
			float dstAspect = (float) dstWidth / dstHeight;
			if (srcAspect > dstAspect) {
				// For a 4000x2000 picture in a 400x400 box: w = 2000 and x = 1000, so the middle
				// square from 1000 to 3000 is kept.
				int w = (int) (srcHeight * dstAspect);
				int x = (srcWidth - w) / 2;
				return new Rect(x, 0, x + w, srcHeight);
			}
			int h = (int) (srcWidth / dstAspect);
			int y = (srcHeight - h) / 2;
			return new Rect(0, y, srcWidth, y + h);
		}
		return new Rect(0, 0, srcWidth, srcHeight);
	}

	static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (logic == ScalingLogic.FIT) {
			float srcAspect = (float) srcWidth / srcHeight;
			float dstAspect = (float) dstWidth / dstHeight;
			if (srcAspect > dstAspect) {
				// For a 4000x2000 picture in a 400x400 box the bitmap is 400x200; max keeps very
				// thin results at least one pixel.
				return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
			}
			return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
		}
		return new Rect(0, 0, dstWidth, dstHeight);
	}
}
