/*
 * Clickable widget that opens a dialog holding an ImageUploadLayout for choosing and uploading an
 * image. setInitInfo must be called with the host Activity first; it builds the dialog, reading
 * ibg_udid from the local database and the upload URL through HttpUtil. On success the dialog is
 * dismissed, the returned id is stored and passed to the listener, and the dialog is rebuilt for
 * the next upload; a failure only shows a toast.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpUtil;
import selnotia.util.MyLog;

public class ImageUploadWidget extends LinearLayout {

	public String tag = "ImageUploadWidget-TAG";

	Context context = null;
	ImageView uploadImg = null;
	SelnotiaDb db_handler = null;
	String ibg_udid = null;

	String img_id = null;
	
	Activity mActivity = null;

	/**
	 * Never null: init and setListener fall back to defaultListener.
	 */
	ImageUploadWidgetLinstener listener = null;

	MyAlertDialog mUploadDialog = null;
	ImageUploadLayout imgUploadLayout = null;
	public ImageUploadWidget(Context context) {
		super(context);
		init(context);
	}

	public ImageUploadWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		this.context = context;
		listener = defaultListener;
		db_handler = new SelnotiaDb(context);
		LayoutInflater.from(context).inflate(R.layout.img_upload_widget, this,
				true);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadDialog();
			}
		});
	}

	// 外部可调用
	public void setListener(ImageUploadWidgetLinstener listener) {
		this.listener = (listener == null) ? defaultListener : listener;
	}

	//外部必须要设置的信息
	public void setInitInfo(Activity act){
		mActivity = act;
		
		initDialog();
	}
	
	public ImageUploadLayout getImgUploadLayout() {
		return imgUploadLayout;
	}

	/**
	 * Builds only when no dialog exists or it is hidden, so a visible dialog is never replaced.
	 * The layout gets the middle image size and ibg_udid + "_textimg" as its last argument.
	 */
	void initDialog() {

		if (mUploadDialog == null || !mUploadDialog.isShowing()) {

			ibg_udid = db_handler.queryOnlyValue("ibg_udid");

			mUploadDialog = MyAlertDialog.getInstance(context);

			int res_id = R.string.comm_up_img_url;

			HttpUtil myHttp = new HttpUtil(context);

			String url = myHttp.getUrl(res_id);

			imgUploadLayout = new ImageUploadLayout(context);

			imgUploadLayout.setInitInfo(ibg_udid, 
					ImageUploadLayout.MIDDLE_IMG,
					mActivity, 
					url, 
					ibg_udid + "_textimg");

			imgUploadLayout
					.setUploadListener(new ImageUploadLayout.ImgUploadListener() {

						@Override
						public void uploadImgCompleted(boolean bRet,
								String msg, String img_id) {
							if (bRet) {
								
								ImageUploadWidget.this.img_id = img_id;
								
								mUploadDialog.dismiss();
								listener.sendImgFinished(bRet, msg, img_id);
								
								if(bRet == true){
									// Rebuilding after the dismiss gives the next showUploadDialog
									// a new upload layout.
									initDialog();
								}
							} else {
								Toast.makeText(context, "图片上传失败！" + msg,
										Toast.LENGTH_SHORT).show();
							}
						}
					});

			mUploadDialog.setTitle("添加图片");
			mUploadDialog.setView(imgUploadLayout);

			mUploadDialog.setScrollViewCanScroll(true);
			mUploadDialog.setBtnVisibility(View.GONE);
		}
	}

	// 外部可调用
	public void showUploadDialog() {
		
		// Does nothing while the dialog is visible; if setInitInfo was never called, the dialog is
		// built here with mActivity still null.
		if (mUploadDialog == null || !mUploadDialog.isShowing()) {

			// 继续完成对话框的初始化
			if (mUploadDialog == null) {
				initDialog();
			}

			mUploadDialog.show();
		}
	}

	public interface ImageUploadWidgetLinstener {
		void sendImgFinished(boolean bFlag, String msg, String img_id);
	}

	/**
	 * Only logs the result, so a widget without a listener still completes uploads.
	 */
	ImageUploadWidgetLinstener defaultListener = new ImageUploadWidgetLinstener() {

		@Override
		public void sendImgFinished(boolean bFlag, String msg, String img_id) {
			MyLog.d(tag, "bFlag:" + bFlag + " msg:" + msg + " img_id:" + img_id);
		}
	};

}
