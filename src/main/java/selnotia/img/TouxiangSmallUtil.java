/*
 * Sets up the shared network image loader for small avatars, using a 32x32 display size, its own
 * save folder and a default bitmap; getTxBmp delegates to the uncropped fetch.
 */
package selnotia.img;

import android.content.Context;
import android.graphics.Bitmap;

import selnotia.seldefen.R;

public class TouxiangSmallUtil extends ImageNetUtils{
	
	public TouxiangSmallUtil(Context context){
		super(context);
		
		REMOTE_IMG_URL = context.getString(R.string.user_small_tx_url);
		IMG_SAVE_PATH = "img_tx_32";
		
		IMG_SHOW_WIDTH  = 32;
		IMG_SHOW_HEIGHT = 32;
		
		DEFAULT_IMG = decodeImageRes(R.drawable.nm);
	}
	
	public Bitmap getTxBmp(String id,SelnotiaLoadImageCallback cb){
        return super.getBitmapFromImgidNotCut(id,cb);
	}
}
