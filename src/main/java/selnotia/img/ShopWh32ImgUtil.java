/*
 * Sets up the shared network image loader for shop images with a remote URL from a string
 * resource, its own save folder and a default bitmap; getCommBmp delegates to the uncropped fetch.
 */
package selnotia.img;

import android.content.Context;
import android.graphics.Bitmap;

import selnotia.seldefen.R;

public class ShopWh32ImgUtil extends ImageNetUtils{

	public ShopWh32ImgUtil(Context context){
		super(context);
		
		REMOTE_IMG_URL = context.getResources().getString(R.string.shop_show_img_url);
		IMG_SAVE_PATH = "img_wh32";
		DEFAULT_IMG = decodeImageRes(R.drawable.shop_service_g_1);
	}

	public Bitmap getCommBmp(String id,SelnotiaLoadImageCallback cb){
        return super.getBitmapFromImgidNotCut(id,cb);
	}
}
