/*
 * Works in a fixed order: the host calls setInitInfo before any tap, since start does nothing
 * while activity is null, and it forwards its own onActivityResult here. The camera writes into a
 * temporary file named from fileKey, and onActivityResult reads that same file back, so fileKey
 * must not change in between. The picture then goes through upload, where it is cut, scaled, saved
 * as a JPEG and posted. Every outcome from a read failure onward ends in done, which calls the
 * listener on the main thread. netOk is shared with a receiver that the host registers and
 * unregisters in pairs.
 */
package selnotia.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import selnotia.dbop.SelnotiaDb;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpUtil;
import selnotia.seldefen.R;
import selnotia.util.FileIO;
import selnotia.util.ImageScaleUtil;
import selnotia.util.MyLog;
import selnotia.util.NetStatusUtil;

/**
 * Two buttons, 拍照 and 相册: the picture taken or picked comes back through the host activity's
 * onActivityResult, which hands it to onActivityResult here; it is cut to the crop ratio
 * (setDropScale), scaled to the size of its kind (avatar, middle, origin) and uploaded as a JPEG
 * to the given URL (user_save_tx_url when none); the listener gets the reply's img_id.
 */
public class ImageUploadLayout extends LinearLayout {

	public static String tag = "ImageUploadLayout-TAG";

	/**
	 * DEFAULT_IMG and any kind outside 1..3 get no size limit in upload, so the cut picture keeps
	 * its own size.
	 */
	public static final int DEFAULT_IMG = 0;
	public static final int TX_IMG = 1;
	public static final int MIDDLE_IMG = 2;
	public static final int ORIGIN_IMG = 3;
	/** The longest side in pixels of TX_IMG, MIDDLE_IMG, ORIGIN_IMG (index kind - 1). */
	public static int[] mImgSizePx = new int[] { 120, 480, 960 };

	/** Request codes, above 100 as the hosts expect. */
	public static final int REQ_CAMERA = 101;
	public static final int REQ_ALBUM = 102;

	public interface ImgUploadListener {
		/**
		 * bRet is true only when the reply has ret true and an id; on read, save or network
		 * failures img_id is null.
		 */
		public void uploadImgCompleted(boolean bRet, String msg, String img_id);
	}

	Context context;
	Activity activity;
	String uid, url, fileKey;
	int kind = MIDDLE_IMG;
	/**
	 * A zero in either value turns the cut off.
	 */
	int dropX = 0, dropY = 0;
	ImgUploadListener listener;
	/**
	 * Starts true, so uploads go ahead when the receiver is never registered; only the receiver
	 * clears it.
	 */
	boolean netOk = true;
	/**
	 * Bound to the main looper, so done reaches the listener on the UI thread whatever thread the
	 * HTTP callback runs on.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// A state of -1 is read as offline; any other value counts as online.
			netOk = NetStatusUtil.getNetworkState(c) != -1;
		}
	};

	public ImageUploadLayout(Context context) {
		super(context);
		init(context);
	}

	public ImageUploadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context c) {
		context = c;
		setOrientation(HORIZONTAL);
		Button camera = new Button(c);
		camera.setText(R.string.img_upload_camera);
		Button album = new Button(c);
		album.setText(R.string.img_upload_album);
		// Width 0 with weight 1 on both buttons splits the row into equal halves.
		LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		addView(camera, lp);
		addView(album, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		camera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera app writes the full picture to this file rather than returning it in
				// the result intent, which is why the REQ_CAMERA branch reads the file.
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTmpFile("camera")));
				start(i, REQ_CAMERA);
			}
		});
		album.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				i.setType("image/*");
				start(i, REQ_ALBUM);
			}
		});
	}

	void start(Intent i, int req) {
		// The request goes out through the host activity, so the result arrives there and not at
		// this view.
		if (activity != null) {
			activity.startActivityForResult(i, req);
		}
	}

	/**
	 * uid uploads the picture, kind sizes it, activity receives the picker's result, url is where
	 * it goes (null: user_save_tx_url) and fileKey names its file.
	 */
	public void setInitInfo(String uid, int kind, Activity activity, String url, String fileKey) {
		this.uid = uid;
		this.kind = kind;
		this.activity = activity;
		this.url = url != null ? url : new HttpUtil(context).getUrl(R.string.user_save_tx_url);
		// For example uid "42" gives "42_img", tmp files "42_img_camera.jpg" and
		// "42_img_upload.jpg", and an upload name of "42_img.jpg".
		this.fileKey = fileKey != null ? fileKey : (uid + "_img");
	}

