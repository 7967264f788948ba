/*
 * Shows the signed-in user's personal center: name, UID, account, avatar and an optional bound
 * shop, plus links to other screens and account actions. init wires the widgets and fills them at
 * once from SelnotiaDb, including a cached user-info JSON. It then posts to the user-info URL only
 * when login_phone equals ibg_udid. Each HttpAsyn callback only stores its JSON in a field and
 * posts a Runnable to updateUiHandler, so views change on the UI thread; bQuerying and bUnbinding
 * drop repeat requests while one is pending. Avatar changes run through an ImageUploadLayout
 * dialog and then setTxImg, and logout clears stored keys and broadcasts refresh actions.
 */
package selnotia.basic;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.circle.MyCardActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.dbop.SdKeyValueDb;
import selnotia.emoji.CSInnerPage;
import com.eltevio.seldefen.emoji.PortalInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.img.TouxiangUtil;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.net.NetApi;
import selnotia.sns.UserCsHistoryActivity;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.widget.CSShareLayout;
import selnotia.widget.ImageUploadLayout;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.ShopInfoLayout;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

/**
 * Registers itself as the title bar's share listener in initTitleArea through
 * setShareListener(this).
 */
public class UserHomeActivity extends SelnotiaBaseActivity implements CSShareLayout.CSShareLinsenter{
	private static final String CHANG_PAGE_ACTION = "com.selnotia.huanong.change_page_action";
	/**
	 * Action that MyImageBroadcastReceiver is filtered on in bindBroadcastReceiver; such
	 * broadcasts carry req_code and result_code extras.
	 */
	public static final String IMAGE_ACTION = "user-home-img-action";
	protected SelnotiaDb selnotiaDb = null;
	TextView bindShopView = null;
	View bindShopArea = null;

	/**
	 * Filled from feed_cnt in the user-info JSON; if sysmsg_cnt is missing, getInt throws first
	 * and this keeps its previous value.
	 */
	int feedCnt;

	protected View msgShopView;
	protected View myOrderView;
	protected View myRecvAddr;
	protected View myShopView;

	View touxiangView = null;
	protected View opView = null;

	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;

	protected TextView nameText;
	protected TextView uidText;
	protected TextView phoneText;

	protected String name;
	protected String phone;

	protected Intent intent = null;
	double gps_lng = 0.0;
	double gps_lat = 0.0;
	
	SelnotiaApplication app = null;

