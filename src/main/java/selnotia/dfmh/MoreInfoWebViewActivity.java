/*
 * Shows a web page in an embedded WebView and adds a title-bar menu for screenshot comments and
 * sharing. Without an intent bundle "data" it loads a default home URL; with one it takes the
 * title, URL and post id from it and sets from to 1, and only then is the menu icon added. The
 * WebView clients drive a progress bar and move full-screen video into a separate frame layout,
 * switching orientation on entry and exit. A screenshot comment goes capture to file, preview
 * dialog, multipart upload, then a reply request carrying the returned image id. Sharing goes
 * through OnekeyShare, using either the screenshot file or a remote logo image.
 */
package selnotia.dfmh;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.adapter.ItemAdapter;
import com.eltevio.seldefen.entity.ItemEntity;
import com.eltevio.seldefen.entity.api.CommUpImgApi;
import com.eltevio.seldefen.entity.api.ResultApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.http.OCRequestCallBack;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.FileIOUtils;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.utils.ScreenShot;
import com.ixmerel.tools.utils.SystemUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreInfoWebViewActivity extends BaseFragmentActivity {
	/**
	 * Keys read from the "data" bundle in initViews; callers must put these exact strings in that
	 * bundle.
	 */
	public static final String TITLE = "title";
	public static final String POST_ID = "post_id";
	public static final String LOAD_URL = "load_url";
	private String title, url;
	private String post_id;
	private CustomTitleLayout titleLayout;
	private WebView webView;
	private PopupWindow popMenu;
	private Context mContext;
	private FrameLayout frameLayout;
	private View mFullView;
	/**
	 * mFullView is non-null only while a full-screen custom view is attached to frameLayout;
	 * mCallback is kept so the WebView can be told when that view is removed.
	 */
	private WebChromeClient.CustomViewCallback mCallback;
	private RelativeLayout rl;
	/**
	 * 0 when started without a "data" bundle, 1 with one; initRightMore adds the menu icon only
	 * for 1.
	 */
	private int from = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}



	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_moreinfo_webview);
		mContext = this;
	}
	private ProgressBar progressBar;
	@Override
	protected void initViews() {
		// Defaults used when no "data" bundle is present.
		title = "关于应用";
		url = getResources().getString(R.string.seldefen_home_url);
		if(getIntent() !=null) {
			Bundle b = getIntent().getBundleExtra("data");
			// With a bundle, all three keys overwrite the defaults; a key that is absent yields
			// null from Bundle.getString, so the default is lost rather than kept.
			if(b != null) {
				from = 1;
				post_id = b.getString(POST_ID);
				title = b.getString(TITLE);

				url = b.getString(LOAD_URL);

			}
		}

		titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText(title);

		// Must run after titleLayout is found and after from is set above, since it reads both.
		initRightMore();

		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		progressBar.setMax(100);

		rl = (RelativeLayout)findViewById(R.id.more_wv_rl);
		frameLayout  = (FrameLayout)findViewById(R.id.more_frame_layout);
		webView = (WebView)findViewById(R.id.more_info_wv);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setPluginsEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);

		settings.setAllowFileAccess(true);
		// File URLs may not read other files or reach other origins, even though general file
		// access is on.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setLoadWithOverviewMode(true);




		webView.loadUrl(url);
		webView.setWebViewClient(new HelloClient());
		webView.setWebChromeClient(new HelloChromeClient());

		// Downloads are not handled in the WebView; the URL is handed to whatever app answers
		// ACTION_VIEW.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				//用浏览器打开
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);

			}
		});

	}


	@Override
	protected void initData() {

	}

	private void initRightMore() {
		if(from == 1) {
			View view = getLayoutInflater().inflate(R.layout.me_right_top_ico, null);
			titleLayout.getRightExpandLL().setVerticalGravity(Gravity.CENTER_VERTICAL);
			titleLayout.getRightExpandLL().addView(view);
			titleLayout.getRightExpandLL().setVisibility(View.VISIBLE);
			titleLayout.getRightExpandLL().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			titleLayout.getRightExpandLL().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon toggles the menu: a second tap closes it instead of opening
					// another.
					if (isShowPop()) closePopupWindow();
					else popWindows();
				}
			});
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// WebView.onResume is called through reflection; any failure is printed and ignored, and
		// the timers are still resumed below.
		try {
			webView.getClass()
					.getMethod("onResume", (Class[]) null)
					.invoke(webView, (Object[]) null);

		} catch(IllegalAccessException e) { e.printStackTrace();
		} catch(InvocationTargetException e) { e.printStackTrace();
		} catch(NoSuchMethodException e) { e.printStackTrace(); }
		// resumeTimers and pauseTimers act on every WebView in the process, not just this one.
		webView.resumeTimers();
		// Anything other than landscape is forced to portrait, so a landscape set for full-screen
		// video survives a pause and resume.
		if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){  //竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		try {
			webView.getClass()
					.getMethod("onPause", (Class[]) null)
					.invoke(webView, (Object[]) null);

		} catch(IllegalAccessException e) { e.printStackTrace();
		} catch(InvocationTargetException e) { e.printStackTrace();
		} catch(NoSuchMethodException e) { e.printStackTrace(); }
		webView.pauseTimers();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Parses the SDK level string; a non-numeric value returns 0, which fails the check of 14 or
	 * higher in onShowCustomView, so full screen is never entered.
	 */
	public static int getPhoneAndroidSDK() {
		int version = 0;
		try {
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

	private class HelloClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same WebView; returning true tells the WebView the load
			// was already handled here.
			view.loadUrl(url);
			return true;
		}
	}
	/**
	 * "0%" multiplies a fraction by 100 and rounds to a whole percent, so 0.456 is shown as "46%".
	 */
	NumberFormat formatter = new DecimalFormat("0%");
	private class HelloChromeClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			// The bar is reset and shown again in onPageStarted, so it reappears for each new
			// page.
			if(newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

		/**
		 * 全屏播放配置
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			LogUtils.e(getRequestedOrientation()+"||:");
			// If a full-screen view is already showing, the new request is refused at once through
			// its callback.
			if (mFullView != null) {
				callback.onCustomViewHidden();
				return;
			}
			LogUtils.e(getRequestedOrientation()+"||:");

			if (MoreInfoWebViewActivity.getPhoneAndroidSDK() >= 14) {
				frameLayout.addView(view);
				mFullView = view;
				mCallback = callback;
				frameLayout.setVisibility(View.VISIBLE);
				frameLayout.bringToFront();
				// Landscape is requested and the normal layout rl is hidden, so only the
				// full-screen frame is visible.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				rl.setVisibility(View.GONE);

			}

		}
		/**
		 * 退出全屏播放
		 */
		@Override
		public void onHideCustomView() {

			LogUtils.e(getRequestedOrientation()+"||:");
			// rl is made visible first, so the normal layout comes back even when no full-screen
			// view was recorded.
			rl.setVisibility(View.VISIBLE);
			if (mFullView == null) {
				return;
			}

			frameLayout.setVisibility(View.GONE);
			frameLayout.removeView(mFullView);
			mFullView = null;

			// The WebView is notified only after the view is detached and mFullView is cleared, so
			// a new onShowCustomView is accepted.
			mCallback.onCustomViewHidden();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
	}



	/**
	 * 弹出右上角操作菜单
	 * 如果是自定义的弹窗，需要获取popWindow对应的view，然后解析出listview
	 */
	private void popWindows() {

		// Builds a fresh four-item menu each time it opens; the click handler dispatches by
		// comparing item names, so a renamed label must be changed in both places.
		View view = getLayoutInflater().inflate(R.layout.pop_list_view_layout, null);
		ListView lv = (ListView) view.findViewById(R.id.pop_list_view);

		List<ItemEntity> list = new ArrayList<>();
		ItemEntity entity = new ItemEntity();
		entity.setItemName("截图评论");
		list.add(entity);

		ItemEntity entity1 = new ItemEntity();
		entity1.setItemName("截图分享");
		list.add(entity1);
			ItemEntity entity2 = new ItemEntity();
			entity2.setItemName("复制网址");
			list.add(entity2);

			ItemEntity entity3 = new ItemEntity();
			entity3.setItemName("分享网址");
			list.add(entity3);


		ItemAdapter adapter = new ItemAdapter(MoreInfoWebViewActivity.this, list);
		lv.setAdapter(adapter);
		// Wrap-content size, focusable and outside-touchable, so a touch outside the menu
		// dismisses it.
		popMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popMenu.setOutsideTouchable(true);
		popMenu.setFocusable(true);
		// 控制按钮监听
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The menu is closed before any action, including the screenshot taken below.
				closePopupWindow();
				ItemEntity entity = (ItemEntity) adapterView.getAdapter().getItem(i);
				// 评论
				if (entity.getItemName().equals("截图评论")) {
					// A null phone number counts as logged out; the user is sent to LoginActivity
					// and no screenshot is taken.
					if(SharedPrefUtils.getInstance().getPhoneNum() == null) {
						showCustomToast("请先登录");
						startActivity(new Intent(mContext, LoginActivity.class));
					}else {
						// post_id is set only from the "data" bundle, so a comment is impossible
						// on the default page.
						if(post_id == null) {
							showCustomToast("缺少必要的参数,请重新进入");
						}else {
							final File file = screenShotPath();
							final Dialog dialog = new Dialog(mContext, R.style.Theme_dialog);
							dialog.setContentView(R.layout.screen_shot_layout);
							ImageView iv = (ImageView) dialog.findViewById(R.id.iv);
							iv.setImageURI(Uri.fromFile(file));
							LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.comment_ll);
							final TextView tv = (TextView) dialog.findViewById(R.id.comment_btn_tv);
							final TextView pro_tv = (TextView) dialog.findViewById(R.id.progress_tv);
							final EditText et = (EditText) dialog.findViewById(R.id.comment_et);
							ll.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Each tap on the comment row starts an upload with the same
									// screenshot file and the current text.
									imgUpload(dialog,file,tv,pro_tv,et);
								}
							});
							dialog.show();
						}
					}

				} else if(entity.getItemName().equals("截图分享")) {
					String path = screenShotPath().getAbsolutePath();
					showOnekeyshare(null, false, true, path);
				}
				else if(entity.getItemName().equals("复制网址")) {
					// Copies the url field, which holds the initially loaded address; links
					// followed inside the WebView do not change it.
					SystemUtils.copy(url,mContext);
					Toast.makeText(mContext, "已复制到剪切板",Toast.LENGTH_SHORT).show();
				}else if(entity.getItemName().equals("分享网址")) {
					//分享
					showOnekeyshare(null, false, true, null);
				}
			}
		});
		// Anchored below the title bar's right-side container that holds the icon.
		popMenu.showAsDropDown(titleLayout.getRightExpandLL());
		popMenu.update();
		// 触摸菜单空白处时关闭菜单
		popMenu.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popMenu.setFocusable(false);
				closePopupWindow();
				return true;
			}
		});


	}

	/**
	 * First step of a comment: uploads the screenshot, shows the percentage in pro_tv, and on
	 * success calls commRequest with the returned image id.
	 */
	private void imgUpload(final Dialog dialog, File file,final TextView tv, final TextView pro_tv,final EditText et) {
		tv.setText("正在上传图片...");
		OCHttpUtils ocHttpUtils = new OCHttpUtils();
		WRequestParams params = new WRequestParams();
		params.addBodyParameter("file", file);
		String url = UrlApi.getUrl(mContext, R.string.comm_up_img_url);



		ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {


			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);

				if(isUploading) {
					// For 512 of 1024 bytes sent, 512/1024 = 0.5 is shown as "50%".
					String str = formatter.format((double)current/(double)total);
					pro_tv.setText(str);
				}
			}



			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				LogUtils.e("img upload " + responseInfo.result);
				Gson gson = new Gson();
				CommUpImgApi api = gson.fromJson(responseInfo.result, CommUpImgApi.class);
				// Only a positive ret moves on to posting; otherwise the server message replaces
				// the button text and is toasted.
				if(api.isRet()) {
					String imgid = api.getImg_id();

					tv.setText("正在发表中...");
					commRequest(imgid,dialog,et,tv);

				}else{


					tv.setText(""+api.getMsg());
					showCustomToast(api.getMsg());
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
				// Only a toast is shown; tv keeps its uploading text and the dialog stays open.
				Toast.makeText(mContext, s,Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void commRequest(String imgid,final Dialog dialog,EditText et,final TextView tv) {
		OCHttpUtils ocHttpUtils = new OCHttpUtils();
		WRequestParams params = new WRequestParams();
		// The image is attached by a marker on a new line after the typed text, for example
		// "nice\n[img:42]".
		String content = et.getText().toString() + "\n[img:" + imgid + "]";
		// Sends the post id, the content, and the user id, coordinates and address read from
		// SharedPrefUtils.
		params.addBodyParameter("post_id",post_id,"content",content,
				"uid", SharedPrefUtils.getInstance().getsUdid(),
				"gps_lng",SharedPrefUtils.getInstance().getLongitude(),
				"gps_lat", SharedPrefUtils.getInstance().getLatitude(),
				"addr", SharedPrefUtils.getInstance().getAddress());

		String url = UrlApi.getUrl(mContext, R.string.new_reply_plus_url);

		ocHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new OCRequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				LogUtils.e("commRequest---" + responseInfo.result);
				Gson gson = new Gson();
				ResultApi api = gson.fromJson(responseInfo.result, ResultApi.class);
				if(api.isRet()) {
					showCustomToast("评论成功");
					// The dialog closes only on success; on a rejected reply the button text is
					// reset so the user can tap again.
					if(dialog != null && dialog.isShowing())
					dialog.dismiss();
				}else{
					tv.setText("评论一下");
					showCustomToast(api.getMsg());
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
				showCustomToast("" + s);
			}
		});
	}

	/**
	 * 获取截图
	 */
	private File screenShotPath() {
		// The name depends only on the stored user id, so each screenshot overwrites the previous
		// file.
		String name = SharedPrefUtils.getInstance().getsUdid() + "_shot.png";
		File file = FileIOUtils.createSDFile(name);
		ScreenShot.shoot(this, file);
		// Registers the saved image with the media store so it appears in the gallery.
		SystemUtils.savePicInfoToMediaStore(mContext, FileIOUtils.getFilePath(name));
		return file;
	}

	/**
	 * 判断弹出菜单是否已打开
	 */
	private boolean isShowPop() {
		return null != popMenu && popMenu.isShowing();
	}

	/**
	 * 关闭弹出菜单
	 */
	public void closePopupWindow() {
		if (isShowPop()) {
			popMenu.dismiss();
			// Cleared after dismissal so isShowPop returns false and the next open builds a new
			// window.
			popMenu = null;
		}
	}
	/**
	 * 一键分享
	 *
	 * @param platform 指定分享平台,可为null
	 * @param silent
	 *            是否直接分享
	 *@param show 弹窗显示
	 * @param path 截图路径,为null时分享应用图标
	 */
	public void showOnekeyshare(String platform, boolean silent, boolean show, final String path) {
		// The SDK is initialised with the key on every call, before any OnekeyShare is built.
		ShareSDK.initSDK(this, getResources().getString(R.string.shard_sdk_key));
		final OnekeyShare oks = new OnekeyShare();
		// 分享结果回调
		oks.setCallback(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int i,
					HashMap<String, Object> stringObjectHashMap) {
				Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onError(Platform platform, int i, Throwable throwable) {
				Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onCancel(Platform platform, int i) {
				Toast.makeText(mContext, "分享取消", Toast.LENGTH_SHORT)
						.show();
			}
		});
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));

		// title
		final String postUrl = url;
		oks.setTitle(title);
		oks.setTitleUrl(postUrl);
		// Text is the URL followed by a note naming the app.
		final String simple = postUrl + " (分享来自" + getString(R.string.app_name) + ")";
		oks.setText(simple);
		// 如果是网络图片可直接设置如下,分享应用图标
		String imgId = getString(R.string.app_logo_id);
		// 判断是否有截图，有的话就设置截图分享
		if (path != null) {
			oks.setImagePath(path);
		} else {
			String imgUrl = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, imgId);
			oks.setImageUrl(imgUrl);
		}


		oks.setUrl(postUrl);
		// 附加功能
		oks.setComment(simple);
		// site是分享此内容的网站名称,仅在qzone使用
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(postUrl);
		// venuename此参数仅在分享大众点评时使用
		oks.setVenueName(getString(R.string.app_name));
		// 为Description此是venueName一起使用的,与精品推荐无关
		oks.setVenueDescription(getString(R.string.app_desc));
		// 是否直接分享
		oks.setSilent(silent);
		// 指定分享的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// For the two platforms whose NAME constants are checked, a screenshot forces an
				// image-only share with that file; without a path their parameters are left as set
				// above.
				if(platform.getName().equals(WechatMoments.NAME)) {
					if(path != null) {
						paramsToShare.setShareType(Platform.SHARE_IMAGE);
						paramsToShare.setImagePath(path);
					}
				}
				if(platform.getName().equals(Wechat.NAME)) {
					if(path != null) {
						paramsToShare.setShareType(Platform.SHARE_IMAGE);
						paramsToShare.setImagePath(path);
					}
				}

			}
		});

		// Adds a "more" entry that leaves ShareSDK for the system share chooser.
		Bitmap shareMore = BitmapFactory.decodeResource(getResources(), R.drawable.share_more);

		String moreLable = "更多平台";
		oks.setCustomerLogo(shareMore,moreLable,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// Without a path only the URL is sent as plain text; with one, the PNG is attached
				// as a stream, and a missing or non-regular file stops the share with a toast.
				if(path == null) {
					intent.setType("text/plain"); // 纯文本
				}else {

					File f = new File(path);
					if(f != null && f.exists() && f.isFile()) {
						intent.setType("image/png");
						Uri uri = Uri.fromFile(new File(path));
						intent.putExtra(Intent.EXTRA_STREAM,uri);
					}else {
						Toast.makeText(mContext,"图片存在问题,无法分享",Toast.LENGTH_SHORT).show();
						return;
					}
				}
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				intent.putExtra(Intent.EXTRA_TEXT, postUrl);
				// NEW_TASK is set on the intent; the chooser built from it is what is started.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, getTitle()));
			}
		});

		// With show false the share is configured but never displayed; every call in this activity
		// passes true.
		if (show)
			oks.show(this);
	}

}
