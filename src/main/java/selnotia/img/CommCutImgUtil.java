/*
 * Configures ImageNetUtils for images fetched from the cut-image URL at a fixed width and height.
 * Both constructors set the same fields from w and h. Images are cached under a folder named after
 * the size, so w=120, h=80 gives "img_120_80" and each size keeps its own files. The second
 * constructor also passes bTextView to the base. getCommBmp loads by image id without cutting, and
 * setDefaultImg replaces the fallback bitmap.
 */
package selnotia.img;

import android.content.Context;
import android.graphics.Bitmap;

import selnotia.seldefen.R;

public class CommCutImgUtil extends ImageNetUtils {

    public CommCutImgUtil(Context context, int w, int h) {
        super(context);
        REMOTE_IMG_URL = context.getResources().getString(
                R.string.comm_cut_img_url);

        wParam = w;
        hParam = h;

        IMG_SHOW_HEIGHT = h;
        IMG_SHOW_WIDTH = w;

        IMG_SAVE_PATH = "img_" + w + "_" + h;

        // Built-in fallback bitmap, which setDefaultImg can later replace.
        DEFAULT_IMG = decodeImageRes(R.drawable.shop_service_g_1);
    }

    public CommCutImgUtil(Context context, int w, int h, boolean bTextView) {
        super(context, bTextView);

        REMOTE_IMG_URL = context.getResources().getString(
                R.string.comm_cut_img_url);

        wParam = w;
        hParam = h;

        IMG_SHOW_HEIGHT = h;
        IMG_SHOW_WIDTH = w;

        IMG_SAVE_PATH = "img_" + w + "_" + h;

        DEFAULT_IMG = decodeImageRes(R.drawable.shop_service_g_1);
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getCommBmp(String img_id, SelnotiaLoadImageCallback callback) {
        return getBitmapFromImgidNotCut(img_id, callback);
    }

    public void setDefaultImg(Bitmap bm) {
        DEFAULT_IMG = bm;
    }

}
