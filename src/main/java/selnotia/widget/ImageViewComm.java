/*
 * Shows an image that, once given an id through setImageInfo, opens an ImageListViewDialog with
 * that single id when clicked. A second path builds a full-screen PopupWindow from the
 * image_full_screen layout. showPopupWin inflates that layout, shows the window centred over this
 * view and starts loadNetImg, which fetches the image through a 1000 by 1000 CommCutImgUtil. The
 * popup's zoom, exit and download buttons, its loading area and its image view all come from the
 * inflated layout, so initPopupWin must run before loadNetImg or closePopupWin touch them.
 * bLoading is shared between a request and its callback so that only one load runs at a time.
 */
package selnotia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.FileIO;
import selnotia.util.MyLog;

public class ImageViewComm extends ImageView {
	public static String tag = "ImageViewComm-TAG";
	protected Context context = null;
	protected PopupWindow mImagePopupWin = null;
	protected ImageView mFullScreenImgView = null;
	protected View mFullScreenView = null;
	View loadingArea = null;
	View loading = null;
	TextView retText = null;
	protected String img_id = null;

	protected View bigerView, smallerView, exitView, downView;

	protected boolean bShowFullScreen = true;
	
	protected CommCutImgUtil mImgUtil = null;
	
	/**
	 * Set at the start of loadNetImg and cleared once a bitmap or the failure text is shown; while
	 * it is set, further calls return at once.
	 */
	boolean bLoading=false;

	public ImageViewComm(Context context) {
		super(context);
		init(context);
	}

	public ImageViewComm(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ImageViewComm(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	void init(Context context) {
		this.context = context;
		// An empty listener makes the view clickable until setImageInfo replaces it.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
	}

	public void setImageInfo(final String imgId, boolean bShowFullScreen) {
		this.img_id = imgId;
		this.bShowFullScreen = bShowFullScreen;
		this.bShowFullScreen = bShowFullScreen;

		// Replaces the listener from init. Each click builds a new dialog and passes it a
		// one-element id array, starting at index 0.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ImageListViewDialog dialog = new ImageListViewDialog(context,
						R.style.CustomProgressDialog);
				String[] imgIds={imgId};
				dialog.show(imgIds, 0);
			}
		});

	}

	/**
	 * Must run after mFullScreenView is inflated. It hides the loading area and makes a tap on it
	 * call loadNetImg, which is how the failure text's tap-to-refresh retries.
	 */
	void initLoadingArea() {
		if (mFullScreenView != null) {
			loadingArea = mFullScreenView.findViewById(R.id.loading_area);
			loading = mFullScreenView.findViewById(R.id.loading);
			retText = (TextView) mFullScreenView.findViewById(R.id.retInfo);
			retText.setText("图片加载失败.");
			loadingArea.setVisibility(View.GONE);
			loadingArea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadNetImg();
				}
			});
		}
	}

	void initPopupWin() {
		mFullScreenView = (View) LayoutInflater.from(context).inflate(
				R.layout.image_full_screen, null);
		View rootView = mFullScreenView.findViewById(R.id.root_view);
		mFullScreenImgView = (ImageView) mFullScreenView.findViewById(R.id.img);

		// Back pressed down closes the popup. Returning false leaves the event unconsumed, so
		// other handlers still see it.
		rootView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						closePopupWin();
					}
				}
				return false;
			}
		});

		final OnClickListener closeClkListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopupWin();
			}
		};

		// This listener and the zoom buttons cast the view to TouchImageView, so the layout's img
		// view must be one or the click throws ClassCastException.
		mFullScreenImgView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TouchImageView) mFullScreenImgView).setBigger(0.3);
			}
		});
		

		bigerView = mFullScreenView.findViewById(R.id.biger);
		smallerView = mFullScreenView.findViewById(R.id.smaller);
		exitView = mFullScreenView.findViewById(R.id.exit);

		downView = mFullScreenView.findViewById(R.id.download);

		exitView.setOnClickListener(closeClkListener);

		bigerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TouchImageView) mFullScreenImgView).setBigger(0.3);
			}
		});

		smallerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TouchImageView) mFullScreenImgView).setSmaller(0.3);
			}
		});

		
		downView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only after loadNetImg has created mImgUtil. The toast shows the path built
				// from the util's save path and img_id plus ".jpg".
				if ( mImgUtil != null )
				{
					Toast.makeText(context, "下载成功："+FileIO.getSelnotiaPath(context, mImgUtil.IMG_SAVE_PATH)+"/"+img_id+".jpg", Toast.LENGTH_SHORT).show();
				}
			}
		});

		initLoadingArea();

		// The last argument makes the window focusable, so it receives key events such as Back.
		mImagePopupWin = new PopupWindow(mFullScreenView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		mImagePopupWin.setAnimationStyle(R.style.img_fullscreen_anim_style);
	}

	/**
	 * Throws NullPointerException if initPopupWin has not yet created the window.
	 */
	void closePopupWin() {
		mImagePopupWin.dismiss();
	}

	void showPopupWin() {
		// Each call inflates a fresh layout and window, so views and listeners from an earlier
		// call are dropped.
		initPopupWin();

		mImagePopupWin.showAtLocation(this, Gravity.CENTER, 0, 0);
		loadNetImg();
	}

	void loadNetImg() {
		// Blocks a second request while one is pending, for example a tap on the loading area
		// during a load.
		if ( bLoading )return;
		bLoading = true;
		loadingArea.setVisibility(View.VISIBLE);
		loading.setVisibility(View.VISIBLE);
		retText.setVisibility(View.GONE);
		mFullScreenImgView.setVisibility(View.GONE);
		// The util is created once and reused for later retries.
		mImgUtil = mImgUtil == null ? new CommCutImgUtil(context, 1000, 1000)
				: mImgUtil;
		// getCommBmp may return a bitmap at once or leave the result to the callback; both paths
		// show the image and clear bLoading. A null in the callback shows the retry text and keeps
		// the loading area visible, so a tap retries.
		Bitmap tmp = mImgUtil.getCommBmp(img_id,
				new SelnotiaLoadImageCallback() {

					@Override
					public void loadedImage(Bitmap tm) {
						if (tm == null) {
							MyLog.d(tag,"加载图片失败");
							loading.setVisibility(View.GONE);
							retText.setText("图片加载失败.点击刷新!\n");
							retText.setVisibility(View.VISIBLE);
							bLoading = false;
						} else {
							MyBitmapDrawable bmp = new MyBitmapDrawable(tm);
							mFullScreenImgView.setImageDrawable(bmp);
							loadingArea.setVisibility(View.GONE);
							mFullScreenImgView.setVisibility(View.VISIBLE);
							bLoading = false;
						}
					}
				});
		if (tmp != null) {
			MyBitmapDrawable bmp = new MyBitmapDrawable(tmp);
			mFullScreenImgView.setImageDrawable(bmp);
			loadingArea.setVisibility(View.GONE);
			mFullScreenImgView.setVisibility(View.VISIBLE);
			bLoading = false;
		} else if (mImgUtil.DEFAULT_IMG_RES_ID > 0) {
			mFullScreenImgView.setImageDrawable(getResources().getDrawable(
					mImgUtil.DEFAULT_IMG_RES_ID));
		}
	}
}
