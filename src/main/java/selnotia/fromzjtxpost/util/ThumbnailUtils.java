package selnotia.fromzjtxpost.util;

import android.graphics.Bitmap;

/**
 * Thumbnails of the photos shown in the pickers and the post grid.
 */
public class ThumbnailUtils {

	/** A width x height thumbnail of the centre of source, scaled to fill it; null for null. */
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		return android.media.ThumbnailUtils.extractThumbnail(source, width, height);
	}
}
