/*
 * Lets the user edit an existing post and attach images to it. The post's id, subject, content,
 * audio id and audio length arrive as intent extras and fill the form. The title-bar action and
 * the retry view both send an edit request through HttpAsyn. New camera images go into the static
 * Variable.checkImages map, and each one is copied and uploaded once; the returned img_id is
 * recorded in Variable.sendImages. Every network callback posts its work to updateUiHandler, so
 * result fields are written and read on the main thread.
 */
package selnotia.fromzjtxpost.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.fromzjtxpost.MyGridView;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.adapter.PostedNewAdapter;
import selnotia.fromzjtxpost.util.RandomUtil;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpUtil;
import selnotia.img.ImageNetUtils;
import selnotia.util.FileIO;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.SharedSaveUtil;
import selnotia.widget.CommEditText;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TitleSimpleLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class PostNewEditActivity extends SelnotiaBaseActivity {
	public static String tag = "LbbsPostEditActivity-TAG";
	public static String FMT = ".jpg";
	String post_id;
	String kind, kind_id, subject, content, rukouImg;
	private List<String> data;
	private MyGridView gridView;
	private CommEditText contentET;
	View newPostBtn = null;
	EditText subjectText = null;
	String uid = null;

	String audioId = null;
	long audioLen = 0;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	SharedSaveUtil saveUtil = null;
	TitleSimpleLayout titleSimpleLayout;
	ImageUploadLayout.ImgUploadListener mUploadListener = null;
	String mPostUrl = null;
	HttpAsyn httpAsyn = null;
	JSONObject retImgJson = null;
	String img_id = null;// 上传后返回的图片编号
	File uploadFile = null;
	String imgName2 = null;
	boolean bUploadLoading = false;
	/**
	 * Original image paths whose upload has started but whose response has not arrived;
	 * uploadingImages skips them so that a repeated call does not upload the same image twice.
	 */
	Set<String> pendingImages = new HashSet<String>();
	private PostedNewAdapter adapter;
	// 更新数据显示
	final Runnable mUploadResults = new Runnable() {
		public void run() {
			bUploadLoading = false;
			dealWithUploadResult();
		}
	};
	File file;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去除标题栏并且加载出加载进度条
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.posted_edit_layout);

		// Publishes this instance through a static field in Variable.
		Variable.postNewEditActvity = this;
		// The default listener only logs each upload outcome.
		mUploadListener = mDefaultUploadListener;
		Intent it = getIntent();

		// A missing extra leaves the string fields null and audioLen 0.
		if (it != null) {
			post_id = it.getStringExtra("post_id");
			audioId = it.getStringExtra("audio_id");
			audioLen = it.getLongExtra("audio_len", 0);
			uid = it.getStringExtra("uid");
			subject = it.getStringExtra("subject");
			content = it.getStringExtra("content");
			kind = it.getStringExtra("kind");
		}
		saveUtil = new SharedSaveUtil(this,
				getString(R.string.user_new_post_edit_sec));

		initWidget();
		initTitleArea();

		// Besides possibly showing the login dialog, this loads ibg_udid, which editPost and the
		// uploads send as the user id.
		checkLogined();
	}

	void initWidget() {

		titleSimpleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		subjectText = (EditText) findViewById(R.id.posted_subject);
		// String concatenation turns a missing subject into the literal text "null".
		subjectText.setText("" + subject);
		titleSimpleLayout.setVisiable(true, true);
		titleSimpleLayout.setOPText("发表", 18f, R.color.post_send);
		titleSimpleLayout.setOPListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editPost();
			}
		});
		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);

		refreshView = findViewById(R.id.refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editPost();
			}
		});
		contentET = (CommEditText) findViewById(R.id.posted_content);
		contentET.setText(content);
		// GridView 设置信息
		gridView = (MyGridView) this.findViewById(R.id.invite_gridview);

		// 控制显示的样式
		gridView.setSelector(new ColorDrawable(0));
		// The grid starts with a single "" entry; addImage always keeps a "" entry at the end of
		// data.
		if (gridView.getChildCount() == 0) {
			data = new ArrayList<String>();
			data.add("");
			adapter = new PostedNewAdapter(this, data);
			gridView.setAdapter(adapter);
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// Only a click on the last child, the trailing "" cell, opens the image source
				// dialog.
				if (gridView.getChildCount() == arg2 + 1) {
					selectOperate();

				}
			}
		});
	}

	public void selectOperate() {
		final MyAlertDialog dialog = MyAlertDialog.getInstance(this);
		dialog.setTitle("图片选择操作")
				.setMessage("1、点击拍照。\n2、点击相册进行相机图片选择 \n")
				.setBtnLisenter("拍照", 1, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						File file = new File(Variable.IMAGE_DIR);
						if (!file.exists() && !file.isDirectory()) {
							file.mkdirs();
						}
						// The capture file is named from the current time in milliseconds;
						// rukouImg keeps that name so onActivityResult can rebuild the same path.
						long randonNums = System.currentTimeMillis();
						rukouImg = String.valueOf(randonNums) + ".jpg";
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						// 指定存储路径，这样就可以保存原图了
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Variable.IMAGE_DIR + "/"+ rukouImg)));
						// Request code 1 is the code onActivityResult checks before treating the
						// result as a new photo.
						startActivityForResult(intent, 1);
					}
				})
				.setBtnLisenter("相册", 2, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(PostNewEditActivity.this,
								AddPhotosNewActivity.class);
						intent.putExtra("from", "postNewEditActivity");
						startActivity(intent);
						overridePendingTransition(R.anim.dialog_enter, 0);
					}
				})
				.setBtnLisenter("取消", 4, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
					}
				});
		dialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each photo path is stored as both key and value; the LinkedHashMap keeps the order in
		// which photos were taken.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			if (Variable.checkImages == null) {
				Variable.checkImages = new LinkedHashMap<String, String>();
				Variable.checkImages.put(Variable.IMAGE_DIR +"/"+ rukouImg, Variable.IMAGE_DIR +"/"+ rukouImg);
			} else {
				Variable.checkImages.put(Variable.IMAGE_DIR +"/"+ rukouImg, Variable.IMAGE_DIR +"/"+ rukouImg);
			}
			addImage();
			uploadingImages();
		}

	}

	// 增加图片
	public void addImage() {
		// 清空原来图片
		data.clear();
		// Rebuilds data from the map values in insertion order and then appends the "" cell, for
		// example two photos give [pathA, pathB, ""].
		Map<String, String> checkImages = Variable.checkImages;
		if (checkImages != null) {
			Set<Entry<String, String>> entrys = checkImages.entrySet();
			Iterator<Entry<String, String>> em = entrys.iterator();
			for (; em.hasNext(); ) {
				Entry<String, String> vo = em.next();
				data.add(vo.getValue());
				Log.e("new -------------------", vo.getKey());
			}
		}
		data.add("");
		adapter.setImageUrl(data);
		adapter.notifyDataSetChanged();
	}

	// 上传图片
	public void uploadingImages() {

		Log.e("------------->", "------------->");
		// Variable.sendImages must be non-null when this runs, because the loop calls get on it.
		String ibgDir = FileIO.getSelnotiaPath(this, "img_tmp");
		if (Variable.checkImages != null) {
			try {
				File.createTempFile("img_capture", ".jpg", new File(ibgDir));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// ibg_udid is read again here; it becomes both the server file-name prefix and the uid
			// form field.
			ibg_udid = db_handler.queryOnlyValue("ibg_udid");
			Set<String> set = Variable.checkImages.keySet();
			Map<String, String> sendImages = Variable.sendImages;
			for (String urlImg : set) {
				// Skips images already mapped to an img_id and images still waiting for a
				// response.
				if (sendImages.get(urlImg) == null && !pendingImages.contains(urlImg)) {
					uploadFile = new File(urlImg);
					String dir = RandomUtil.getRandom(10);
					String newFileDir = Environment.getExternalStorageDirectory().getPath() + "/ss/149165_user.jpg";
					// Each upload gets its own new directory in the external storage root, named
					// from the month and day plus ten random characters.
					String newDir = Environment.getExternalStorageDirectory().getPath() + "/" + new SimpleDateFormat("MM_dd").format(new Date()) + dir;				//目录
					File files = new File(newDir);
					// mkdir creates only this last level, whose parent is the storage root.
					files.mkdir();
					// The copy always gets the same file name, and its unique directory keeps one
					// upload's copy apart from another's.
					file = new File(newDir + "/149165_user.jpg");										//最终得到的路径
					Log.e("newFileDir目录：",newFileDir + "  file:" + file.exists());
					// A failure to create the file is only logged, and the copy below is attempted
					// anyway.
					if (!file.exists()) {
						try {
							boolean bRet = file.createNewFile();
							MyLog.d(tag, "create file:" + file.getAbsolutePath() + " ret:" + bRet);
							Log.e("tag,", "create file:" + file.getAbsolutePath() + " ret:" + bRet);
						} catch (Exception cex) {
							Log.e("tag,", cex.getMessage());
							cex.printStackTrace();
						}
					}
					try {
						FileIO.copyFile(uploadFile, file);
					} catch (IOException e) {
						Log.e("tag,", e.getMessage());
						e.printStackTrace();
					}
					Log.e("--------------", file.exists() + urlImg);
					// The image is marked pending before the request starts, so a second call made
					// before the response arrives skips it.
					pendingImages.add(urlImg);
					// The server file name becomes ibg_udid + "_user" + ".jpg"; urlImg goes along
					// so the result can be matched to the original photo.
					uploadImg(ibg_udid + "_user", file, ibg_udid, urlImg);
				}

			}
		}
	}

	/**
	 * Reuses one HttpAsyn for all uploads and sends uid and img_fmt as form fields.
	 */
	public void uploadImg(String fileName, File uploadFile, String ibg_udid, final String imgName) {
		HttpUtil httpUtil = new HttpUtil(this);
		mPostUrl = httpUtil.getUrl(R.string.comm_up_img_url);
		Log.e("---mPostUrl---->", mPostUrl);
		if (httpAsyn == null) {
			httpAsyn = new HttpAsyn(db_handler);
		}
		// The field uploadFile is overwritten on each loop pass, so the file for this request is
		// captured in a final local.
		final File sentFile = uploadFile;
		httpAsyn.uploadImgFile(mPostUrl, fileName + FMT, uploadFile,
				new HttpAsynCallback() {
					@Override
					public void dealWithData(final JSONObject json) {
						Log.d(tag, "retImgJson:" + json);
						Log.e("--------上传成功---------", "retImgJson:" + json);
						Log.e("上传成功", imgName);
						// Setting the shared fields and processing them in one main-thread
						// runnable keeps concurrent uploads from mixing their results.
						updateUiHandler.post(new Runnable() {
							public void run() {
								retImgJson = json;
								imgName2 = imgName;
								PostNewEditActivity.this.uploadFile = sentFile;
								pendingImages.remove(imgName);
								mUploadResults.run();
							}
						});
					}
				}, "uid", ibg_udid, "img_fmt", "jpg");
	}

	/**
	 * Success needs "ret" to be true. The new img_id is then stored under the original path, and
	 * the sent copy is cached in img_wh32 as img_id + ImageNetUtils.ENDFIX.
	 */
	void dealWithUploadResult() {

		try {
			// On failure img_id still holds the previous upload's id, and that value is what the
			// listener receives.
			if (retImgJson != null && retImgJson.getBoolean("ret")) {
				img_id = retImgJson.getString("img_id");

				Log.e("图片上传成功,图片ID：", img_id);
				Variable.sendImages.put(imgName2, img_id);
				adapter.notifyDataSetChanged();
				if (uploadFile != null && uploadFile.exists()) {
					File dFile1 = new File(FileIO.getSelnotiaPath(
							PostNewEditActivity.this, "img_wh32")
							+ "/"
							+ img_id
							+ ImageNetUtils.ENDFIX);
					FileIO.copyFile(uploadFile, dFile1);
				}

				mUploadListener.uploadImgCompleted(true, "upload success",
						img_id);

			} else {
				String msg = "";
				String error = "";
				if (retImgJson != null) {
					// If the failure response has no "msg", getString throws, and the catch below
					// reports the exception message instead of showing the toast.
					msg = retImgJson.getString("msg");
					error += "原因：" + msg;
				}
				Toast.makeText(this, "图片上传失败！" + error, Toast.LENGTH_SHORT)
						.show();
				mUploadListener.uploadImgCompleted(false, error, img_id);
			}
		} catch (Throwable ex) {
			MyLog.d("Uploading", "" + ex.getLocalizedMessage());
			mUploadListener.uploadImgCompleted(false, ex.getLocalizedMessage(),
					img_id);
			ex.printStackTrace();
		}
	}

	protected ImageUploadLayout.ImgUploadListener mDefaultUploadListener = new ImageUploadLayout.ImgUploadListener() {

		@Override
		public void uploadImgCompleted(boolean bRet, String msg, String img_id) {
			MyLog.d("Uploading", "upload ret:\nbRet:" + bRet + " msg:" + msg
					+ "\nimg_id:" + img_id);
		}

	};

	/**
	 * Removes the draft keys audio_id, audio_len, context and subject from the edit-draft
	 * preferences section.
	 */
	public void clearSaveInfo() {
		saveUtil.removeVal("audio_id");
		saveUtil.removeVal("audio_len");
		saveUtil.removeVal("context");
		saveUtil.removeVal("subject");

	}

	/**
	 * Only the positive button closes the screen; the neutral button just dismisses the dialog.
	 */
	void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定离开吗？")
				.setMessage("您编辑有内容，如离开将会丢失您编辑纪录")
				.setPositiveButton("离开", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						PostNewEditActivity.this.finish();
					}
				}).setNeutralButton("取消", null).create().show();
	}

	void initTitleArea() {
		titleSimpleLayout.setTitle(getString(R.string.lbbs_edit_post));
		titleSimpleLayout.setRetListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	void editPost() {
		// Refuses to send when the user is not logged in or a request is already in flight;
		// mUpdateMyCardResults clears bLoading.
		if (!checkLogined() || bLoading)
			return;

		bLoading = true;
		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);
		HttpAsyn httpAsyn = new HttpAsyn(db_handler);
		// The audio id and length go out as xid and xlen with xkind "audio"; the user id goes both
		// as uid (ibg_udid) and as user_id (the uid extra).
		httpAsyn.getJsonByPostFunc(R.string.edit_post_plus_url,
				new HttpAsynCallback() {
					@Override
					public void dealWithData(JSONObject json) {
						retJson = json;
						updateUiHandler.post(mUpdateMyCardResults);
					}
				}, "post_id", post_id, "uid", ibg_udid, "user_id", uid,
				"subject", subjectText.getText().toString(), "content", contentET.getText().toString(), "xid", audioId,
				"xlen", audioLen, "xkind", "audio");
	}

	JSONObject retJson = null;
	/**
	 * Created during construction on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	final Handler updateUiHandler = new Handler();
	// 更新数据显示
	final Runnable mUpdateMyCardResults = new Runnable() {
		// The flag is cleared and the spinner hidden after every response, whether it succeeded or
		// failed.
		public void run() {
			dealWithResult();
			bLoading = false;
			loading.setVisibility(View.GONE);
		}
	};

	void dealWithResult() {
		try {
			// On success the screen closes. On failure the result view is shown, and its refresh
			// button calls editPost again.
			if (retJson != null && retJson.getBoolean("ret")) {
				Toast.makeText(PostNewEditActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
				PostNewEditActivity.this.finish();

			} else {
				String msg = "";
				if (retJson != null) {
					// A failure response without "msg" throws here, and the exception is only
					// printed, so the result view stays hidden.
					msg = retJson.getString("msg");
					msg = "原因：" + msg;
				}
				retText.setText("保存失败！" + msg);
				loadResultView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	boolean bLoading = false;

	/**
	 * The user counts as logged in only when login_phone is non-null and equals ibg_udid;
	 * otherwise the dialog opens UserLoginActivity and false is returned.
	 */
	boolean checkLogined() {
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		if (udid == null || !udid.equals(ibg_udid)) {
			new AlertDialog.Builder(this)
					.setTitle("请先登录帐号")
					.setMessage(getResources().getString(R.string.not_login_info2))
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									Intent it = new Intent(PostNewEditActivity.this, UserLoginActivity.class);
									startActivityForResult(it,1);
								}
							}).create().show();
			return false;
		}
		return true;
	}

	double gps_lat, gps_lng;

	String loc_addr;
	/**
	 * Static, so the fallback-location toast is shown at most once per process, across all
	 * instances.
	 */
	static boolean bCheckLocFlag = false;

	/**
	 * Reads GPS coordinates and an address from the application object. A missing or wrongly typed
	 * value throws on the cast or unboxing, and the exception is only logged, so the previous
	 * field value stays.
	 */
	void getLocInfo() {
		SelnotiaApplication app = (SelnotiaApplication) this.getApplication();

		try {
			gps_lng = (Double) app.get("gps_lng");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
		try {
			gps_lat = (Double) app.get("gps_lat");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		try {
			loc_addr = (String) app.get("loc_addr");
		} catch (Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}

		// A near-zero position counts as missing. For example, 0.05 and 0.04 sum to 0.09, which is
		// below 0.1, so the last values stored in the database are used.
		if (Math.abs(gps_lng) + Math.abs(gps_lat) < 0.1) {
			MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
			String str_lng = db_handler.queryOnlyValue("gps_lng");
			String str_lat = db_handler.queryOnlyValue("gps_lat");
			double dbl_lng = 0;
			double dbl_lat = 0;
			if (MyFormat.isDouble(str_lng))
				dbl_lng = Double.parseDouble(str_lng);
			if (MyFormat.isDouble(str_lat))
				dbl_lat = Double.parseDouble(str_lat);

			loc_addr = db_handler.queryOnlyValue("loc_addr");
			// The fallback applies only when both stored strings exist; a stored value that is not
			// a number becomes 0.
			if (str_lng != null && str_lat != null) {
				this.gps_lng = dbl_lng;
				this.gps_lat = dbl_lat;

				// Null, "null" or addresses shorter than three characters are replaced by the
				// unknown-place text.
				loc_addr = loc_addr == null || loc_addr.equals("null")
						|| loc_addr.length() < 3 ? "未知地点" : loc_addr;
				String lc = loc_addr + "(" + MyFormat.getDoubleScaleVal(dbl_lng, 2) + "," + MyFormat.getDoubleScaleVal(dbl_lat, 2) + ")";
				if (!bCheckLocFlag)
					Toast.makeText(this, "GPS定位较慢，使用上次的定位数据：" + lc,Toast.LENGTH_LONG).show();
				bCheckLocFlag = true;
			}

		}
		String locInfo = loc_addr == null || loc_addr.equals("null")
				|| loc_addr.length() < 3 ? "未知地点" : loc_addr;
		String loc_info = locInfo + "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," + MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";
	}

}
