/*
 * Shows a one-to-one chat screen and sends text, image and audio messages through the shared
 * OCHttpUtils client. Setup order is setContentView, then initViews, then initData, which loads
 * the first page of messages. Each network callback parses JSON into FriendMsgInfo objects and
 * posts a what-code to handlerUI, which creates or extends the list adapter. Pictures from the
 * camera or gallery are optionally compressed, uploaded at once, and recorded in
 * widgetGroup.uploadSend. When the message is sent, those images are added to the text as image
 * markers.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.FriendNewMsgAdapter;
import com.eltevio.seldefen.entity.FriendMsgInfo;
import selnotia.util.PictureUtil;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.PostedWidgetGroup;
import com.eltevio.seldefen.widget.custom.LoadingDialog;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.widget.CustomTitleLayout;
import com.ixmerel.tools.widget.listview.XListView;

import selnotia.seldefen.R;
import selnotia.util.FileIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the paging position, the composer state and the last loaded or sent messages in fields,
 * which the callbacks and handlerUI read.
 */
public class FriendNewMsgActivity extends BaseFragmentActivity {

	/**
	 * 存放拍照图片的目录
	 */
	public static final String IMAGE_DIR = Environment
			.getExternalStorageDirectory().getPath() + "/DCIM/Camera";

	private CustomTitleLayout titleLayout;

	private XListView listView;// 聊天信息列表
	private FriendNewMsgAdapter adapter;// 信息适配器
	private LoadingDialog dialog;// 加载
	/**
	 * Page index rather than row offset; requestData multiplies it by len before sending it.
	 */
	private int begin = 0;// 起始
	/**
	 * Page size sent as plen, and also the limit that requestData compares the reported size with.
	 */
	private int len = 20;// 一页显示
	private String uid = "";// 用户id
	private String to_uid = "";// 对方id
	private String to_name = "";// 对方姓名

	private String gps_lng = "";// 经
	private String gps_lat = "";// 纬
	private String addr = "";// 地址

	private List<FriendMsgInfo> friendMsgInfos;// 信息列表
	private FriendMsgInfo friendMsgInfo;// 聊天信息
	/**
	 * Id of the most recent successful image upload; sendRequset clears it on a successful send.
	 */
	private String img_id = "";
	private String msg = "";// 信息

	private PostedWidgetGroup widgetGroup;// 发布信息的小部件

	OCHttpUtils httpUtils;

	private String tx_id;// 头像信息
	/**
	 * Reset by each sendRequset and then copied into the locally built message echo.
	 */
	private String xid = "0";// 语音id
	private long xlen = 0;// 语音时间
	private String xKind = "";

	/**
	 * Set just before the camera is launched and read back in onActivityResult to rebuild the
	 * saved photo's path, so it must hold the name until the result arrives.
	 */
	String rukouImg;

