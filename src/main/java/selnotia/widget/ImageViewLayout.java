/*
 * Fills itself with the image_full_screen layout and shows one image by id inside it, with zoom
 * buttons, an optional exit button and a loading area that retries when tapped. setImgView
 * supplies a full-size and a thumbnail CommCutImgUtil and starts loadNetImg. While the full image
 * is pending, the thumbnail cached under the same id is shown instead. A successful load keeps the
 * bitmap in nowBmp for recycle and notifies the ImageLoadEndedCallback, and bLoading is shared
 * with the load callback so only one request runs at a time.
 */
package selnotia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.FileIO;
import selnotia.util.MyLog;

public class ImageViewLayout extends LinearLayout {
	public static String tag = "ImageViewLayout-TAG";
	
	/**
	 * Called after each successful load, whether the bitmap arrived at once or through the
	 * callback.
	 */
	public static interface ImageLoadEndedCallback{
		public abstract void loadImgEnded();
	}
	
	TouchImageView mFullScreenImgView=null;
	View loadingArea=null,loading=null;
	TextView retText=null;
	Context context=null;
	protected View bigerView,smallerView,exitView,downView;

	String imgId=null;
	/**
	 * The bitmap currently shown, which recycle frees.
	 */
	Bitmap nowBmp=null;
	
	CommCutImgUtil mImgUtil,minImgUtil;
	
	ImageLoadEndedCallback lisenter=null;
	boolean bLoading=false;
	public ImageViewLayout(Context ctx){
		super(ctx);
		init();
	}
	
	public ImageViewLayout(Context ctx,AttributeSet sttrs){
		super(ctx,sttrs);
		init();
	}
	
	/**
	 * These methods use mFullScreenImgView without a null check; init sets it in both
	 * constructors. The layout's img view must be a TouchImageView or the cast in init throws.
	 */
	public void setTouchImageLisenter(TouchImageView.TouchImageLisenter l){
		mFullScreenImgView.setTouchImageLisenter(l);
	}
	
	public void bigger(){
		mFullScreenImgView.setBigger(0.3);
	}
	
	public void smaller(){
		mFullScreenImgView.setSmaller(0.3);
	}
	
	public void resetImgView(){
		if ( mFullScreenImgView != null )
			mFullScreenImgView.resetView();
	}
	
	public boolean getNeedFocus(){
		return mFullScreenImgView != null ? mFullScreenImgView.getNeedFocus() : false;
	}
	
	void initLoadingArea(){
		loadingArea = findViewById(R.id.loading_area);
		MyLog.d(tag,"loadingArea:"+loadingArea);
		loading = findViewById(R.id.loading);
		retText = (TextView) findViewById(R.id.retInfo);
		retText.setText("图片加载失败.");
		loadingArea.setVisibility(View.GONE);
		// The loading area shows the failure text, so tapping it starts another load.
		loadingArea.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				loadNetImg();
			}
		});
	}
	
	public void setTouchMove(boolean bFlag){
		if ( mFullScreenImgView != null )
			mFullScreenImgView.setTouchMove(bFlag);
	}
	
	/**
	 * A null listener hides the exit button; init hides it by default.
	 */
	public void setExitBtnLisenter(View.OnClickListener l){
		if ( l == null )
			exitView.setVisibility(View.GONE);
		else{
			exitView.setOnClickListener(l);
			exitView.setVisibility(View.VISIBLE);
		}
	}
	
	void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.image_full_screen,this,true);
		context = getContext();
		mFullScreenImgView = (TouchImageView)findViewById(R.id.img);
		
		bigerView = findViewById(R.id.biger);
		smallerView = findViewById(R.id.smaller);
		exitView = findViewById(R.id.exit);
		exitView.setVisibility(View.GONE);
		
		downView = findViewById(R.id.download);
		bigerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFullScreenImgView.setBigger(0.3);
			}
		});

		smallerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFullScreenImgView.setSmaller(0.3);
			}
		});
		
		initLoadingArea();
		
	}
	
	public void setLoadImgLisenter(ImageLoadEndedCallback l){
		this.lisenter = l;
	}
	
	/**
	 * Clears the drawable before recycling so the view no longer draws the freed bitmap. The
	 * isRecycled check makes repeat calls harmless.
	 */
	public synchronized void recycle(){
		if ( nowBmp != null && nowBmp.isRecycled() == false ){
			mFullScreenImgView.setImageDrawable(null);
			nowBmp.recycle();
		}
	}
	
	/**
	 * Must run before any loadNetImg, which dereferences mImgUtil. The download listener reads
	 * mImgUtil and imgId only when clicked, so a later setImgView changes what it reports.
	 */
	void setImgView(String img_id,CommCutImgUtil imgUtil,CommCutImgUtil minImgUtil){
		MyLog.d(tag,"setImgView:"+img_id);
		mImgUtil = imgUtil;
		this.minImgUtil = minImgUtil;
		imgId = img_id;
		
		downView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, "下载成功："+FileIO.getSelnotiaPath(context, mImgUtil.IMG_SAVE_PATH)+"/"+ imgId+".jpg", Toast.LENGTH_SHORT).show();

			}
		});
		
		loadNetImg();
	}
	
	void showMinImg(){
		if ( minImgUtil != null ){
			// A null callback asks only for what the thumbnail util can give now. If it gives
			// nothing, the image view is hidden rather than left showing an older drawable.
			Bitmap bmp = minImgUtil.getCommBmp(imgId,null);
			if ( bmp != null ){
				MyBitmapDrawable drawable = new MyBitmapDrawable(bmp);
				mFullScreenImgView.setImageDrawable(drawable);
			} else
				mFullScreenImgView.setVisibility(View.GONE);
		}
	}
	
	void loadNetImg(){
		if ( bLoading )return;
		bLoading = true;
		loadingArea.setVisibility(View.VISIBLE);
		loading.setVisibility(View.VISIBLE);
		retText.setVisibility(View.GONE);
		
		Bitmap tmp= mImgUtil.getCommBmp(imgId,
				new SelnotiaLoadImageCallback(){

			@Override
			public void loadedImage(Bitmap tm) {
				// A recycled bitmap counts as a failed load.
				if ( tm == null || tm.isRecycled() ){
					MyLog.d(tag,"加载图片失败");
					loading.setVisibility(View.GONE);
					retText.setText("图片加载失败.点击刷新!\n");
					retText.setVisibility(View.VISIBLE);
					bLoading = false;
				}else{
					MyBitmapDrawable bmp = new MyBitmapDrawable(tm);
					nowBmp = tm;
					mFullScreenImgView.setImageDrawable(bmp);
					loadingArea.setVisibility(View.GONE);
					mFullScreenImgView.setVisibility(View.VISIBLE);
					bLoading = false;
					if ( lisenter != null )
						lisenter.loadImgEnded();
				}
			}
		});
		if (tmp != null && !tmp.isRecycled()) {
			MyLog.d(tag,"ret bmp!=null");
			MyBitmapDrawable bmp = new MyBitmapDrawable(tmp);
			nowBmp = tmp;
			mFullScreenImgView.setImageDrawable(bmp);
			loadingArea.setVisibility(View.GONE);
			mFullScreenImgView.setVisibility(View.VISIBLE);
			bLoading = false;
			if ( lisenter != null )
				lisenter.loadImgEnded();
		} else {
			// Any miss at once falls back to the thumbnail while the callback is pending, and
			// bLoading stays true until it fires.
			showMinImg();
		}
	}
}
