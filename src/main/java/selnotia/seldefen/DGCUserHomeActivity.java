/*
 * Runs the user's personal center screen: profile name, UID, account, avatar and an optional bound
 * shop, with links to login, settings, history, about and the user page. Profile values are read
 * first from the local key-value store, then from a cached JSON copy of the last server reply, and
 * finally from a server query. Each server reply is handed to updateUiHandler, parsed by
 * processUserInfoJson, written back to the store and cached. The request code given to
 * startActivityForResult decides what onActivityResult refreshes: local values, the card, a server
 * query, or a forward to the avatar upload layout. Receivers added in onResume and removed in
 * onPause refresh the screen when a notify-center or login-status broadcast arrives.
 */
package selnotia.seldefen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.basic.ShopServiceActivity;
import selnotia.basic.UserBindShopActivity;
import selnotia.basic.UserInfoActivity;
import selnotia.basic.UserLoginActivity;
import selnotia.basic.UserRegistActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.dbop.SdKeyValueDb;
import selnotia.dfmh.MoreInfoWebViewActivity;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.net.NetApi;
import selnotia.sns.UserCsHistoryActivity;
import com.seldefen.app.common.BackTask;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.ShopInfoLayout;
import selnotia.widget.TitleSimpleLayout;

import org.json.JSONObject;

public class DGCUserHomeActivity extends SelnotiaBaseActivity{
	private static final String CHANG_PAGE_ACTION =
			"com.selnotia.huanong.change_page_action";

	/**
	 * Action that bindBroadcastReceiver filters on; MyImageBroadcastReceiver reads the req_code
	 * and result_code extras from intents carrying it.
	 */
	public static final String IMAGE_ACTION = "user-home-img-action";
	/**
	 * Read from feed_cnt in the same try block as sysmsg_cnt, so a missing or non-integer
	 * sysmsg_cnt leaves this at its previous value.
	 */
	int feedCnt;
	protected View appNewsView;
	protected View msgShopView;
	/**
	 * Created in init. It holds the cached name, phone, avatar id, udid and user info JSON that
	 * the load, save and logout paths share.
	 */
	protected SelnotiaDb selnotiaDb=null;

	protected TextView nameText;
	protected TextView uidText;
	protected TextView phoneText;

	/**
	 * Display copies of the profile. setUserInfoWidgetVal treats a non-empty name as the logged-in
	 * state.
	 */
	protected String name;
	protected String phone;

	/**
	 * Raw values as read from the store; they may be null when nothing is saved.
	 */
	protected String userName;
	protected String userPhone;
	protected String userAddress;

	View touxiangView = null;
	protected View opView = null;
	TextView bindShopView = null;
	View bindShopArea = null;
	
	TextView logoutView = null;  // yes or no logout area;
	
	protected View myRecvAddr;
	protected View myShopView;
	protected View myOrderView;
	
	protected Intent intent=null;
	double gps_lng=0;
	double gps_lat=0;

	SelnotiaApplication app=null; 

	boolean bLoading=false;
	/**
	 * Set by initWidget. getUserInfoOldValue does nothing while this is false, so its widget
	 * updates never run before the views are looked up.
	 */
	boolean bInitWidget = false;
	/**
	 * Avatar image id. When it is null or "0", getTouxiang shows nmBmp instead of loading an
	 * image.
	 */
	String img_id=null;
	
	/**
	 * Default avatar, loaded in init and used for the logged-out state and for an empty img_id.
	 */
	Drawable nmBmp = null;

	int sysMsgCnt = 0;

	TouxiangUtil txUtil = null;
	
	TitleSimpleLayout titleLayout = null;