	/** Cuts pictures to x:y before upload. */
	public void setDropScale(int x, int y) {
		dropX = x;
		dropY = y;
	}

	public void setUploadListener(ImgUploadListener l) {
		listener = l;
	}

	public void registNetReceiver() {
		context.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregistNetReceiver() {
		try {
			context.unregisterReceiver(netReceiver);
		} catch (IllegalArgumentException notRegistered) {
			// it was not registered
		}
	}

	File getTmpFile(String name) {
		String dir = FileIO.getSelnotiaPath(context, "tmp_img");
		// Falls back to the app's cache directory when getSelnotiaPath returns null.
		return new File(dir != null ? dir : context.getCacheDir().getPath(), fileKey + "_" + name + ".jpg");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			// A cancelled pick returns before done, so the listener hears nothing.
			return;
		}
		Bitmap bmp = null;
		try {
			if (requestCode == REQ_CAMERA) {
				bmp = BitmapFactory.decodeFile(getTmpFile("camera").getPath());
			} else if (requestCode == REQ_ALBUM && data != null && data.getData() != null) {
				InputStream in = context.getContentResolver().openInputStream(data.getData());
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			MyLog.e(tag, "" + e.getMessage());
		}
		// Both a thrown exception and an undecodable picture leave bmp null, so both end in the
		// same failure reply.
		if (bmp == null) {
			done(false, "无法读取图片", null);
			return;
		}
		upload(bmp);
	}

	/** Cuts, scales and uploads the picture. */
	public void upload(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		if (dropX > 0 && dropY > 0) {
			// The longer side relative to x:y is shortened. For 4000×3000 at 1:1, 4000·1 > 3000·1
			// gives w = 3000. For 1000×2000 at 3:4, 4000 ≤ 6000 gives h = 1000·4/3 = 1333 (integer
			// division).
			if (w * dropY > h * dropX) {
				w = h * dropX / dropY;
			} else {
				h = w * dropY / dropX;
			}
		}
		// A kind outside 1..3 takes the picture's own longer side, so the check below never scales
		// it.
		int max = kind >= TX_IMG && kind <= ORIGIN_IMG ? mImgSizePx[kind - 1] : Math.max(w, h);
		if (Math.max(w, h) > max) {
			// The longer side becomes max and the other keeps the ratio. For example 1000×1333 as
			// TX_IMG gives 90×120, and 3000×3000 as MIDDLE_IMG gives 480×480. Math.max(1, …) keeps
			// a very thin picture at least one pixel wide.
			int nw = w >= h ? max : Math.max(1, w * max / h);
			int nh = w >= h ? Math.max(1, h * max / w) : max;
			w = nw;
			h = nh;
		}
		// bmp is passed uncut; the target w×h worked out above goes with ScalingLogic.CROP.
		Bitmap out = ImageScaleUtil.createScaledBitmap(bmp, w, h, ImageScaleUtil.ScalingLogic.CROP);
		// The same "upload" file is rewritten on each upload.
		File file = getTmpFile("upload");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			out.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			fos.close();
		} catch (Exception e) {
			done(false, "图片保存失败", null);
			return;
		}
		// The network flag is checked only after the JPEG is saved.
		if (!netOk) {
			done(false, "无法联网", null);
			return;
		}
		// The strings after the callback pair the names uid and kind with their values.
		new HttpAsyn(new SelnotiaDb(context)).uploadImgFile(url, fileKey + ".jpg", file, new HttpAsynCallback() {
			public void dealWithData(JSONObject json) {
				boolean ok = json != null && json.optBoolean("ret");
				// Takes img_id first, then id, else null. For example {"ret":true,"id":"77"}
				// succeeds with "77", while {"ret":true} fails with a null id.
				String id = json == null ? null : json.optString("img_id", json.optString("id", null));
				done(ok && id != null, json == null ? "上传失败" : json.optString("msg", ""), id);
			}
		}, "uid", "" + uid, "kind", "" + kind);
	}

	void done(final boolean ok, final String msg, final String imgId) {
		// Posting rather than calling directly delivers even the failures raised inside
		// onActivityResult after the current call returns, on the main thread; a null listener
		// drops the result.
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.uploadImgCompleted(ok, msg, imgId);
				}
			}
		});
	}
}
