/*
 * Shows a share screen with an editable message and, on its share button, builds a ShareSDK
 * one-key share of the app name, a link, the message and a logo image, reporting success, failure
 * or cancellation as a toast. When the starting intent lacks a true share_app extra, onCreate
 * first builds a PindaoInfoCacher, reloads the pindao list and broadcasts refresh actions to other
 * screens. showOnekeyshare does all the share setup, and its listener callbacks hand their toasts
 * to updateUiHandler. A result with request code 1000 asks whether to close the page.
 */
package selnotia.basic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.eltevio.seldefen.UrlApi;
import com.ixmerel.tools.utils.LogUtils;

import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.seldefen.R;
import selnotia.img.CommCutImgUtil;
import selnotia.pindao.PindaoInfo;
import selnotia.pindao.PindaoInfoCacher;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class UserRegistShareAppActivity extends SelnotiaBaseActivity implements CSShareLayout.CSShareLinsenter{


	private Context mContext;

	EditText shareContentEdit = null;
	View shareBtn = null;
	View cancelBtn = null;
	TextView shareTitle = null;


	OnekeyShare oks = null;

	PindaoInfoCacher pindaoCache = null;

	/**
	 * Set from the share_app intent extra. When it is true the title shows the app name and
	 * pindaoCache is never created, so refreshPindaoData does nothing.
	 */
	boolean share_app = false;


	PindaoInfoCacher.LoadNetworkPindaoListCallback loadPindaoListCallback = new PindaoInfoCacher.LoadNetworkPindaoListCallback(){
		public void loadFinished(ArrayList<PindaoInfo> pindaoInfoList){
		};
	};


	/**
	 * Created during construction with no looper argument, so it is bound to the thread that
	 * builds the activity; share callbacks post their toasts to that thread.
	 */
	final Handler updateUiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_share_app);

		mContext = this;

		Intent intent = this.getIntent();
		// Defaults to false when the extra is absent, which takes the pindao refresh branch below.
		share_app = intent.getBooleanExtra("share_app", false);

		if(!share_app){
			CommCutImgUtil imgUtil = new CommCutImgUtil(this,120,120);
			pindaoCache = new PindaoInfoCacher(this, db_handler, imgUtil, false,loadPindaoListCallback, null);
			refreshPindaoData();
		}

		// Runs after share_app is read, because initWidget uses that flag for the title.
		initWidget();
	}

	void initWidget(){

		shareTitle = (TextView)findViewById(R.id.share_title);
		if(share_app){

			shareTitle.setText(getString(R.string.app_name));
		}
		shareContentEdit = (EditText)findViewById(R.id.share_content);
		shareBtn = findViewById(R.id.share_btn);
		cancelBtn = findViewById(R.id.cancel_btn);

		shareBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				shareFriend();
			}

		});

		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	@Override
	public PortalInfo getPortalInfo(){
		return null;
	}

	/**
	 * Reloads the pindao list from cache and then from the network, then sends three broadcasts.
	 * The pindao and friends actions carry op=refresh; the login-status action carries no extra.
	 */
	void refreshPindaoData(){
		if(pindaoCache != null){
			pindaoCache.getPindaoListFromCache();
			pindaoCache.savePindaoListToNetWork();

			String PINDAO_ACTION = getString(R.string.pindao_list_need_refresh);
			Intent intent = new Intent(PINDAO_ACTION);
			intent.putExtra("op", "refresh");
			sendBroadcast(intent);

			String LOGIN_ACTION =  getString(R.string.user_login_status_action);
			intent = new Intent(LOGIN_ACTION);
			sendBroadcast(intent);

			String FRIEND_ACTION = getString(R.string.user_friends_view_action);
			intent = new Intent(FRIEND_ACTION);
			intent.putExtra("op", "refresh");
			sendBroadcast(intent);
		}
	}

	/**
	 * Opens the share panel with no preset platform and not silent, so the user picks the target.
	 */
	void shareFriend(){

		String body = shareContentEdit.getText().toString();
		if(body == null || body.length() <= 10){
			body = getResources().getString(R.string.share_friend_info);
		}

		showOnekeyshare(null, false, true);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data){

		MyLog.d(tag, "requestCode:"+requestCode +" ret:"+resultCode);

		// Request code 1000 leads to a confirm dialog whose button closes the activity; any other
		// code is only logged.
		if(requestCode == 1000){

			MyAlertDialog alertDialog = MyAlertDialog.getInstance(this)
				.setTitle("是否关闭分享页面？")
				.setBtnLisenter("关闭", 1, new View.OnClickListener(){
					public void onClick(View v) {
						finish();
					}
				});
			alertDialog.show();
		}
	}


	/**
	 * Builds a new OnekeyShare on each call. A non-null platform preselects one target, silent
	 * goes to setSilent, and show false configures everything without opening the panel.
	 */
	public void showOnekeyshare(String platform, boolean silent, boolean show) {

		// 初始化分享SDK  
		ShareSDK.initSDK(this, getResources().getString(R.string.shard_sdk_key));
		OnekeyShare oks = new OnekeyShare();
		// Each callback logs, then posts its toast through updateUiHandler rather than showing it
		// directly.
		oks.setCallback(new PlatformActionListener(){

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> data) {

				MyLog.e(tag, "share success");

				updateUiHandler.post(new Runnable(){
					public void run(){
						Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				MyLog.e(tag, "share failed:"+t);
				updateUiHandler.post(new Runnable(){
					public void run(){
						Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();;
					}
				});
			}

			@Override
			public void onCancel(Platform platform, int action) {
				MyLog.e(tag, "share cancel");
				updateUiHandler.post(new Runnable(){
					public void run(){
						Toast.makeText(mContext, "取消分享", Toast.LENGTH_SHORT).show();;
					}
				});
			}


		});


		String title = getString(R.string.app_name) + "非常有意思，分享给朋友";

		oks.setTitle(title);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(getString(R.string.more_info_url));

		String body = shareContentEdit.getText().toString();
		LogUtils.e(body.length()+"body:"+body);
		// Entries of ten characters or fewer fall back to share_friend_info. For example, "hello"
		// (5) is replaced, while an 11-character entry is kept.
		if(body == null || body.length() <= 10){
			body = getResources().getString(R.string.share_friend_info);
		}
		oks.setText(body);

		String imgId = null;
		
		

		// imgId falls back to the app_logo_id string, and the image URL below is built from it.
		if(imgId == null)
			imgId = getString(R.string.app_logo_id);

		// UrlApi combines the comm_cut_img_url resource with the image id.
		String imgUrl = UrlApi.getImgUrl(mContext,R.string.comm_cut_img_url,imgId);
		if(imgId != null)
			oks.setImageUrl(imgUrl);

		// url是分享内容的链接
		oks.setUrl(getString(R.string.more_info_url));

		// comment是我对这条分享的评论
		oks.setComment(getString(R.string.share_friend_info));

		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));

		oks.setVenueName(getString(R.string.app_name));
		oks.setVenueDescription(getString(R.string.app_desc));
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		// Only for WeChat Moments, this sets share type 4, the launcher icon as image data and the
		// more_info_url link; other platforms keep the parameters set above.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback(){
			public void onShare(Platform platform, Platform.ShareParams paramsToShare){

				if(platform.getName().equals(WechatMoments.NAME)){

					// 朋友圈以网页类型分享
					paramsToShare.setShareType(4);
					paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher));
					paramsToShare.setUrl(getString(R.string.more_info_url));
				}
			}
		});

		// Adds a custom entry with the share_more icon. Its click opens the system chooser for a
		// plain-text ACTION_SEND carrying share_friend_info, started with FLAG_ACTIVITY_NEW_TASK.
		Bitmap enableLogo = BitmapFactory.decodeResource(getResources(), R.drawable.share_more);
		String label = "更多平台";
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {   
				Intent intent = new Intent(Intent.ACTION_SEND);   
				intent.setType("text/plain");   
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");   
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_friend_info));   
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
				startActivity(Intent.createChooser(intent, getTitle()));   
			}
		};
		oks.setCustomerLogo(enableLogo, label, listener);

		// With show false, the configured share is built but never displayed.
		if(show)
			oks.show(this);
	}

}
