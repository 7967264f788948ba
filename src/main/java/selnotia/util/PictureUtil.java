package selnotia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Pictures picked or shot for upload: decoded small (about 480x800) and written as small_* copies
 * into the album folder. The album folder is the app's folder of the context last given.
 */
public class PictureUtil {

	static Context context;

	public PictureUtil(Context context) {
		PictureUtil.context = context;
	}

	/** The folder the compressed copies go to; made when missing. */
	public static File getAlbumDir() {
		String path = FileIO.getSelnotiaPath(context, "album");
		File dir = path != null ? new File(path) : new File(context.getCacheDir(), "album");
		dir.mkdirs();
		return dir;
	}

	/** The picture decoded at a sample size that brings it near 480x800. */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, 480, 800);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			inSampleSize = Math.min(Math.round((float) height / reqHeight), Math.round((float) width / reqWidth));
		}
		return Math.max(1, inSampleSize);
	}
}
