/*
 * Sets up the shared network image loader for 100x100 avatars. Its default bitmap is scaled to the
 * display size, given rounded corners and placed in the reference cache under a fixed key.
 */
package selnotia.img;

import android.content.Context;
import android.graphics.Bitmap;

import selnotia.seldefen.R;
import selnotia.util.ImageTools;

public class TouxiangUtil extends ImageNetUtils{
	
	public TouxiangUtil(Context context){
		super(context);
		
		REMOTE_IMG_URL = context.getString(R.string.user_tx_url);
		IMG_SAVE_PATH = "img_tx_100";
		
		IMG_SHOW_WIDTH  = 100;
		IMG_SHOW_HEIGHT = 100;
		
		DEFAULT_IMG = decodeImageRes(R.drawable.nm);
		
		// Replaces the bitmap decoded just above with a scaled, round-cornered copy, so the
		// default matches the size and shape of loaded avatars.
		DEFAULT_IMG = ImageTools.toRoundCorner(ImageTools.createBitmapBySize(DEFAULT_IMG,IMG_SHOW_WIDTH,IMG_SHOW_HEIGHT),IMG_ROUND_PIX);
		putRefCache("round_img:" + "default-img",DEFAULT_IMG);
	}
	
	public Bitmap getTxBmp(String id,SelnotiaLoadImageCallback cb){
        return super.getBitmapFromImgidNotCut(id,cb);
	}
}