	/**
	 * Reads the user's location and id from preferences and the peer's uid, name and avatar id
	 * from the launching intent; initViews uses to_name for the title, so this must run first.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.friend_msg_new);
		uid = SharedPrefUtils.getInstance().getsUdid();
		gps_lng = SharedPrefUtils.getInstance().getLongitude();
		gps_lat = SharedPrefUtils.getInstance().getLatitude();
		addr = SharedPrefUtils.getInstance().getAddress();
		to_uid = getIntent().getStringExtra("uid");
		to_name = getIntent().getStringExtra("name");
		tx_id = getIntent().getStringExtra("tx_id");// 头像id
	}

	@Override
	protected void initViews() {
		httpUtils = new OCHttpUtils();
		dialog = new LoadingDialog(getmContext());
		dialog.showDlg("数据加载中...");
		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText("与  " + to_name + " 聊天");
		LinearLayout refreshBtn = (LinearLayout) getLayoutInflater().inflate(
				R.layout.msg_refresh_btn, null);
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the adapter and page makes the next handler message build a fresh
				// adapter instead of appending to the old rows.
				adapter = null;
				begin = 0;
				requestData();
			}
		});
		titleLayout.getRightExpandLL().addView(refreshBtn);
		widgetGroup = (PostedWidgetGroup) findViewById(R.id.msg_widget);
		widgetGroup.setInitInfo(uid, "audio", null);// 初始化信息

		listView = (XListView) findViewById(R.id.msg_list);// 设置下拉监听与上拉监听
		// Only pull-down refresh is active, so onLoadMore is never triggered.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Unlike the title refresh button, this keeps the current adapter and begin, so
				// the loaded rows are appended to the existing list.
				requestData();
			}

			@Override
			public void onLoadMore() {

			}
		});

		widgetGroup.sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendRequset();// 发送事件
			}
		});

		widgetGroup.picBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When pictures are already chosen, this shows their preview; it opens the gallery
				// only when none are chosen.
				if (widgetGroup.pictrueMap != null
						&& widgetGroup.pictrueMap.size() > 0) {
					widgetGroup.llPictrue();
					widgetGroup.showPictrue();
				} else {
					Intent i = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Request code 2 marks a gallery pick in onActivityResult.
					startActivityForResult(i, 2);
				}
			}
		});

		widgetGroup.cameraBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current millisecond time gives each photo its own file name under IMAGE_DIR.
				rukouImg = String.valueOf(System.currentTimeMillis()) + ".jpg";

				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(IMAGE_DIR + "/" + rukouImg)));// 保存路径
				// Request code 1 marks a camera shot in onActivityResult.
				startActivityForResult(intent, 1);// 回调
			}
		});

	}

	@Override
	protected void initData() {
		requestData();
	}

	/*
	 * 获取聊天信息列表
	 */
	private void requestData() {
		String url = UrlApi.getUrl(getmContext(), R.string.sns_get_msgs);
		Log.e("聊天列表:", "uid:" + uid + "  to_uid:" + to_uid + "  begin:" + begin
				+ "   plen:" + len);
		WRequestParams params = new WRequestParams();
		// The offset is begin * len; with begin 2 and len 20 the server is asked for rows from 40,
		// 20 at a time.
		params.addBodyParameter("uid", uid, "to_uid", to_uid, "begin", begin
				* len, "plen", len);
		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(WHttpException exception, String msg) {
						Toast.makeText(getmContext(), "请求失败，原因：" + msg,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("聊天信息：", "" + responseInfo.result);
						FriendMsgInfo friendMsgInfo = null;
						// Reset on every response; if ret is false the list stays null and
						// handlerUI still receives message 1.
						friendMsgInfos = null;
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject != null
									&& jsonObject.getBoolean("ret")) {
								friendMsgInfos = new LinkedList<FriendMsgInfo>();
								int size = jsonObject.getInt("size");
								JSONArray jsonArray = jsonObject
										.getJSONArray("list");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray
											.getJSONObject(i);
									friendMsgInfo = new FriendMsgInfo();
									friendMsgInfo.setUid(object
											.getString("uid"));
									friendMsgInfo.setTx_id(object
											.getString("tx_id"));
									friendMsgInfo.setTime(object
											.getLong("time"));
									friendMsgInfo.setMsg(object
											.getString("msg"));
									friendMsgInfo.setMsg_id(object
											.getString("msg_id"));
									friendMsgInfo.setTime(object
											.getLong("time"));
									friendMsgInfo.setxId(object
											.getString("xid"));
									friendMsgInfo.setXlen(object
											.getLong("xlen"));
									friendMsgInfo.setXking(object
											.getString("xkind"));
									friendMsgInfos.add(friendMsgInfo);
								}
								// 判断是否加载完成
								if (true && size <= len) {
									begin++;
								}
							}
							// These run only when the response parses; a JSONException leaves the
							// loading dialog open and the refresh header spinning.
							dialog.closeDlg();
							listView.stopRefresh();
							handlerUI.sendMessage(handlerUI.obtainMessage(1));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/*
	 * 发送聊天信息
	 */
	private void sendRequset() {
		String url = UrlApi.getUrl(getmContext(), R.string.sns_send_msg);
		
		// The text field is read fresh each time, and then one image marker is added per uploaded
		// image.
		msg = widgetGroup.content.getText().toString();
		if (widgetGroup.uploadSend != null) {

			
			for(Map.Entry<String, String> entry:widgetGroup.uploadSend.entrySet()) {
				// Each uploaded image adds a line like "[img:<img_id>]" using the id the upload
				// returned.
				msg +=  "[img:"+entry.getValue()+"]\n";
			}
			

		}
		xid = "0";
		xlen = 0;
		// Text is required only when no audio is attached; with an audio id, an empty text still
		// goes out.
		if (widgetGroup.audio_id == null || widgetGroup.audio_id.equals("0")) {
			if (msg == null || msg.length() <= 0) {//如果输入框为空
				Toast.makeText(getmContext(), "发送信息不能为空", Toast.LENGTH_SHORT)
						.show();
				return;
			}
		} else {
			xid = widgetGroup.audio_id;
			xlen = widgetGroup.xlen;
			xKind = "audio";
		}

		WRequestParams params = new WRequestParams();
		// The request takes the audio id and length straight from the widget and always sets xkind
		// to audio, while the xid and xlen fields feed only the local echo.
		params.addBodyParameter("uid", uid, "to_uid", to_uid, "msg", msg,
				"xid", widgetGroup.audio_id, "xlen", widgetGroup.xlen, "xkind",
				"audio", "gps_lng", gps_lng, "gps_lat", gps_lat, "addr", addr);
		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(WHttpException exception, String msg) {
						Toast.makeText(getmContext(), "发送", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e("发送", responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// Stays null when ret is false, and message 2 is still posted
							// afterwards.
							friendMsgInfo = null;
							if (jsonObject != null
									&& jsonObject.getBoolean("ret")) {
								// On success the composer is emptied: text, audio, uploaded and
								// previewed images, counters, the red dot and the drawing board.
								img_id = null;
								widgetGroup.content.setText("");// 内容为空
								widgetGroup.audio_id = "0";
								widgetGroup.audio_id = null;

								widgetGroup.xlen = 0l;
								widgetGroup.img_dw_id = null;// 上传图片
								widgetGroup.uploadSend.clear();// 清空发送图片内容
								widgetGroup.pictrueMap.clear();// 清空预览图片

								widgetGroup.pitrueNumRl.setVisibility(View.GONE);// 隐藏数量
								widgetGroup.pictrueNum.setText("");// 清空缩略图的数量
								widgetGroup.pictrueLayout
										.setVisibility(View.GONE);// 小部件
								if (widgetGroup.redIco != null) {
									widgetGroup.redIco
											.setVisibility(View.GONE);// 红点
								}

								if (widgetGroup.paintBoardView != null) {
									widgetGroup.paintBoardView.reset();// 涂鸦小部件
								}

								widgetGroup.hideWidget();// 隐藏小部件

								// Builds a local copy of the sent message from the server's
								// msg_id, so it can be shown without reloading the list; time is
								// stored in seconds.
								friendMsgInfo = new FriendMsgInfo();
								friendMsgInfo.setMsg_id(jsonObject
										.getString("msg_id"));
								friendMsgInfo.setUid(uid);
								friendMsgInfo.setMsg(FriendNewMsgActivity.this.msg);
								friendMsgInfo.setxId(xid);
								friendMsgInfo.setXlen(xlen);
								friendMsgInfo.setTime(new Date()
										.getTime() / 1000);
								friendMsgInfo.setXking("audio");
								friendMsgInfo.setTx_id(SharedPrefUtils.getInstance().getUserImgId());
							}
							// Posted whether or not ret was true.
							handlerUI.sendMessage(handlerUI.obtainMessage(2));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers or camera runs are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {// 1表示拍照,2表示在图库中找
				// The camera wrote to IMAGE_DIR/rukouImg, the path passed as EXTRA_OUTPUT when it
				// was launched.
				String picturePath = IMAGE_DIR + "/" +rukouImg;
				uploadingImages(picturePath);
				widgetGroup.pictrueMap.put(picturePath, picturePath);
				if (widgetGroup.pictrueMap != null
						&& widgetGroup.pictrueMap.size() > 0) {
					widgetGroup.pitrueNumRl.setVisibility(View.VISIBLE);
					widgetGroup.pictrueNum.setText("" + widgetGroup.pictrueMap.size());// 显示缩略图的数量
				} else {
					widgetGroup.pitrueNumRl.setVisibility(View.GONE);
					widgetGroup.pictrueNum.setText("0");
				}
				widgetGroup.showPictrue();
			} else if (requestCode == 2) {
				// Resolves the gallery Uri to a file path through the MediaStore DATA column.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
				cursor.close();
				// If there is no row or no column, nothing is uploaded or added to the preview.
				if (picturePath == null) return;
				uploadingImages(picturePath);
				// The upload starts first and is asynchronous, while the preview map and counter
				// are updated at once.
				widgetGroup.pictrueMap.put(picturePath, picturePath);
				if (widgetGroup.pictrueMap != null
						&& widgetGroup.pictrueMap.size() > 0) {
					widgetGroup.pitrueNumRl.setVisibility(View.VISIBLE);
					widgetGroup.pictrueNum.setText("" + widgetGroup.pictrueMap.size());// 显示缩略图的数量
				} else {
					widgetGroup.pitrueNumRl.setVisibility(View.GONE);
					widgetGroup.pictrueNum.setText("0");
				}
				widgetGroup.showPictrue();
			}
		}
	}

	/**
	 * 上传图片
	 * 
	 * @param path
	 *            图片路径
	 */
	private void uploadingImages(final String path) {
		File uploadingFile = new File(path);
		// Files of 300 KB or more are compressed first; 307200 bytes gives 300.0 and is
		// compressed, 300000 bytes gives about 293 and is not.
		if (uploadingFile != null && (uploadingFile.length() / 1024.0 >= 300)) {// 超过300K
			uploadingFile = getFileCompress(uploadingFile);// 压缩后的文件
		}

		// Every upload is copied to this same fixed file in external storage before sending, so
		// each upload overwrites the last one.
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath(), "149165_user.jpg");// 本地路径
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {// 拷贝文件
			FileIO.copyFile(uploadingFile, file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		String url = UrlApi.getUrl(this, R.string.comm_up_img_url);// 上传图片地址
		WRequestParams params = new WRequestParams();
		params.addBodyParameter("file", file);// 文件
		// Uses a fixed fallback id when uid is null.
		params.addBodyParameter("uid", uid == null ? "150117" : uid);// 用户id
		params.addBodyParameter("img_fmt", "jpg");// 图片格式
		httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(WHttpException exception, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject != null
									&& jsonObject.getBoolean("ret")) {
								img_id = jsonObject.getString("img_id");
								Toast.makeText(getmContext(), "图片上传成功",
										Toast.LENGTH_SHORT).show();
								// Maps the local path to the returned img_id; sendRequset later
								// turns each entry into an image marker.
								widgetGroup.uploadSend.put(path, img_id);
							} else {
								// A false ret shows the server's msg field as the reason.
								Toast.makeText(
										getmContext(),
										"图片上传失败，原因："
												+ (jsonObject != null ? jsonObject
														.getString("msg")
														: "网络超时"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 压缩图片
	 * 
	 * @return 压缩后的图片文件
	 */
	public File getFileCompress(File file) {
		Bitmap bm = null;
		if (file != null) {
			try {
				// PictureUtil supplies the reduced bitmap that is then re-encoded.
				bm = PictureUtil.getSmallBitmap(file.getPath());
				FileOutputStream outputStream = new FileOutputStream(new File(
						new PictureUtil(this).getAlbumDir().getPath(), "small_"
						+ file.getName()));// 压缩后路径
				// Re-encodes as JPEG at quality 40 into the album directory, named with a small_
				// prefix.
				bm.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
				File file2 = new File(new PictureUtil(this).getAlbumDir(),
						"small_" + file.getName());
				Log.e("压缩文件：", "compressFile:" + file2);
				// The finally block recycles the bitmap after compress has finished and before the
				// method returns.
				return file2;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (bm != null) {
					bm.recycle();
				}
			}
		} else {
			if (bm != null) {
				bm.recycle();
			}
		}
		// Null input or a FileNotFoundException ends here with null.
		return null;
	}

	/**
	 * Runs on the main thread; what 1 delivers a loaded page and what 2 delivers a sent message.
	 */
	private Handler handlerUI = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The first page, or the page after a title refresh, creates the adapter and
				// scrolls to the bottom; later pages are appended through addData.
				if (adapter == null) {
					adapter = new FriendNewMsgAdapter(getmContext(),
							friendMsgInfos);
					listView.setAdapter(adapter);
					listView.setSelection(adapter.getCount());
				} else {
					adapter.addData(friendMsgInfos);

					adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				// With no adapter yet, it is built from the last loaded list rather than the sent
				// message; otherwise only the single sent message is appended.
				if (adapter == null) {
					adapter = new FriendNewMsgAdapter(getmContext(),
							friendMsgInfos);
					listView.setAdapter(adapter);
				} else {
					adapter.addData(friendMsgInfo);

					adapter.notifyDataSetChanged();
				}
				// Scrolls to the last row so the newest message is visible.
				listView.setSelection(adapter.getCount());
				break;
			}
		};
	};
}
