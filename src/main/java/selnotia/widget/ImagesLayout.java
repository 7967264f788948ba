/*
 * Shows a list of image ids as one large image followed by a row of thumbnails. setImgsList resets
 * two parallel lists, imgBmps and imgViews, to one null slot per id. It then requests the first id
 * at 1000 by 1000 and the rest at 200 by 200 through two CommCutImgUtil instances. Bitmaps that
 * come back at once fill their slots immediately; the others arrive through LoadImageCallback,
 * which fills its slot and calls refreshImgView, and that call rebuilds the large area and the
 * thumbnail row from the filled slots. An id that is null or "0" is never requested.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class ImagesLayout extends LinearLayout{
	public static String tag="ImagesLayout-TAG";
	List<String> imgIds=null;
	
	/**
	 * Index i matches imgIds index i: slot 0 is the large image, and null means not yet loaded.
	 */
	List<Bitmap> imgBmps = new ArrayList<Bitmap>();
	List<ImageViewComm> imgViews = new ArrayList<ImageViewComm>();
	Context context=null;
	/**
	 * defaultMinImgView is a single shared placeholder thumbnail, added at most once per refresh.
	 */
	ImageViewComm bigImgView=null,defaultMinImgView;
	LinearLayout minImgsArea=null,bigImgArea=null;
	android.widget.LinearLayout.LayoutParams minImgParam=null,bigImgParam=null,defaultImgParam;
	ScreenUtil screenUtil=null;
	CommCutImgUtil minImgUtil=null,commImgUtil=null;
	
	/**
	 * MIN_WIDTH and MIN_HEIGHT go through screenUtil.dip; MARGIN is used unconverted.
	 */
	int MIN_WIDTH = 120,MIN_HEIGHT=120;
	
	int MARGIN=6;
	
	Activity mActivity = null;
	public ImagesLayout(Context context){
		super(context);
		init(context);
	}
	
	public ImagesLayout(Context context,AttributeSet attrs){
		super(context,attrs);
		init(context);
	}
	
	void init(Context context){
		this.context=context;
		screenUtil=new ScreenUtil(context);
		minImgUtil=new CommCutImgUtil(context,200,200);
		commImgUtil=new CommCutImgUtil(context,1000,1000);
		LayoutInflater.from(context).inflate(R.layout.imgs_layout, this,true);
		
		bigImgView = (ImageViewComm)findViewById(R.id.big_img);
		minImgsArea=(LinearLayout)findViewById(R.id.min_img_list);
		bigImgArea = (LinearLayout)findViewById(R.id.big_img_area);
		
		bigImgView.setImageResource(R.drawable.shop_service_g_1);
		minImgsArea.setVisibility(View.GONE);
		bigImgArea.setVisibility(View.VISIBLE);
		
		//添加一个默认的
		defaultMinImgView = new ImageViewComm(context);
		defaultMinImgView.setImageResource(R.drawable.shop_service_g_1);
		defaultImgParam=new android.widget.LinearLayout.LayoutParams(screenUtil.dip(MIN_WIDTH), screenUtil.dip(MIN_HEIGHT));
		defaultImgParam.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
	}
	
	public void setImgsList(Activity act,final List<String>imgIds){
		mActivity = act;
		this.imgIds=imgIds;
		// Only the placeholder and an emptied thumbnail row remain. imgIds has already been
		// replaced, so callbacks from an earlier list fail their reqIds check.
		if ( imgIds == null || imgIds.size()<=0 ){
			bigImgView.setImageResource(R.drawable.shop_service_g_1);
			minImgsArea.removeAllViews();
			minImgsArea.setVisibility(View.GONE);
			return;
		}
		imgBmps.clear();
		imgViews.clear();

		for ( int i =0; i < imgIds.size(); i++ ){
			imgBmps.add(null);
			imgViews.add(null);
		}
		String bigImgId = imgIds.get(0);
		// With a bitmap at once, a new ImageViewComm takes slot 0, and refreshBigImgView puts it
		// into bigImgArea in place of the inflated big_img view.
		Bitmap bmp = bigImgId == null||bigImgId.equals("0")?null:commImgUtil.getCommBmp(bigImgId, new LoadImageCallback(0));
		if ( bmp != null ){
			imgBmps.set(0, bmp);
			bigImgView = new ImageViewComm(context);
			bigImgView.setImageResource(R.drawable.shop_service_g_1);
			
			bigImgView.setImageBitmap(bmp);
			imgViews.set(0, bigImgView);
			bigImgView.setImageInfo(bigImgId, true);
		} else {
			bigImgView.setImageResource(R.drawable.shop_service_g_1);
		}
		// Applied to whichever view is current, so the large image opens the dialog even while it
		// still shows the placeholder.
		bigImgView.setImageInfo(bigImgId, true);
		
		// Only a list with more than one id makes the row visible.
		if ( imgIds.size() > 1 ){
			minImgsArea.setVisibility(View.VISIBLE);
		}
		for ( int i=1; i < imgIds.size(); i++ ){
			String imgId=imgIds.get(i);
			bmp = imgId==null||imgId.equals("0")?null:minImgUtil.getCommBmp(imgId,new LoadImageCallback(i));
			if ( bmp != null ){
				ImageViewComm imgView = new ImageViewComm(context);
				imgView.setImageBitmap(bmp);
				
				imgViews.set(i, imgView);
				imgBmps.set(i, bmp);
				imgView.setImageInfo(imgId, true);
			}
		}
		
		refreshImgView();
	}
	
	void refreshBigImgView(){
		Bitmap bmp=imgBmps.get(0);
		if ( bmp != null ){
			int width=bmp.getWidth(),height=bmp.getHeight();
			// Fills the screen width and keeps the aspect ratio. An 800 by 600 bitmap on a
			// 1080-pixel-wide screen gets height 600/800*1080 = 810.
			int fitHeight = getFitHeight(width, height, screenUtil.getScreenWidth(mActivity));
			int fitWidth = screenUtil.getScreenWidth(mActivity);
			bigImgParam=new LinearLayout.LayoutParams(fitWidth, fitHeight);
			bigImgArea.removeAllViews();
				
			// Both places that fill imgBmps[0] also fill imgViews[0], so this view is not null
			// here.
			bigImgView=imgViews.get(0);
			imgViews.set(0, bigImgView);
			bigImgView.setImageBitmap(bmp);
			bigImgArea.addView(bigImgView, bigImgParam);
		}
	}
	
	void refreshImgView(){
		minImgsArea.removeAllViews();
		refreshBigImgView();
		for ( int i=1; i < imgIds.size(); i++ ){
			Bitmap bmp=imgBmps.get(i);
			String imgId=imgIds.get(i);
			// An entry with no id never loads, so it is skipped.
			if ( bmp == null && (imgId==null||imgId.equals("0")) ){
				continue;
			}
			// The first entry with an id but no bitmap gets the shared placeholder and ends the
			// row. Later thumbnails wait until it loads, and the one placeholder view is never
			// added twice.
			if ( bmp == null ){
				minImgsArea.addView(defaultMinImgView, defaultImgParam);
				break;
			}
			int fitHeight=screenUtil.dip(MIN_HEIGHT);
			// The height is fixed and the width scales: a 200 by 150 bitmap with fitHeight 240
			// gets width 200/150*240 = 320.
			int fitWidth=getFitWidth(bmp.getWidth(), bmp.getHeight(), fitHeight);
			minImgParam=new LinearLayout.LayoutParams(fitWidth,fitHeight);
			minImgParam.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
			minImgsArea.addView(imgViews.get(i), minImgParam);
		}
	}
	
	//等比例计算
	int getFitHeight(int width,int height,int dstW){
		// The int cast truncates toward zero.
		return (int)((double)height/width*dstW);
	}
	
	int getFitWidth(int width,int height, int dstH){
		return (int)((double)width/height*dstH);
	}
	
	public class LoadImageCallback implements SelnotiaLoadImageCallback{

		int iPos=0;
		List<String> reqIds=null;
		/**
		 * Keeps the list current at request time; a later setImgsList replaces imgIds, which makes
		 * this callback stale.
		 */
		public LoadImageCallback(int iPos){
			this.iPos=iPos;
			this.reqIds=imgIds;
		}
		@Override
		public void loadedImage(Bitmap bm) {
			// The request's list must still be the current imgIds, which setImgsList may have replaced
			// since the request.
			if (reqIds == imgIds && imgIds != null && iPos >= 0 && iPos < imgIds.size() && bm != null){
					
				// A fresh view is built for the slot, then the whole layout is rebuilt.
				imgBmps.set(iPos, bm);
				
				ImageViewComm imgView=new ImageViewComm(context);
				imgView.setImageBitmap(bm);
				imgViews.set(iPos, imgView);
				imgView.setImageInfo(imgIds.get(iPos), true);
				refreshImgView();
			}
		}
		
	}

}
