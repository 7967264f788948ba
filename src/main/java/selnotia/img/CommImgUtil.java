/*
 * Configures ImageNetUtils for the common show-image URL. It caches every image under one
 * "img_comm" folder and falls back to a built-in default bitmap. getCommBmp loads by image id
 * without cutting.
 */
package selnotia.img;

import android.content.Context;
import android.graphics.Bitmap;

import selnotia.seldefen.R;

public class CommImgUtil extends ImageNetUtils {

    public CommImgUtil(Context context) {
        super(context);

        REMOTE_IMG_URL = context.getResources().getString(
                R.string.comm_show_img_url);

        IMG_SAVE_PATH = "img_comm";
        DEFAULT_IMG = decodeImageRes(R.drawable.shop_service_g_1);
    }

    public Bitmap getCommBmp(String img_id, SelnotiaLoadImageCallback callback) {
        return getBitmapFromImgidNotCut(img_id, callback);
    }
}