	boolean bLoading = false;
	/**
	 * Set by initWidget; getUserInfoOldValue reads the database only once this is true, so a call
	 * made before the widgets exist does nothing.
	 */
	boolean bInitWidget = false;
	/**
	 * Default avatar, used when img_id is null or "0".
	 */
	Drawable nmBmp = null;
	TouxiangUtil txUtil = null;
	TitleLayout titleLayout = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls cannot swap.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_home_page2);

        // The saved bundle is only logged; nothing is restored from it, because the screen reloads
        // from the database and the server.
        if(null != savedInstanceState) {
        	Bundle b = savedInstanceState.getBundle(userHomeBundleKey);
        	if(null == b)
        		b = new Bundle();
			MyLog.d(tag,"savedInstanceState is not null,ret:" + b.getBoolean("ret"));
        } else {
			MyLog.d(tag,"savedInstanceState is null");
        }
        
        // init reads its launch flags through getIntent(), not through its argument.
        init(intent);
    }

	@Override
	protected void onNewIntent(Intent intent){
		// Re-runs the full setup: it builds a new database helper and rebinds every listener.
		init(intent);
	}

	/**
	 * Order matters: getUserInfoOldValue fills views created by initWidget and initMyShopArea and
	 * needs txUtil and nmBmp for the avatar, and queryUserInfo shows the spinner from
	 * initLoadingWidget.
	 */
	void init(Intent intent){
		selnotiaDb = new SelnotiaDb(this);
		txUtil = new TouxiangUtil(this);
		nmBmp = getResources().getDrawable(R.drawable.nm);

		// Defaults to true when the extra is absent. True makes several actions finish this
		// screen; false shows the sliding-menu button and uses getParent() for image upload.
		bUserStart = getIntent().getBooleanExtra("user_start",true);
		initWidget();
		initTitleArea();
		initLoadingWidget();
		initMyShopArea();
		getUserInfoOldValue();
		bindButtonListener();

		// When not started standalone, the login prompt appears during setup; onResume also runs
		// checkLogin.
		if(!bUserStart){
			checkLogin();
		}

		// The server is queried only when checkLogined finds a matching login_phone and ibg_udid.
		if( checkLogined()){
			queryUserInfo();
		}

		// Publishes this instance through a static field of HuashuoConfigure.
		HuashuoConfigure.userHomeInstance = this;
	}

	public void onDestory(){
		unbindBroadcastReceiver();
		super.onDestroy();
	}

	@Override
	public PortalInfo getPortalInfo(){
		return titleLayout == null ? null: CSInnerPage.getPortalInfo(titleLayout.getTitle());
	}

	void initTitleArea(){
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		titleLayout.setTitle("个人中心");
		titleLayout.setRefreshListener( new View.OnClickListener(){
		@Override
		public void onClick(View v){
			queryUserInfo();
			}
		});

		titleLayout.setShareListener(this);
		titleLayout.setVisiable(bUserStart,true,true);

		if(!bUserStart){
			titleLayout.showSlidingMenuBtn();
		}
	}

	void initLoadingWidget(){
		loading = (LinearLayout) findViewById(R.id.loading);
		loadText = (TextView) findViewById(R.id.loadText);
		loadResultView = findViewById(R.id.load_result);
		retText = (TextView) findViewById(R.id.ret_info);
		refreshView = findViewById(R.id.refresh);
		// Retry re-runs queryUserInfo; while a request is pending, the bQuerying guard ignores
		// extra taps.
		refreshView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				queryUserInfo();
			}
		});
	}

	View userShopTips;
	View shopInfoArea;
	ShopInfoLayout shopInfoLayout;
	/**
	 * Avatar image id from the user-info JSON; null or "0" selects nmBmp in getTouxiang.
	 */
	String img_id;

	void initWidget(){
		nameText = (TextView) findViewById(R.id.name);
		uidText = (TextView) findViewById(R.id.uid);
		phoneText = (TextView) findViewById(R.id.phone);

		myRecvAddr = findViewById(R.id.my_recvaddr);
		myShopView = findViewById(R.id.my_shop);
		myOrderView = findViewById(R.id.my_order);
		msgShopView = findViewById(R.id.msg_shop);

		bInitWidget = true;

		touxiangView = findViewById(R.id.touxiang);
		touxiangView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				uploadTouxiang();
			}
		});


		View myCsView = findViewById(R.id.my_cs_history);
		View myFeedsView = findViewById(R.id.my_feeds_area);
		View myPageView = findViewById(R.id.user_page_area);
		View feedNewsView = findViewById(R.id.feed_news);
		View myFriendsView = findViewById(R.id.my_friends);  
		View myCirclesView = findViewById(R.id.my_circles);

		// Only myPageView, myCsView and myFeedsView are null-checked; feedNewsView, myFriendsView,
		// myCirclesView and the card label are used directly, so the layout must contain them.
		if( myPageView != null){
			myPageView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent i = new Intent(UserHomeActivity.this,LbbsUserHomeActivity.class);
					i.putExtra("name",userName);
					i.putExtra("tx_id",img_id);
					// Passes whatever ibg_udid was last read from the database.
					i.putExtra("uid",ibg_udid);
					startActivity(i);
				}
			});
		}

		if( myCsView!= null ){
			myCsView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent i = new Intent(UserHomeActivity.this,UserCsHistoryActivity.class);
					startActivity(i);
				}
			});
		}

		feedNewsView.setVisibility(View.GONE);

		if( myFeedsView != null ){
			myFeedsView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Switches the host's tab by broadcasting the view action with a tab_id extra,
					// then closes this screen when it runs standalone.
					String ACTION = getString(R.string.huashuo_view_action);
					Intent i = new Intent(ACTION);
					i.putExtra("tab_id","动态");
					sendBroadcast(i);

					if(bUserStart){
						finish();
					}
				}
			});
		}

		myFriendsView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String ACTION = getString(R.string.huashuo_view_action);
				Intent i = new Intent(ACTION);
				i.putExtra("tab_id","朋友");
				sendBroadcast(i);

				if(bUserStart){
					finish();
				}
			}
		});

		myCirclesView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String ACTION = getString(R.string.huashuo_view_action);
				Intent i = new Intent(ACTION);
				i.putExtra("tab_id","朋友");
				sendBroadcast(i);

				if(bUserStart){
					finish();
				}
			}
		});


		View.OnClickListener contactClk =  new View.OnClickListener(){
				@Override	
				public void onClick(View v){
					final Intent i = new Intent(UserHomeActivity.this,MyCardActivity.class);
					i.putExtra("uid",ibg_udid);
					i.putExtra("user_start",true);
					i.putExtra("pno",4);
					startActivity(i);
				}
		};

		final View userCardLabel = findViewById(R.id.user_card_label);

		userCardLabel.setOnClickListener(contactClk);
	}


	/**
	 * The shop area and tips start hidden; setMyShopInfoWidgetVal shows them once a non-zero
	 * numeric shop_id is known.
	 */
	void initMyShopArea(){
	 	shopInfoArea = findViewById(R.id.shop_info_area);
	 	userShopTips = findViewById(R.id.myshop_tips);

	 	shopInfoArea.setVisibility(View.GONE);
	 	userShopTips.setVisibility(View.GONE);

	 	shopInfoLayout = (ShopInfoLayout)findViewById(R.id.shop_info_layout);

		shopInfoArea.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Shop fields are read when the tap happens, so they reflect the last JSON
				// processed.
				final Intent intent = new Intent(UserHomeActivity.this, ShopServiceActivity.class);	
				intent.putExtra("shop_id", shop_id);
				intent.putExtra("shop_name",shopName);
				intent.putExtra("img_id",shopImgId);
				intent.putExtra("shop_address",shopAddr);
				intent.putExtra("shop_notice",shopNotice);
				intent.putExtra("shop_phone",shopPhone);

				startActivity(intent);
			}
		});

		bindShopArea = findViewById(R.id.bind_shop);
		bindShopView = (TextView) bindShopArea.findViewById(R.id.bind_shop_text);

		// Starts with the bind listener; setMyShopInfoWidgetVal swaps in unbindShopClkListener
		// when a shop is bound.
		bindShopArea.setOnClickListener(bindShopClkListener);
	}

	@Override
    public void startActivityForResult(Intent intent,int requestCode){	
		super.startActivityForResultNotAnim(intent,requestCode);
	}

	/**
	 * Example: img_id "0" uses nmBmp. Any other id wraps whatever getBitmapFromImgid returns now,
	 * and LoadImageCallback later sets the loaded bitmap on touxiangView if it is called.
	 */
	void getTouxiang(){
		Drawable drawable;
		if( img_id == null || img_id.equals("0"))
			drawable = nmBmp;
		else{
			drawable = new MyBitmapDrawable(txUtil.getBitmapFromImgid(img_id,new LoadImageCallback(touxiangView)));
		}
		// On the default path this is null only when nmBmp failed to load.
		if(drawable != null)
			touxiangView.setBackgroundDrawable(drawable);
	}

	void uploadTouxiang(){
		 showTouxiangDialog();
	}

	/**
	 * The p-user-* values are defaulted to empty strings, but the labels come from the cached
	 * JSON. ibg_udid is reloaded first so the UID label matches the database.
	 */
	void getUserInfoOldValue(){
		MyLog.d(tag,"bInitWidget:" + bInitWidget);

		if(bInitWidget){
			userName = selnotiaDb.queryOnlyValue("p-user-name");
			userPhone = selnotiaDb.queryOnlyValue("p-user-phone");
			userAddress = selnotiaDb.queryOnlyValue("p-user-address");
			userName = (userName == null ) ? "" : userName;
			userPhone= (userPhone == null ) ? "" : userPhone;
			userAddress = (userAddress == null ) ? "" : userAddress;
		
			ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
			getUserInfoFromCache();
		}
	}

	void getUserInfoFromCache(){
		// dealWithUesrInfoResult writes this entry on each successful query. A parse failure is
		// only printed, and the widgets keep their values.
		final  String str = selnotiaDb.queryOnlyValue("user_home_user_info_json");
		if( str != null){
			try{
				JSONObject json = new JSONObject(str);
				processUserInfoJson(json);
				MyLog.d(tag,"json:" + json );
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	void setUserInfoWidgetVal(){
		// Null becomes an empty string, so the labels never show "null".
		name = (name == null) ? "" : name;
		phone= (phone == null) ? "" : phone;

		nameText.setText(name);
		uidText.setText("UID:" + ibg_udid);
		phoneText.setText("帐号:" + phone);

		getTouxiang();
	}

	void processUserInfoJson(JSONObject json){
		try{
			// A missing "ret" makes getBoolean throw into the outer catch, so nothing is saved or
			// shown.
			if(json != null && json.getBoolean("ret")){
				name = json.getString("name");
				phone = json.getString("phone");
				img_id = json.getString("img_id");
				// Reset before reading, so a response without shop_id clears an earlier binding
				// and the shop area is then hidden.
				shop_id = null;
				try{
					shop_id = json.getString("shop_id");
				}catch(Exception ex){
					ex.printStackTrace();
				}

				// Saved under user-* keys, not the p-user-* keys read in getUserInfoOldValue;
				// logout deletes both sets.
				selnotiaDb.forceSaveKeyValue("user-name",name,"");
				selnotiaDb.forceSaveKeyValue("user-phone",phone,"");
				selnotiaDb.forceSaveKeyValue("user-img-id",img_id,"");

				// Example: shop_id "12" reads all five shop fields, while "0" or null keeps the
				// old ones but hides them. If any of the five is missing, the outer catch skips
				// the counts and every widget refresh, though name, phone and img_id are already
				// saved.
				if(MyFormat.isNumber(shop_id) && !shop_id.equals("0")){
					shopImgId = json.getString("shop_img_id");
					shopName= json.getString("shop_name");
					shopNotice = json.getString("shop_notice");
					shopAddr= json.getString("shop_addr");
					shopPhone= json.getString("shop_phone");
				}
				// Counts sit in their own try, so their absence does not block the widget refresh
				// below.
				try{
					sysMsgCnt = json.getInt("sysmsg_cnt");	
					feedCnt = json.getInt("feed_cnt");	
				}catch(Exception ex){
					ex.printStackTrace();
				}

				setUserInfoWidgetVal();
				setMyShopInfoWidgetVal();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	void setMyShopInfoWidgetVal(){
		// Same bound-shop test as processUserInfoJson; it also swaps the listener and caption on
		// the bind button.
		if(MyFormat.isNumber(shop_id) && !shop_id.equals("0")){
			shopInfoLayout.setShopInfo(shop_id,shopImgId, shopName, shopPhone,shopNotice,shopAddr);
			shopInfoArea.setVisibility(View.VISIBLE);
			userShopTips.setVisibility(View.VISIBLE);
			bindShopArea.setOnClickListener(unbindShopClkListener);
			bindShopView.setText("解绑我的商铺");
		}else{
			shopInfoArea.setVisibility(View.GONE);
			userShopTips.setVisibility(View.GONE);
			bindShopArea.setOnClickListener(bindShopClkListener);
			bindShopView.setText("绑定我的商铺");
		}
	}

    @Override
    public void onResume(){
	 	super.onResume();
		// Runs on every return to the front, so the cached values reload and the login prompt can
		// appear again.
		getUserInfoOldValue();
		checkLogin();
	}

    @Override
    public void onSaveInstanceState(Bundle outState){
		// Stores only a marker flag under userHomeBundleKey, which onCreate logs.
		Bundle b = new Bundle();
		b.putBoolean("ret",true);
		outState.putBundle(userHomeBundleKey,b);
    }

	/**
	 * Static so it needs only a database, and it takes the Context for the broadcasts from it.
	 * Returns false only when selnotiaDb is null; otherwise it deletes the login, profile, session
	 * and id keys and sends two refresh broadcasts.
	 */
	static	public boolean logout(SelnotiaDb selnotiaDb){
		boolean bRet = true;

		if(selnotiaDb == null) {
			MyLog.d(tag,"logout failed! selnotiaDb:" + selnotiaDb);
			bRet = false;
		} else{
			selnotiaDb.deleteRecord("login_phone");
			selnotiaDb.deleteRecord("user-name");
			selnotiaDb.deleteRecord("user-phone");
			selnotiaDb.deleteRecord("user-address");
			selnotiaDb.deleteRecord("p-user-name");
			selnotiaDb.deleteRecord("p-user-phone");
			selnotiaDb.deleteRecord("p-user-address");
			selnotiaDb.deleteRecord("session_id");
			selnotiaDb.deleteRecord("ibg_udid");
			selnotiaDb.deleteRecord("user-img-id");

			Context context = selnotiaDb.getContext();

			final String PINDAO_ACTION = context.getString(R.string.pindao_list_need_refresh);
			Intent intent = new Intent(PINDAO_ACTION);
			intent.putExtra("op","refresh");
			context.sendBroadcast(intent);

			final String LOGIN_ACTION = context.getString(R.string.user_login_status_action);
			Intent intent2 = new Intent(LOGIN_ACTION);
			context.sendBroadcast(intent2);
		}

		return bRet;
	}

	void showLogoutDialog(){

		MyAlertDialog dialog = MyAlertDialog.getInstance(UserHomeActivity.this);
		dialog.setTitle("确定退出登录？")
			.setMessage("退出登录后，你的个人信息将在手机中清除。\n重新登录帐号后，可以云同步这些数据")
			.setBtnLisenter("退出",1,new View.OnClickListener(){
					public void onClick(View v){
						boolean bRet;
						bRet = logout( selnotiaDb);

						if( bRet){
							// After logout, restores the device's temporary identity: first from
							// db_handler, then from SdKeyValueDb. It is restored only when both
							// udid and md5 are found; otherwise getIbgUdid is called.
							String udid = db_handler.queryOnlyValue(getString(R.string.device_tmp_user_udid)); 
							String md5 = db_handler.queryOnlyValue(getString(R.string.device_tmp_user_md5)); 
							
							if(udid == null || md5 == null){
								SdKeyValueDb kvdb = new SdKeyValueDb(db_handler.getContext());
								udid = kvdb.queryOnlyValue(getString(R.string.device_tmp_user_udid)); 
								md5 = kvdb.queryOnlyValue(getString(R.string.device_tmp_user_md5)); 
								MyLog.d(tag,"get device-tmp-udid from sd! udid:" + udid + " md5:" + md5);
							}
							
							if(udid == null || md5 == null){
								getIbgUdid();
							}else { 
								MyLog.d(tag,"recover device-tmp-udid:" + udid + " md5:" + md5);
								// login_phone was deleted above, so checkLogined now returns false
								// even though ibg_udid is set.
								db_handler.forceSaveKeyValue("ibg_udid",udid,"");
								db_handler.forceSaveKeyValue("safe_md5",md5,"");
							}

							Toast.makeText(UserHomeActivity.this,"退出成功",Toast.LENGTH_LONG).show();
					
							// A standalone screen closes; an embedded one broadcasts a switch back
							// to the home tab.
							if( bUserStart ){
								finish();
							}else{
								String ACTION = getString(R.string.huashuo_view_action);
								Intent i = new Intent(ACTION);
								i.putExtra("tab_id","主页");
								sendBroadcast(i);
							}

						}else{
							Toast.makeText(UserHomeActivity.this,"退出失败",Toast.LENGTH_LONG).show();
						}
					}
				});

		dialog.show();
	}

	void bindButtonListener(){
		opView = findViewById(R.id.op);

		// Opens the account dialog. Edit (request 3) and switch (request 0) both lead
		// onActivityResult to reload cached values, and the third button opens the logout
		// confirmation.
		opView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				MyAlertDialog dialog = MyAlertDialog.getInstance(UserHomeActivity.this);

				dialog.setTitle("管理帐号")
					.setMessage("修改帐号信息/切换帐号登录/退出登录")
					.setBtnLisenter("修改",1,
							new View.OnClickListener(){
									@Override
									public void onClick(View v){
										final Intent i = new Intent(UserHomeActivity.this,UserInfoActivity.class);
										startActivityForResult(i,3);
									}
							})
					.setBtnLisenter("切换",2,
							new View.OnClickListener(){
									@Override
									public void onClick(View v){
										final Intent i = new Intent(UserHomeActivity.this,UserLoginActivity.class);
										startActivityForResult(i,0);
									}
							})
					.setBtnLisenter("退出",4,
							new View.OnClickListener(){
									@Override
									public void onClick(View v){
										showLogoutDialog();
									}
							});
				dialog.show();
			}
		});

		myRecvAddr.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(UserHomeActivity.this,UserAddrListActivity.class);
				i.putExtra("user_start",true);
				startActivity(i);
			}
		});	

		myShopView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(UserHomeActivity.this,UserShopActivity.class);
				i.putExtra("user_start",true);
				startActivity(i);
			}
		});	

		myOrderView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(UserHomeActivity.this,MyOrderActivity.class);
				i.putExtra("user_start",true);
				startActivity(i);
			}
		});	

		msgShopView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(UserHomeActivity.this,MsgShopActivity.class);
				i.putExtra("user_start",true);
				startActivity(i);
			}
		});	
	}


	/**
	 * True only when login_phone is non-null and equals ibg_udid; as a side effect it refreshes
	 * the ibg_udid field. Reads db_handler, while checkLogin reads selnotiaDb.
	 */
	boolean checkLogined(){
		String udid = db_handler.queryOnlyValue("login_phone");
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");

		MyLog.d(tag,"udid:" + udid + " ibg_udid:" + ibg_udid);

		return udid != null && udid.equals(ibg_udid) ;
	}

	/**
	 * Request code 5 makes onActivityResult re-query user info after the bind screen returns.
	 */
	View.OnClickListener bindShopClkListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent i = new Intent(UserHomeActivity.this,UserBindShopActivity.class);
			startActivityForResult(i,5);
		}
	};

	/**
	 * Asks for confirmation before calling unbindMyShop.
	 */
	View.OnClickListener unbindShopClkListener = new View.OnClickListener(){
		public void onClick(View v){
			new AlertDialog.Builder(UserHomeActivity.this)
				.setTitle("确定解绑我的商铺？")
				.setMessage("解绑手，您的店铺将从个人中心、个人主页中去掉，您的朋友们将无法直接找到你的店铺")
				.setPositiveButton("解绑", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						unbindMyShop();
					}
				})
				.setNegativeButton("取消",null).create().show();	
		}
	};

	/**
	 * Prompts when login_phone is missing or differs from a non-null ibg_udid. Example:
	 * login_phone set and ibg_udid null shows no prompt here, yet checkLogined returns false.
	 * Register and login both use request code 1.
	 */
	void checkLogin(){
		ibg_udid = selnotiaDb.queryOnlyValue("ibg_udid");
		String login_phone= selnotiaDb.queryOnlyValue("login_phone");

		if( login_phone == null || (ibg_udid != null && !login_phone.equals(ibg_udid)) ){
			MyAlertDialog dialog = MyAlertDialog.getInstance(UserHomeActivity.this);
			dialog.setTitle("您未登录帐号")
				  .setMessage("1、您已经注册帐号，请登录。\n2、未注册帐号，请花1分钟即可完成注册。\n")
				  .setBtnLisenter("注册",1,
						new View.OnClickListener(){
							@Override
							public void onClick(View v){
    			 				final Intent i = new Intent(UserHomeActivity.this,UserRegistActivity.class);
								startActivityForResult(i,1);
							};
						})
				 .setBtnLisenter("登录",2,
						new View.OnClickListener(){
							@Override
							public void onClick(View v){
    			 				final Intent i = new Intent(UserHomeActivity.this,UserLoginActivity.class);
								startActivityForResult(i,1);
							};
						})
				.setBtnLisenter("取消",4,
						new View.OnClickListener(){
							@Override
							public void onClick(View v){
								// Only a standalone screen closes on cancel.
								if(bUserStart)
									finish();
							};
						});
			dialog.show();
		}
	}

	protected String userAddress;
	protected String userName;
	protected String userPhone;

	String shop_id;
	String shopName;
	String shopImgId;
	String shopAddr;
	String shopNotice;
	String shopPhone;

	int sysMsgCnt = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		MyLog.d(tag,"onActivityResult: req:" + requestCode + " ret:" + resultCode + " intent:" + data);

		if(requestCode == 0){
			getUserInfoOldValue();
		}else if(requestCode == 1){
			getUserInfoOldValue();
		}else if(requestCode == 2){
			getUserInfoOldValue();
		}else if(requestCode == 3){
			getUserInfoOldValue();
		}else{
			if(requestCode == 4)
				queryMyCardInfo();
			else if(requestCode == 5){
				queryUserInfo();
				return;
			}
			// other results belong to the avatar upload flow
			if(requestCode > 100  && imgUploadLayout ==null )
				showTouxiangDialog();

			// Makes sure an upload layout exists before forwarding. showTouxiangDialog returns
			// early while its dialog is showing, which keeps the current layout.
			if(resultCode == RESULT_OK){
				if(imgUploadLayout ==null)
					showTouxiangDialog();

				if(imgUploadLayout != null){
					imgUploadLayout.onActivityResult(requestCode,resultCode,data);
				}
			}
		}
	}

	/**
	 * Mirrors onActivityResult for results delivered by broadcast. Missing extras default to 0,
	 * which is not RESULT_OK (-1), so such broadcasts are ignored.
	 */
	class MyImageBroadcastReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context,Intent intent){
				MyLog.d(tag,"onReceive:" + intent);

				if( intent != null){
					int requestCode = intent.getIntExtra("req_code",0);
					int resultCode = intent.getIntExtra("result_code",0);
					if(resultCode == RESULT_OK){
						showTouxiangDialog();

						if(imgUploadLayout != null){
							imgUploadLayout.onActivityResult(requestCode,resultCode,intent);
						}
					}
				}
			}
	}

	void bindBroadcastReceiver(){
		IntentFilter filter = new IntentFilter(IMAGE_ACTION);
		registerReceiver(defaultReceiver,filter);
		MyLog.d(tag,"into bindBroadcastReceiver");
	}

	void unbindBroadcastReceiver(){
		unregisterReceiver(defaultReceiver);
	}

	BroadcastReceiver defaultReceiver = new MyImageBroadcastReceiver();
	MyAlertDialog mTxDialog = null;
	ImageUploadLayout imgUploadLayout= null;

	/**
	 * Called with the id returned by the upload. It posts uid and img_id. When ret is true, it
	 * stores the id in the field (the parameter shadows it, hence UserHomeActivity.this) and the
	 * database, redraws the avatar and closes the dialog. Otherwise it toasts the server's msg.
	 */
	void setTxImg(final String img_id){
		NetApi netApi = new NetApi(db_handler);
		netApi.setListener( new NetApi.NetApiListener(){
			@Override
			public void preLoad(){}
			@Override
			public boolean updateUi(JSONObject json){
				try{
					if(json != null && json.getBoolean("ret")){
						UserHomeActivity.this.img_id = img_id;
						selnotiaDb.forceSaveKeyValue("user-img-id",img_id,"");
						getTouxiang();
						mTxDialog.dismiss();		
					}else{
						String s= (json!=null) ? "原因：" + json.getString("msg"):"";
						Toast.makeText(UserHomeActivity.this,"设置头像失败！" + s,Toast.LENGTH_SHORT).show();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
					return false;
			}

			@Override
			public boolean processResult(JSONObject json){ return false; }
		});

		// Reloaded from the database just before the request, so the post uses the current id.
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");

		netApi.postApi(R.string.user_save_tx_imgid_url,new Object[]{
				"uid",ibg_udid,
				"img_id",img_id
				});
		}

	/**
	 * Returns while a dialog is showing, so repeated taps don't stack dialogs. Otherwise it builds
	 * a new ImageUploadLayout each time and replaces the field, so only the newest layout gets
	 * forwarded results.
	 */
	void showTouxiangDialog(){
		if(mTxDialog != null && mTxDialog.isShowing()){
			return ;
		}

		LayoutInflater.from(this);

		httpUtil.getUrl(R.string.user_save_tx_url);

		imgUploadLayout = new ImageUploadLayout(getPContext());

		// Passes this when standalone, otherwise getParent(). The name tag is ibg_udid plus
		// "_usertx"; for example "123" gives "123_usertx".
		imgUploadLayout.setInitInfo(ibg_udid,ImageUploadLayout.TX_IMG,bUserStart ? this : getParent(),null,ibg_udid+"_usertx");
		imgUploadLayout.setUploadListener(new ImageUploadLayout.ImgUploadListener(){
				@Override
				public void uploadImgCompleted(boolean bRet,String msg,String  img_id){
					if(bRet){
						setTxImg(img_id);
					} else {
						Toast.makeText(UserHomeActivity.this,"图片上传失败！" + msg,Toast.LENGTH_SHORT).show();
					}
				}
				});

		mTxDialog = MyAlertDialog.getInstance(UserHomeActivity.this);

		mTxDialog.setTitle("上传头像");
		mTxDialog.setView(imgUploadLayout);
		// The dialog's own buttons are hidden; on the success path setTxImg dismisses it.
		mTxDialog.setBtnVisibility(View.GONE);
		mTxDialog.setLeftRightPadding(0);
		mTxDialog.show();
	}

	boolean bUserStart = false;

	/**
	 * Key under which onSaveInstanceState stores its bundle and onCreate reads it.
	 */
	String userHomeBundleKey = "user_home_bundle";

	/**
	 * Sets the bitmap as the background of the view it was built with; a null view or bitmap is
	 * ignored.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		View img = null;

		public LoadImageCallback(View imgTmp) {
			img = imgTmp;
		}

		@Override
		public void loadedImage(final Bitmap bm) {
			if (img != null && bm != null) {
					Drawable bmp = new MyBitmapDrawable(bm);
					img.setBackgroundDrawable(bmp);
			}
		}
	}

	/**
	 * Card JSON is cached per user under "mycard_info:" plus ibg_udid. A missing or malformed
	 * entry ends in the catch, which only logs.
	 */
	void getCardInfoFromCache(){
		final String json_str = db_handler.queryOnlyValue("mycard_info:" + ibg_udid);
		try{
			JSONObject json = new JSONObject(json_str);
			setCardInfoWidgetVal(json);
		}catch(Exception ex){
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
	}

	void setCardInfoWidgetVal(JSONObject json){
	}

	/**
	 * Reads cardInfojson, which the queryMyCardInfo callback set. On success it caches the JSON
	 * under the same per-user key that getCardInfoFromCache reads.
	 */
	void dealWithCardInfo(){
		final JSONObject json = cardInfojson;
		try{
			
			if(json != null && json.getBoolean("ret")){
					db_handler.forceSaveKeyValue("mycard_info:" + ibg_udid,json.toString(),"");
					setCardInfoWidgetVal(json);
			}else{
					Toast.makeText(this,"无法获取我的名片信息！" + (json!=null?"原因：" + json.getString("msg"):""),
							Toast.LENGTH_SHORT)
					.show();
			}
		}catch(Exception ex){
			MyLog.d(tag,""+ex.getLocalizedMessage());
		}
	}

	/**
	 * Posts uid to the card-info URL; the callback only stores the JSON and hands
	 * mUpdateMyCardResults to updateUiHandler.
	 */
	public void queryMyCardInfo(){
		if(bLoadingCardInfo)
			bLoadingCardInfo = true;

		String url = httpUtil.getUrl(R.string.query_card_info_url);

		MyLog.d(tag,"url:" + url);

		HttpAsyn asyn = new HttpAsyn(db_handler);

		asyn.getJsonByPostFunc(url,new HttpAsynCallback(){
				public void dealWithData(final JSONObject json){
					cardInfojson = json;
					updateUiHandler.post(mUpdateMyCardResults);
				}
		}, new Object[]{
					"uid",ibg_udid
				});
	}

	final Runnable mUpdateMyCardResults = new Runnable() {
			public void run() {
				bLoadingCardInfo = false;
				dealWithCardInfo();		
			}
	};

	JSONObject cardInfojson = null;
	boolean bLoadingCardInfo = false;

	void queryUserInfo(){
		if(bQuerying)
			return;

		bQuerying = true;

		loading.setVisibility(View.VISIBLE);
		loadResultView.setVisibility(View.GONE);

		String shopHost = getResources().getString(R.string.shop_service_host);
		String shopUrl = getResources().getString(R.string.get_user_info_url);

		String url = "http://" + shopHost + shopUrl;

		MyLog.d(tag,"url:" + url);

		HttpAsyn asyn = new HttpAsyn(db_handler);

		asyn.getJsonByPostFunc(url,new HttpAsynCallback(){
				public void dealWithData(final JSONObject json){
					userInfoJson = json;
					updateUiHandler.post(mUpdateUserInfoResult);
				}
		}, new Object[]{
					"phone_uid",ibg_udid
				});
	}

	/**
	 * On success it applies the JSON, hides the error view and caches the raw JSON for the next
	 * launch. On failure it shows the reason and the retry view; if msg is missing, getString
	 * throws and neither happens.
	 */
	void dealWithUesrInfoResult(JSONObject json){
		try{
			if(json != null && json.getBoolean("ret")){
					processUserInfoJson(json);
					loadResultView.setVisibility(View.GONE);

					selnotiaDb.forceSaveKeyValue("user_home_user_info_json",json.toString(),"");
			}else{
				String s= (json != null)? "原因:" + json.getString("msg") : "";
				retText.setText("获取用户信息失败." + s); 
				loadResultView.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Clears bQuerying and the spinner after handling; dealWithUesrInfoResult catches its own
	 * exceptions, so both are always reset.
	 */
	final Runnable mUpdateUserInfoResult = new Runnable() {
			public void run() {
				dealWithUesrInfoResult(userInfoJson);
				bQuerying = false;
				loading.setVisibility(View.GONE);
			}
	};

	JSONObject userInfoJson = null;
	boolean bQuerying = false;

	/**
	 * Guarded by bUnbinding; it posts the current phone_uid and shop_id.
	 */
	void unbindMyShop(){
		if( bUnbinding )
			return;

		bUnbinding = true;

		String shopHost = getResources().getString(R.string.shop_service_host);
		String shopUrl = getResources().getString(R.string.user_unbind_shop_url);

		String url = "http://" + shopHost + shopUrl;

		MyLog.d(tag,"url:" + url);

		HttpAsyn asyn = new HttpAsyn(db_handler);

		asyn.getJsonByPostFunc(url,new HttpAsynCallback(){
				public void dealWithData(final JSONObject json){
					unbindJson= json;
					updateUiHandler.post(mUpdateUnbindResult);
				}
		}, new Object[]{
					"phone_uid",ibg_udid,
					"shop_id",shop_id
				});
	}

	/**
	 * On success it deletes the cached user-info JSON so the old shop isn't redrawn from cache,
	 * sets shop_id to "0" to hide the shop area at once, and then re-queries the server.
	 */
	void dealWithUnbindResult(JSONObject json){
		try{
			if(json != null && json.getBoolean("ret")){
					Toast.makeText(UserHomeActivity.this,"解绑成功",Toast.LENGTH_SHORT).show();
					selnotiaDb.deleteRecord("user_home_user_info_json");
					shop_id = "0" ;
					setMyShopInfoWidgetVal();
					queryUserInfo();
			}else{
				Toast.makeText(UserHomeActivity.this,"解绑失败." + (json != null ?  "原因:" + json.getString("msg") : ""),Toast.LENGTH_LONG).show();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	boolean bUnbinding = false;
	JSONObject unbindJson = null;

	/**
	 * Created when the activity is constructed, on the main thread's looper; all three result
	 * Runnables run through it.
	 */
	final Handler updateUiHandler = new Handler();

	/**
	 * bUnbinding is cleared only after the result is handled, so a second unbind can start only
	 * then.
	 */
	final Runnable mUpdateUnbindResult = new Runnable() {
			public void run() {
				dealWithUnbindResult(unbindJson);
				bUnbinding= false;
			}
	};

}