	/**
	 * Starts shop binding with request code 5. onActivityResult answers that code by querying the
	 * server again, not by reloading local values.
	 */
	View.OnClickListener  bindShopClkListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent i = new Intent( DGCUserHomeActivity.this, UserBindShopActivity.class );
			startActivityForResult( i , 5 );
		}
	};

	/**
	 * Asks for confirmation first. Only the positive button calls unbindMyShop; the negative
	 * button has no listener, so it just closes the dialog.
	 */
	View.OnClickListener  unbindShopClkListener = new View.OnClickListener(){
		public void onClick(View v ){
			new AlertDialog.Builder( DGCUserHomeActivity.this )
			.setTitle("确定解绑我的商铺？")
			.setMessage("解绑手，您的店铺将从个人中心、个人主页中去掉，您的朋友们将无法直接找到你的店铺")
			.setPositiveButton("解绑", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					unbindMyShop();
				}
			})
			.setNegativeButton("取消", null)
			.create().show();
		}
	};

	/**
	 * Key under which onSaveInstanceState stores a small bundle with ret=true; onCreate only logs
	 * that value.
	 */
	String userHomeBundleKey = "user_home_bundle";
	
	View.OnClickListener loginLisenter = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			checkLogin();
		}
	};

	/**
	 * Account dialog with three choices. Edit opens UserInfoActivity with code 3, switch opens
	 * login with code 0, and logout goes through showLogoutDialog. Codes 0 and 3 both reload local
	 * values on return.
	 */
	View.OnClickListener opLisenter = new View.OnClickListener(){
		@Override
		public void  onClick(View v){
			MyAlertDialog dialog=MyAlertDialog.getInstance(DGCUserHomeActivity.this);
			dialog.setTitle("管理帐号")
			      .setMessage("修改帐号信息/切换帐号登录/退出登录")
			      .setBtnLisenter("修改", 1, new View.OnClickListener(){
			    	public void onClick(View v ){
			    		Intent i=new Intent( DGCUserHomeActivity.this, UserInfoActivity.class);
			    		startActivityForResult( i, 3 );
			    	}
			      })
			      .setBtnLisenter("切换", 2, new View.OnClickListener(){
			    	public void onClick(View v) {
			    		Intent i = new Intent( DGCUserHomeActivity.this,
			    		  UserLoginActivity.class );
			    		startActivityForResult(i, 0);
			    	}
			      })
			      .setBtnLisenter("退出", 4, new View.OnClickListener(){
			    	  public void onClick(View v) {
			    		  showLogoutDialog();
			    	  }
			      });

			dialog.show();
		}
	};

	/**
	 * Registered only by bindBroadcastReceiver, for IMAGE_ACTION.
	 */
	BroadcastReceiver defaultReceiver = new MyImageBroadcastReceiver();

	/**
	 * Avatar upload dialog. showTouxiangDialog returns early while it is showing, and setTxImg
	 * dismisses it after the server accepts the new image id.
	 */
	MyAlertDialog mTxDialog = null;
	ImageUploadLayout imgUploadLayout = null;

	/**
	 * queryMyCardInfo's callback posts this to updateUiHandler. The handler is created along with
	 * the activity, so dealWithCardInfo runs on the main thread and may touch views.
	 */
	final Runnable mUpdateMyCardResults=new Runnable(){
		@Override
		public void run(){
			bLoadingCardInfo = false;
			dealWithCardInfo();
		}
	};
	boolean bLoadingCardInfo = false;
	JSONObject cardInfojson = null;

	/**
	 * True while a user info query is in flight. It is cleared only after the result has been
	 * processed, so queryUserInfo calls made during that time are dropped.
	 */
	boolean bQuerying = false;
	JSONObject userInfoJson = null;
	final Runnable mUpdateUserInfoResult = new Runnable(){
		@Override
		public void run(){
			// Processing saves name, phone and avatar id to the store before getUserInfoOldValue
			// reads them back, so the widgets show the new reply and not stale values.
			dealWithUesrInfoResult( userInfoJson );
			getUserInfoOldValue();
			bQuerying = false;
		}
	};

	/**
	 * Same guard as bQuerying, for the unbind request; cleared after dealWithUnbindResult runs.
	 */
	boolean bUnbinding = false;
	JSONObject unbindJson = null;
	final Handler updateUiHandler = new Handler();

	final Runnable mUpdateUnbindResult = new Runnable(){
		@Override
		public void run(){
			dealWithUnbindResult( unbindJson );
			bUnbinding = false;
		}
	};

	/**
	 * Registered on "notify-center:action" in onResume. Each broadcast re-reads the status JSON to
	 * show or hide the app news marker.
	 */
	class NewsNotifyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.d(tag, "newsNotifyReceiver-onReceive:"+HuashuoConfigure.notifyCenter);
			getStatusJson();
		}
	};

	NewsNotifyBroadcastReceiver newsNotifyReceiver = new NewsNotifyBroadcastReceiver();
	String LOGIN_ACTION = null;
	BroadcastReceiver loginStatusReceiver = new MyLoginStatusBroadcastReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature request to come before setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView( R.layout.dgc_user_home );

		if( savedInstanceState != null ){
			Bundle b = savedInstanceState.getBundle(userHomeBundleKey);
			// An empty bundle replaces a missing one, so the log line reads false instead of
			// throwing.
			if( b == null ){
				 b = new Bundle();
			}
			MyLog.d(tag, "savedInstanceState is not null,ret:" + b.getBoolean("ret"));
		}else{
			MyLog.d(tag, "savedInstanceState is null");
		}
		init( intent );
	}

	/**
	 * A new intent runs the whole init again: it recreates the store helpers, looks up the views
	 * and rebinds their listeners.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		init(intent);
	}

	void init(Intent intent) {
		selnotiaDb = new SelnotiaDb(this);
		txUtil = new TouxiangUtil(this);
		nmBmp = getResources().getDrawable(R.drawable.nm);

		initWidget();
		initTitleArea();
		bindButtonListener();
		getUserInfoOldValue();
		// The status check and the server query run 500 ms later on updateUiHandler. The server is
		// only queried when checkLogined finds login_phone equal to ibg_udid.
		updateUiHandler.postDelayed(new java.lang.Runnable() {
			public void run() {
				getStatusJson();
				if( checkLogined() ){
					queryUserInfo();
				}
			}
		}, 500);
	}

	@Override
	public void onPause(){
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// so this is caught and the pause continues.
		try{
			unregisterReceiver( newsNotifyReceiver );
		}catch( Exception ex ){
			ex.printStackTrace();
		}
		unbindLoginStatusBroadcastReceiver();
		super.onPause();
	}

	public void onDestory(){
		unbindBroadcastReceiver();
		unbindNotifyBroadcastReceiver();
		unbindLoginStatusBroadcastReceiver();
		super.onDestroy();
	}

	void initTitleArea(){
		titleLayout = (TitleSimpleLayout) findViewById(R.id.title_area);
		// The title's op button gets a listener that does nothing.
		titleLayout.setOPListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		titleLayout.setOPDrawable(R.drawable.dgc_friend_title_jia);
		titleLayout.setVisiable(false, false);
		titleLayout.setTitle(getString(R.string.dgc_user_home_title));
	}

	void initLoadingWidget(){
	};

	void initWidget(){
		nameText = (TextView) findViewById( R.id.name);
		uidText = (TextView) findViewById( R.id.uid);
		phoneText = (TextView) findViewById( R.id.phone );

		myRecvAddr = findViewById(R.id.my_recvaddr);
		myShopView = findViewById(R.id.my_shop);
		myOrderView = findViewById(R.id.my_order);
		msgShopView = findViewById(R.id.msg_shop);

		// setUserInfoWidgetVal also uses logoutView, found later in this method, and opView, found
		// in bindButtonListener. init calls getUserInfoOldValue only after both have run.
		bInitWidget = true;

		touxiangView = findViewById(R.id.touxiang);
		touxiangView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				uploadTouxiang();				
			}			
		});
		
		View myCsView = findViewById(R.id.user_home_history);
		View myPageView = findViewById(R.id.user_home_user_page);
		View settingView = findViewById(R.id.user_home_setting);
		View aboutView = findViewById(R.id.user_home_about);
		appNewsView = findViewById(R.id.app_news);
		
		settingView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DGCUserHomeActivity.this, HuashuoSettingActivity.class);
				i.putExtra( "user_start", true );
				startActivity( i );
				// Opening settings hides the app news marker; getStatusJson may show it again on
				// the next notify broadcast.
				appNewsView.setVisibility(View.GONE);
			}
		});

		aboutView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent( DGCUserHomeActivity.this, MoreInfoWebViewActivity.class);
				startActivity( i );
			}
		});

		// Null-checked because findViewById returns null when the layout has no view with that id.
		if( myPageView != null ){
			myPageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A user who is not logged in gets the login prompt instead; otherwise the
					// page opens with the name, avatar id and udid held in the fields.
					if( !checkLogined() ){
						showToLoginDialog();
						return;
					}
					Intent i = new Intent( DGCUserHomeActivity.this, LbbsUserHomeActivity.class );
					i.putExtra("name", userName);
					i.putExtra("tx_id", img_id);
					i.putExtra("uid", ibg_udid);
					startActivity(i);
				}
			});
		}

		if( myCsView != null ){
		   myCsView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent( DGCUserHomeActivity.this, UserCsHistoryActivity.class);
				startActivity( i );
			}
		  });
		}
		
		logoutView = (TextView) findViewById( R.id.user_home_logout_btn);
		logoutView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v ){
				// Concatenating with "" turns the CharSequence from getText into a String and
				// avoids a null.
				String btnName = (""+logoutView.getText());
				// The label chooses the action. When it contains the same logout word used on the
				// dialog buttons, logout is confirmed; any other label opens login with code 1.
				if( btnName.indexOf("退出") >= 0){
					showLogoutDialog();
				}else{
					Intent i = new Intent( DGCUserHomeActivity.this,
		                     UserLoginActivity.class );
					startActivityForResult(i, 1);
				}
			}
		});
	}

	/**
	 * Hides the shop area and tips until setMyShopInfoWidgetVal shows them, so that method needs
	 * these views looked up first. Clicking the area opens ShopServiceActivity with the shop
	 * fields from processUserInfoJson.
	 */
	void initMyShopArea(){
		shopInfoArea = findViewById(R.id.shop_info_area);
		userShopTips = findViewById(R.id.myshop_tips);
		shopInfoArea.setVisibility(View.GONE);
		userShopTips.setVisibility(View.GONE);
		shopInfoLayout = (ShopInfoLayout) findViewById(R.id.shop_info_layout);
		shopInfoArea.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( DGCUserHomeActivity.this, ShopServiceActivity.class );
				intent.putExtra("shop_id", shop_id);
				intent.putExtra("shop_name", shopName);
				intent.putExtra("img_id", shopImgId);
				intent.putExtra("shop_address", shopAddr);
				intent.putExtra("shop_notice", shopNotice);
				intent.putExtra("shop_phone", shopPhone);
				startActivity( intent );
			}
		});
		bindShopArea = findViewById(R.id.bind_shop);
		bindShopView = (TextView) bindShopArea.findViewById(R.id.bind_shop_text);
		bindShopArea.setOnClickListener( bindShopClkListener );
	}

	/**
	 * Every request made from this class, including the dialog buttons, is routed to the base
	 * class's startActivityForResultNotAnim.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode )
	{
		super.startActivityForResultNotAnim(intent, requestCode);
	}

	void getTouxiang(){
		Drawable drawable = null;
		if( img_id == null || img_id.equals("0") ){
			drawable = nmBmp;
		}else{
			// txUtil supplies a bitmap for the id now. LoadImageCallback sets touxiangView's
			// background again later if a non-null bitmap arrives.
			drawable = new MyBitmapDrawable( txUtil.getBitmapFromImgid(img_id, new LoadImageCallback( touxiangView ) ));
		}

		if( drawable != null ){
		  touxiangView.setBackgroundDrawable( drawable );
		  // When the main activity instance exists, it gets the same bitmap so its avatar matches
		  // this one.
		  if(DGCMainActivity.dgcMainActivity != null ){
			  BitmapDrawable d = (BitmapDrawable)drawable;
			  Bitmap b = d.getBitmap();
			  DGCMainActivity.dgcMainActivity.updateImg(b);
		  }
		}
	}

	void uploadTouxiang()
	{
		showTouxiangDialog();
	};

	void getUserInfoOldValue(){
		MyLog.d(tag,"bInitWidget:"+bInitWidget);
		if( bInitWidget )
		{
			// The first runnable reads name, phone, avatar id and udid from the store; the second
			// shows them. getUserInfoFromCache starts right away without waiting, and both tasks
			// end in setUserInfoWidgetVal.
			new BackTask( new Runnable(){
				public void run(){
					userName = selnotiaDb.queryOnlyValue("user-name");
					userPhone = selnotiaDb.queryOnlyValue("user-phone");
					img_id = selnotiaDb.queryOnlyValue("user-img-id");

					// Null becomes "", so a missing name makes setUserInfoWidgetVal show the
					// logged-out state.
					name= userName==null?"":userName;
					phone = userPhone==null?"":userPhone;
					ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
				}

			}, new Runnable(){
				public void run(){
					setUserInfoWidgetVal();
				}
			}).execute();
			getUserInfoFromCache();
		}
	}

	void getUserInfoFromCache()
	{
		new BackTask(new Runnable(){  //first get from db saved;
			public void  run(){
				// Raw JSON of the last successful server reply, saved by dealWithUesrInfoResult.
				// When the key is missing, nothing changes; when the JSON is malformed, the
				// exception is only printed.
				String str = selnotiaDb.queryOnlyValue("user_home_user_info_json");
				if( str != null ){
					try {
						JSONObject json = new JSONObject(str);
						processUserInfoJson( json );						
						MyLog.d(tag, "json:" + json);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}, new Runnable() {
			public void run() {
				setUserInfoWidgetVal();
			}
		}).execute();
	}

	void setUserInfoWidgetVal(){

		// A non-empty name means logged in: profile text, avatar and the account button are shown,
		// and the name and phone stop opening login.
		if( name != null && name.length() > 0 ){
			name= name==null?"":name;
			phone = phone==null?"":phone;			
			nameText.setText( name );
			uidText.setText("UID:"+ ibg_udid);
			phoneText.setText("帐号:"+phone);
			phoneText.setOnClickListener(null);
			nameText.setOnClickListener(null);
			logoutView.setText( getString(R.string.dgc_user_home_logout_tips) );
			
			opView.setVisibility(View.VISIBLE);
			getTouxiang();
		}else{
			nameText.setText( getString(R.string.dgc_user_home_unlogin_title) );
			phoneText.setText( getString(R.string.dgc_user_home_unlogin_tips));
			touxiangView.setBackgroundDrawable( nmBmp );
			uidText.setText("");
			phoneText.setOnClickListener( loginLisenter );
			nameText.setOnClickListener( loginLisenter );
			opView.setVisibility(View.GONE);
			logoutView.setText( getString(R.string.dgc_user_home_please_login) );
		}
	}

	String shop_id;
	String shopImgId;
	String shopName;
	String shopNotice;
	String shopAddr;
	String shopPhone;

	void processUserInfoJson( JSONObject json ){
		try {
			// A null reply or ret=false changes nothing. A missing name, phone or img_id throws
			// into the outer catch before anything is saved.
			if (json == null || !json.getBoolean("ret")) {
			} else {
				name = json.getString("name");
				phone = json.getString("phone");
				img_id = json.getString("img_id");

				shop_id = null;
				// shop_id is optional. When it is missing, the inner catch leaves it null, and the
				// shop checks below treat that as no shop.
				try{ // if failed
					shop_id = json.getString("shop_id");
				}catch(Exception ex){
					ex.printStackTrace();
				}

				selnotiaDb.forceSaveKeyValue("user-name", name, "");
				selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
				selnotiaDb.forceSaveKeyValue("user-img-id", img_id,"");
				
				// Shop details are read only for a numeric, non-zero id. For example, "12" reads
				// all five fields, while "0" or null leaves them as they were.
				if( MyFormat.isNumber(shop_id) && !shop_id.equals("0") ){
					shopImgId = json.getString("shop_img_id");
					shopName = json.getString("shop_name");
					shopNotice = json.getString("shop_notice");
					shopAddr = json.getString("shop_addr");
					shopPhone = json.getString("shop_phone");
				}

				try{
					sysMsgCnt = json.getInt("sysmsg_cnt");
					feedCnt = json.getInt("feed_cnt");
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	ShopInfoLayout shopInfoLayout;
	View shopInfoArea;
	View userShopTips;

	void setMyShopInfoWidgetVal(){
		// No shop, for example shop_id "0": the shop area is hidden and the button binds. With a
		// shop, it is shown and the button switches to the unbind listener.
		if( !MyFormat.isNumber( shop_id ) || shop_id.equals("0") )
		{
			shopInfoArea.setVisibility(View.GONE);
			userShopTips.setVisibility(View.GONE);
			bindShopArea.setOnClickListener( bindShopClkListener );
			bindShopView.setText("绑定我的商铺");
		}else{          
			shopInfoLayout.setShopInfo( shop_id, shopImgId, shopName, shopPhone, shopNotice, shopAddr );
			shopInfoArea.setVisibility(View.VISIBLE);
			userShopTips.setVisibility(View.VISIBLE);
			bindShopArea.setOnClickListener( unbindShopClkListener );
			bindShopView.setText("解绑我的商铺");
		}

	}

	@Override
	public void onResume(){
		super.onResume();
		// Local values are reloaded first. checkLogin may then show the login prompt, and both
		// receivers are registered again to pair with their removal in onPause.
		getUserInfoOldValue();
		checkLogin();
		bindNotifyBroadcastReceiver();
		bindLoginStatusBroadcastReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Bundle b=new Bundle();
		b.putBoolean("ret", true);
		outState.putBundle(userHomeBundleKey, b);
	}
	
	/**
	 * Returns false only when db is null. Otherwise it deletes the login, profile, session, udid
	 * and cached info keys. It then broadcasts a channel refresh with op=refresh and the
	 * login-status action, which reaches this activity's receiver while it is registered.
	 */
	public static boolean logout( SelnotiaDb db ){
		if( db == null )
		{
			MyLog.d(tag,"logout failed! selnotiaDb:"+db);
			return false;
		}else{
			db.deleteRecord("login_phone");
			
			db.deleteRecord("user-name");
			db.deleteRecord("user-phone");
			db.deleteRecord("user-address");
			
			db.deleteRecord("p-user-name");
			db.deleteRecord("p-user-phone");
			db.deleteRecord("p-user-address");
			
			db.deleteRecord("session_id");
			
			db.deleteRecord("ibg_udid");

			db.deleteRecord("user-img-id");
			db.deleteRecord("user_home_user_info_json");
			
			Context ctx = db.getContext();
			String PINDAO_ACTION = ctx.getString(R.string.pindao_list_need_refresh);
			Intent intent = new Intent( PINDAO_ACTION );
			intent.putExtra("op", "refresh");
			ctx.sendBroadcast(intent);
			
			String LOGIN_ACTION = ctx.getString(R.string.user_login_status_action);
			Intent i = new Intent( LOGIN_ACTION );
			ctx.sendBroadcast(i);
		}
		return true;
	}

	void showLogoutDialog(){
		MyAlertDialog dialog = MyAlertDialog.getInstance(this);
		dialog.setTitle("确定退出登录？")
		      .setMessage("退出登录后，你的个人信息将在手机中清除。\n重新登录帐号后，可以云同步这些数据");
		      dialog.setBtnLisenter("退出", 1, new View.OnClickListener(){
		    	     public void onClick(View v){
		    	    	 // Because logout deletes login_phone, checkLogined is false from here on.
		    	    	 // The device's temporary udid and md5 are restored into ibg_udid and
		    	    	 // safe_md5, looked up first in db_handler, then on SdKeyValueDb;
		    	    	 // getIbgUdid runs when neither has both.
		    	    	 if( DGCUserHomeActivity.logout( selnotiaDb ) ){
		    	    		 String udid = db_handler.queryOnlyValue( getString(R.string.device_tmp_user_udid));
		    	    		 String md5 = db_handler.queryOnlyValue( getString(R.string.device_tmp_user_md5));
		    	    		 if( udid == null || md5 == null ){
		    	    			 SdKeyValueDb sdDb = new SdKeyValueDb(db_handler.getContext());
		    	    			 udid = sdDb.queryOnlyValue( getString(R.string.device_tmp_user_udid));
		    	    			 md5 = sdDb.queryOnlyValue( getString( R.string.device_tmp_user_md5));
		    	    			MyLog.d(tag, "get device-tmp-udid from sd! udid:"+udid);
		    	    		 }
		    	    		 if( udid == null || md5 == null )
		    	    		 {
		    	    			 getIbgUdid();
		    	    		 }else{
		    	    			 MyLog.d(tag, "recover device-tmp-udid:"+udid);
		    	    		     db_handler.forceSaveKeyValue("ibg_udid", udid, "");
		    	    		     db_handler.forceSaveKeyValue("safe_md5", md5, "");
		    	    		 }

		    	    		 Toast.makeText(DGCUserHomeActivity.this, "退出成功", Toast.LENGTH_LONG).show();
		    	    		 // Clears the main activity's avatar.
		    	    		 DGCMainActivity.dgcMainActivity.updateImg( null );

		    	    		 // The profile keys were deleted, so the reload shows the logged-out
		    	    		 // state.
		    	    		 getUserInfoOldValue();
		    	    		 String ACTION = getString(R.string.huashuo_view_action);
		    	    		 Intent i = new Intent( ACTION );
		    	    		 i.putExtra("tab_id", "主页");
		    	    		 sendBroadcast(i);

		    	    		 // A second login-status broadcast, sent after the one inside
		    	    		 // logout().
		    	    		 String LOGIN_ACTION = getString(R.string.user_login_status_action);
		    	    		 intent = new Intent( LOGIN_ACTION );
		    	    		 sendBroadcast(intent);
		    	    	 }else{
		    	    		 Toast.makeText(DGCUserHomeActivity.this, "退出失败", Toast.LENGTH_LONG).show();
		    	    	 }
					     
		    	     }
		      });
	    dialog.show();
	}

	void bindButtonListener(){
		opView  = findViewById(R.id.op);
		opView.setOnClickListener(opLisenter);
	}

	/**
	 * Logged in only when login_phone exists and equals ibg_udid. For example, "a1" and "a1" give
	 * true, while a null ibg_udid gives false. It also refreshes the ibg_udid field as a side
	 * effect.
	 */
	boolean checkLogined(){
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:"+udid+" ibg_udid:"+ibg_udid);

		if( udid == null || !udid.equals( ibg_udid )){
			return false;
		}
		return true;
	}

	void checkLogin(){
		ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
		String login_phone = selnotiaDb.queryOnlyValue("login_phone");
		// Looser than checkLogined: with login_phone set and ibg_udid null, no prompt is shown. It
		// reads from selnotiaDb, not db_handler.
		if( login_phone == null || 
				(ibg_udid != null && !login_phone.equals( ibg_udid ) ) ){
			showToLoginDialog();
		}
	}

	void showToLoginDialog(){
		MyAlertDialog dialog=MyAlertDialog.getInstance(this);
		dialog.setTitle("您未登录帐号").setMessage("1、您已经注册帐号，请登录。\n2、未注册帐号，请花1分钟即可完成注册。\n")
		      .setBtnLisenter("注册", 1, new View.OnClickListener(){
		    	  public void onClick(View v){
		    		  Intent i = new Intent(DGCUserHomeActivity.this, UserRegistActivity.class);
		    		  startActivityForResult( i, 1 );
					      }
		    	      })
		    	      .setBtnLisenter("登录", 2, new View.OnClickListener(){
		    	    	  public void onClick(View v) {
		    	    		  Intent i = new Intent( DGCUserHomeActivity.this,
		    	    				     UserLoginActivity.class );
					    	     startActivityForResult(i, 1);
		    	    	  }
		    	      })
		    	      .setBtnLisenter("取消", 4, new View.OnClickListener(){
		    	    	  public void onClick(View v) {}
		    	      });

		    	    	dialog.show();		
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		MyLog.d(tag, "onActivityResult: req:"+requestCode+" ret:"+resultCode+" intent:"+data);
		// Codes 0 to 3 come from login, edit and account changes and reload local values. Code 4
		// re-queries the card and still falls through to the image handling below. Code 5
		// re-queries user info and stops.
		if( requestCode == 0 ){
			getUserInfoOldValue();
		}else if( requestCode == 1 ){
			getUserInfoOldValue();
		}else if( requestCode == 2 ){
			getUserInfoOldValue();
		}else if( requestCode == 3 ){
			getUserInfoOldValue();
		}else{
			if( requestCode == 4 ){
				queryMyCardInfo();
			}else if( requestCode == 5 ){
				queryUserInfo();
				return;
			}

			// Codes above 100 open the avatar dialog if no upload layout exists yet. With
			// RESULT_OK, for example code 101, the result is then passed to that layout.
			if( requestCode > 100 ){
			  if( imgUploadLayout == null )
			    showTouxiangDialog();
			}

			if( resultCode == RESULT_OK ){
				if( imgUploadLayout == null )
				  showTouxiangDialog();
				if( imgUploadLayout != null )
				  imgUploadLayout.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	void bindBroadcastReceiver(){
		IntentFilter filter = new IntentFilter( IMAGE_ACTION );
		registerReceiver(defaultReceiver, filter);
		MyLog.d(tag, "into bindBroadcastReceiver");
	}

	void unbindBroadcastReceiver(){
		unregisterReceiver( defaultReceiver );
	}

	void setTxImg( final String img_id )
	{
		NetApi netApi = new NetApi( db_handler );
		netApi.setListener(new NetApi.NetApiListener() {
			// A null reply or ret=false shows a toast, including the server msg when there is one.
			// Success stores the id, saves it, redraws the avatar and closes the upload dialog.
			public boolean updateUi(JSONObject json) {
				try {
					if (json == null || !json.getBoolean("ret")) {
						String resultMsg = (json != null) ? ("原因：" + json.getString("msg")) : "";
						Toast.makeText(DGCUserHomeActivity.this, "设置头像失败！" + resultMsg, Toast.LENGTH_SHORT).show();
					} else {
						// The parameter hides the field of the same name, so the field needs the
						// outer-instance qualifier here.
						DGCUserHomeActivity.this.img_id = img_id;
						selnotiaDb.forceSaveKeyValue("user-img-id", img_id,"");
						getTouxiang();
						mTxDialog.dismiss();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}
			public boolean processResult(JSONObject json) {return false;}
			public void preLoad(){}
		});

		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		// Posts uid and img_id, with the udid read fresh from db_handler.
		netApi.postApi(R.string.user_save_tx_imgid_url, new Object[] {
				"uid", ibg_udid, "img_id", img_id
		});

	}

	void showTouxiangDialog() {
		// Returns while the dialog is already showing, so a second tap or broadcast does not stack
		// dialogs.
		if( mTxDialog != null && mTxDialog.isShowing() )return;

		if( !checkLogined() ){
			showToLoginDialog();
			return;
		}

		LayoutInflater.from(this);
		httpUtil.getUrl( R.string.user_save_tx_url );

		// Each call builds a new upload layout and replaces the previous one. The upload is keyed
		// by the udid and named udid plus "_usertx". A successful upload hands the new id to
		// setTxImg.
		imgUploadLayout = new ImageUploadLayout( getPContext() );
		imgUploadLayout.setInitInfo( ibg_udid, ImageUploadLayout.TX_IMG, this, null, ibg_udid + "_usertx" );
		imgUploadLayout.setUploadListener(new ImageUploadLayout.ImgUploadListener(){
			public void uploadImgCompleted( boolean bRet, String msg, String img_id ) {
				if( bRet ){
					setTxImg( img_id );
				}else{
					Toast.makeText(DGCUserHomeActivity.this, "图片上传失败！" +  msg, Toast.LENGTH_SHORT).show();
				}
			}
		});

		mTxDialog = MyAlertDialog.getInstance(this);
		mTxDialog.setTitle("上传头像");
		mTxDialog.setView( imgUploadLayout );
		mTxDialog.setBtnVisibility( View.GONE );
		mTxDialog.setLeftRightPadding(0);
		mTxDialog.show();
	}

	void getCardInfoFromCache()
	{
		// Card info is cached per udid under "mycard_info:<udid>". A missing or malformed entry
		// ends in the catch and is only logged.
		String json_str = db_handler.queryOnlyValue("mycard_info:"+ibg_udid);
		try{
			JSONObject json = new JSONObject( json_str );
			setCardInfoWidgetVal( json );
		}catch( Exception ex ){
			MyLog.d(tag, ""+ex.getLocalizedMessage() );
		}
	}

	void setCardInfoWidgetVal( JSONObject info ){
	}

	void dealWithCardInfo(){
		JSONObject json = cardInfojson;
		try{
		  if( json == null || !json.getBoolean("ret"))
		  {
			Toast.makeText(this, "无法获取我的名片信息！" +
		            ((json!=null)?("原因："+json.getString("msg")):""), 
		            Toast.LENGTH_SHORT).show();
		  }else{
			// Written under the same per-udid key that getCardInfoFromCache reads.
			db_handler.forceSaveKeyValue("mycard_info:" + ibg_udid, json.toString(), "");
			setCardInfoWidgetVal( json );
		  }
		}catch( Exception ex ){
		   MyLog.d(tag, "" + ex.getLocalizedMessage() );
		}
	}

	public void queryMyCardInfo(){  //only for update mine status;
		if( bLoadingCardInfo ){
			bLoadingCardInfo = true;
		}
		String url = httpUtil.getUrl( R.string.query_card_info_url );
		MyLog.d(tag, "url:"+url );
		HttpAsyn asyn = new HttpAsyn(db_handler);
		// Posts uid. The callback stores the reply in cardInfojson and posts mUpdateMyCardResults
		// to the UI handler.
		asyn.getJsonByPostFunc( url, new HttpAsynCallback(){
			public void dealWithData( JSONObject json )
			{
				cardInfojson = json;
				updateUiHandler.post( mUpdateMyCardResults );
			}
			},new Object[]{
				"uid", ibg_udid
			});
	}
	
	void queryUserInfo(){
	   if( !bQuerying )
	   {
		  bQuerying = true;
	      String shopHost = getResources().getString(R.string.shop_service_host);
	      String shopUrl  = getResources().getString(R.string.get_user_info_url);
	      String url      = "http://" + shopHost + shopUrl;
	      MyLog.d(tag, "url:"+url );
	      ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		  HttpAsyn asyn = new HttpAsyn(db_handler);
		  asyn.getJsonByPostFunc( url, new HttpAsynCallback(){
			public void dealWithData( JSONObject json )
			{
				userInfoJson = json;
				updateUiHandler.post( mUpdateUserInfoResult );
			}
			}, new Object[]{
				"phone_uid", ibg_udid
			});
		}
	}
	
	void dealWithUesrInfoResult( JSONObject json ){
		try{
		  // On failure nothing is shown or stored, so the screen keeps its previous values.
		  if( json == null || !json.getBoolean("ret"))
		  {
			String msg = "原因:" + ((json!=null)?json.getString("msg"):"");
		  }else{
			processUserInfoJson( json ); //for update user_shop and infos;
			// Caching the raw reply lets getUserInfoFromCache restore the profile and shop on the
			// next load, before the server answers.
			selnotiaDb.forceSaveKeyValue("user_home_user_info_json", json.toString(), "");
		  }
		}catch( Exception ex ){
			ex.printStackTrace();
		}
	}
	
	void unbindMyShop(){
		if( !bUnbinding )
		{
			bUnbinding = true;
			String shopHost = getResources().getString(R.string.shop_service_host);
			String shopUrl  = getResources().getString(R.string.user_unbind_shop_url );
			String url      = "http://" + shopHost + shopUrl;
			MyLog.d(tag, "url:"+url );
			
			HttpAsyn asyn = new HttpAsyn(db_handler);
			// Sends the udid and shop id held in the fields at call time.
			asyn.getJsonByPostFunc( url, new HttpAsynCallback(){
				public void dealWithData( JSONObject json )
				{
					unbindJson = json;
					updateUiHandler.post( mUpdateUnbindResult );
				}
				}, new Object[]{
			       "phone_uid", ibg_udid,
			       "shop_id", shop_id
			}); 
		}		
	}

	void dealWithUnbindResult( JSONObject json ){
		try{
			if( json == null || !json.getBoolean("ret"))
			{
				Toast.makeText(this, "解绑失败."+(json!=null?("原因:"+json.getString("msg")):""), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, "解绑成功", Toast.LENGTH_SHORT).show();
				// The cached reply is deleted so the old shop is not restored from the cache.
				// shop_id becomes "0" so the widgets switch to bind, and a fresh query follows.
				selnotiaDb.deleteRecord( "user_home_user_info_json");

				shop_id = "0";
				setMyShopInfoWidgetVal();
				queryUserInfo();
			}
		}catch( Exception ex ){
			ex.printStackTrace();
		}
	}


	void getStatusJson()
	{
		JSONObject json = HuashuoNotifyCenter.getStatusJson(this);
		if( json != null ){
			try{
				// The marker shows only when the server's app_ver is higher than the version
				// resource. For example, 12 against 11 shows it. Any missing key or parse error
				// leaves the visibility as it was.
				int ver = json.getInt( "app_ver");
				int now_ver = Integer.parseInt(getString(R.string.version));
				appNewsView.setVisibility( ver > now_ver ? View.VISIBLE : View.GONE );
			}catch( Exception ex ){
				MyLog.d(tag, ""+((ex!=null)?ex.getLocalizedMessage():"null"));
			}
		}
	}

	void bindNotifyBroadcastReceiver(){
		MyLog.d(tag, "into bindNotifyBroadcastReceiver!");
  	    IntentFilter f = new IntentFilter( "notify-center:action" );
  	    registerReceiver( newsNotifyReceiver, f );
	}

	void unbindNotifyBroadcastReceiver(){
		MyLog.d(tag, "into unbindNotifyBroadcastReceiver!");
		// Unregisters only when the launch intent carries user_start=false; an absent extra counts
		// as true.
		boolean bUserStart = this.getIntent().getBooleanExtra("user_start", true);
		if( !bUserStart )
		  unregisterReceiver( newsNotifyReceiver );
	}

	void bindLoginStatusBroadcastReceiver(){
		LOGIN_ACTION = getResources().getString(R.string.user_login_status_action);
		IntentFilter filter = new IntentFilter(LOGIN_ACTION);
		registerReceiver(loginStatusReceiver, filter );
	}

	void unbindLoginStatusBroadcastReceiver(){
		try{
			unregisterReceiver( loginStatusReceiver );
		}catch( Exception ex ){
			ex.printStackTrace();
		}
	}

	/**
	 * A login-status broadcast triggers a server query, ignored while one is in flight, and a
	 * reload of local values.
	 */
	class MyLoginStatusBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			MyLog.e(tag,"into onReceive loginStatus ibg_udid:"+db_handler.queryOnlyValue("ibg_udid"));
			queryUserInfo();
			getUserInfoOldValue();
		}
	}

	public class LoadImageCallback implements SelnotiaLoadImageCallback{
		View img=null;
		public LoadImageCallback( View imgTmp ){
			img = imgTmp;
		}
		public void loadedImage(Bitmap bm)
		{
			// A null bitmap or view is ignored, so the drawable set earlier stays.
			if( img != null && bm != null ){
			Drawable bmp = new MyBitmapDrawable( bm );
			img.setBackgroundDrawable( bmp );
			}

		}
	}

    class MyImageBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(tag, "onReceive:"+intent);
		if( intent != null ){
			// Handles image results delivered by broadcast, the same way onActivityResult handles
			// RESULT_OK. Missing extras default to 0, which is not RESULT_OK (-1), so such intents
			// do nothing.
			int requestCode = intent.getIntExtra("req_code", 0);
			int resultCode = intent.getIntExtra("result_code", 0 );
			if( resultCode == RESULT_OK ){
			  showTouxiangDialog();
			  if( imgUploadLayout != null )
			   imgUploadLayout.onActivityResult( requestCode, resultCode, intent );
			}
		}
	}
    }
}
