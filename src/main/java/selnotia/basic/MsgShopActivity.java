/*
 * Lists the shops the signed-in user has exchanged messages with, fetched from the server, and
 * opens a chat screen for the tapped shop. onCreate resolves the user id, starts the message
 * centre service, builds the widgets and triggers the first fetch. getRemoteMsgShopList sends the
 * request only when logged in and no fetch is running; its callback stores the reply in retJson
 * and posts showRemoteMsgShopList to the main-thread handler, which turns it into the adapter's
 * rows. onResume compares the current login state with bLogined to clear or reload the list, and
 * shop images arrive later through LoadImageCallback.
 */
package selnotia.basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.adapter.ShopMsgInfo;
import selnotia.adapter.ShopMsgInfoAdapter;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.MsgCenterService;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgShopActivity extends SelnotiaBaseActivity implements AdapterView.OnItemClickListener {
	
	public String tag = "MsgShopActivity-TAG";
	
	Intent intent = null;
	/**
	 * User id for server and database queries; taken from the start intent or ibg_udid and
	 * refreshed by regetPhoneUid.
	 */
	String phone_uid = null;
	/**
	 * Row last tapped, kept so onActivityResult can find it again.
	 */
	int position = 0;
	ListView listView = null;
	private List<ShopMsgInfo> shopMsgInfoList = null;
	private ShopMsgInfoAdapter shopMsgInfoAdapter = null;
	
	View loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	SelnotiaApplication app = null;
	SelnotiaDb selnotiaDb = null;
	
	/**
	 * True while a server fetch is outstanding; stops the refresh buttons and onResume from
	 * starting a second one.
	 */
	boolean bLoading = false;
	/**
	 * From the "user_start" extra: true shows the back button and lets Back close the screen at
	 * once instead of needing a double press.
	 */
	boolean bUserStart = false;
	/**
	 * Login state seen at the last check; onResume compares against it to decide whether to
	 * reload.
	 */
	boolean bLogined = false;
	
	/**
	 * Last server reply, handed from the HTTP callback to showRemoteMsgShopList.
	 */
	JSONObject retJson = null;

	/**
	 * Created with the activity on the main thread, so everything posted here, mUpdateResults
	 * included, runs on the UI thread.
	 */
	final Handler updateUiHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() { 
		public void run() { 
			showRemoteMsgShopList(); 
		} 
	}; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msg_shop_list);
		
		intent = getIntent();
		
		app = (SelnotiaApplication)getApplication();
		
		if(ibg_udid != null) {
			// Stores the device id in the application-wide map when the base class has one.
			app.put("phone_uid", ibg_udid);
		}
		MyLog.d(tag, "ibg_udid:" + ibg_udid);
		
		String udid = null;
		intent = getIntent();
		udid = intent.getStringExtra("phone_uid");
		bUserStart = intent.getBooleanExtra("user_start", false);
		
		// A caller-supplied phone_uid wins; otherwise the base class's ibg_udid is used, which may
		// itself be null.
		if(udid == null) udid = ibg_udid;
		
		phone_uid = udid;
		MyLog.d(tag, "phone_uid:" + phone_uid);
		// The message centre reads the phone_uid put above.
		startService(new Intent(this, MsgCenterService.class).putExtra("phone_uid", phone_uid).putExtra("session_id", session_id));
		
		selnotiaDb = new SelnotiaDb(MsgShopActivity.this);

		// initWidget must run before getRemoteMsgShopList, which shows and hides the loading and
		// result views that initWidget looks up.
		initWidget();
		initTitleArea();
		getRemoteMsgShopList();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		registerReceiver(receiver, filter);
		
	}
	
    private static final String ACTION = "android.intent.action.shop-client-order-notice";

    /**
     * Listens for the shop order broadcast; registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent intent) {

    		if (intent.getAction().equals(ACTION)) {
    			
    		}
    	}
    };

    
	public void onResume() {
		super.onResume();
		
		// Also rereads ibg_udid and shows or hides the login panel as a side effect.
		boolean bTmpLogined = checkLoginStatus();
		
		// Logged out with a list on screen: empty it and record the logged-out state. Otherwise
		// reload only when the state differs from the last one, e.g. false at creation and true
		// after returning from the login screen; the first onResume after onCreate finds both
		// equal, so no second fetch starts.
		if(shopMsgInfoList != null && shopMsgInfoAdapter != null && !bTmpLogined) {
			shopMsgInfoList.clear();
			shopMsgInfoAdapter.notifyDataSetChanged();
			bLogined = bTmpLogined;
		}else{
	        if(bLogined != bTmpLogined)
	        	getRemoteMsgShopList();
		}
	}
	
	@Override
	public void onDestroy() {
		// The receiver from onCreate; the base class unregisters only its own one.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	
	void initWidget() {
		listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        
        loading = findViewById(R.id.loading);
        loadText = (TextView)findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView)findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {
				getRemoteMsgShopList();
			}
		});
        
  
	}
	
	
	void initTitleArea() {
		
		View titleAreaView = findViewById(R.id.title_area);
		if(titleAreaView != null) {
			titleAreaView.setVisibility(View.VISIBLE);
		}
		View retBtn = findViewById(R.id.ret_btn);
		
		TextView titleText = (TextView) findViewById(R.id.inner_title);
		if(titleText != null) {
			titleText.setText("对话商家 | " + "与商家进行在线沟通");
		}
		
		if(retBtn != null) {
			retBtn.setOnClickListener(new android.view.View.OnClickListener() {
				
				public void onClick(View v) {
					MsgShopActivity.this.finish();
				}
			});
			
			if(bUserStart)
				retBtn.setVisibility(View.VISIBLE);
			else
				retBtn.setVisibility(View.GONE);
		}
		
		View refreshListView = findViewById(R.id.refresh_list);
		if(refreshListView != null) {
			refreshListView.setVisibility(View.VISIBLE);
			refreshListView.setOnClickListener(new android.view.View.OnClickListener() {
				
				public void onClick(View v) {
					getRemoteMsgShopList();
				}
			});
		}

	}
	
	/**
	 * Prefers the ibg_udid stored in the database, but only when it is numeric; a missing or
	 * non-numeric value keeps the current phone_uid.
	 */
	void regetPhoneUid() {
		String udid = this.db_handler.queryOnlyValue("ibg_udid");
		if(udid == null || !MyFormat.isNumber(udid)) {
			udid = phone_uid;
		}
		this.phone_uid = udid;
	}
	
	/**
	 * Pulls messages newer than the highest msg id stored locally for this user and saves each one
	 * into the database. A missing field in any element ends the loop through the outer catch,
	 * leaving the elements before it saved.
	 */
	void updateMsgList() {
		
		int iMaxMsgid = this.selnotiaDb.getMaxMsgid(phone_uid);
		
		String url = this.httpUtil.getUrl(R.string.get_user_msg_url);
		regetPhoneUid();
		
		JSONObject json = HttpPostJson.getJson(url, 
				"phone_uid", phone_uid,
				"min_msgid", iMaxMsgid
				);
		
		MyLog.d(tag, "json-ret:" + json);
		try {
			if(json != null && json.getBoolean("ret")) {
				JSONArray list = json.getJSONArray("list");
				MyLog.d(tag, "list-size:" + (list != null ? list.length() : 0));
				
				if(list != null && list.length() > 0) {
					for(int i=0; i<list.length(); i++) {
						JSONObject tmp = list.getJSONObject(i);
						if(tmp == null) continue;
						
						String msg_id = tmp.getString("msg_id");
						String msg = tmp.getString("msg");
						String from = tmp.getString("from");
						String tmp_id = tmp.getString("shop_id");
						String save_time = tmp.getString("save_time");
						
						this.selnotiaDb.saveMsg(msg_id, tmp_id, phone_uid, msg, from, "", "", save_time);
					}
				}
			}
		}catch(Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
	}
	
	/**
	 * Runs on the UI thread through mUpdateResults. A reply with ret true rebuilds the whole list
	 * and a new adapter from "list"; anything else shows the load-failed text plus the server's
	 * msg when a reply arrived at all.
	 */
	void showRemoteMsgShopList() {
		JSONObject json = retJson;
		try{
			MyLog.d(tag, "retJson:" + retJson);
			if(json != null && json.getBoolean("ret")) {
				JSONArray list = json.getJSONArray("list");
				shopMsgInfoList = new ArrayList<ShopMsgInfo>();
				
				if(list != null && list.length() > 0) {
					for(int i=0; i<list.length(); i++) {
						JSONObject tmp = list.getJSONObject(i);
						ShopMsgInfo shopMsgInfo = new ShopMsgInfo();
						shopMsgInfo.setShopId(tmp.getString("shop_id"));
						String img_id = tmp.getString("img_id");
						shopMsgInfo.setImgId(img_id);
						shopMsgInfo.setUser(tmp.getString("shop_name"));
						shopMsgInfo.setMsg(tmp.getString("msg"));
						// save_time arrives in seconds and is scaled to milliseconds, e.g.
						// "1400000000" becomes 1400000000000.
						shopMsgInfo.setTime(TimeTool.getSimpleTimeStr2(
								Long.parseLong(tmp.getString("save_time")) * 1000));
						
						// Id "0" means no picture and gets the bundled shop image; any other id
						// starts with whatever getBitmapFromImgid returns now, and the callback
						// swaps in the loaded bitmap later.
						if(img_id == null || img_id.equals("0")) {
							shopMsgInfo.setImg(getResources().getDrawable(R.drawable.shop_g));
						} else {
							shopMsgInfo.setImg(new MyBitmapDrawable(getBitmapFromImgid(img_id, new LoadImageCallback(shopMsgInfo))));
						}
						
						shopMsgInfoList.add(shopMsgInfo);
					}
				}
				shopMsgInfoAdapter = new ShopMsgInfoAdapter(this, shopMsgInfoList);
				listView.setAdapter(shopMsgInfoAdapter);
				
			}else{
				String msg = "";
				if(retJson != null) msg = "原因：" + retJson.getString("msg");
				retText.setText(getResources().getString(R.string.loading_failed) + msg);
				loadResultView.setVisibility(View.VISIBLE);
			}
			
			loading.setVisibility(View.GONE);
		}catch(Exception ex) {
			MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
		}
		
	}
    
    /**
     * Logged in means the stored login_phone equals the stored ibg_udid, so a null login_phone
     * counts as logged out. Also updates the ibg_udid field, hides or shows the login panel and,
     * when logged out, wires its button to the login screen.
     */
    boolean checkLoginStatus() {
    	boolean bLogined = false;
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		String login_phone = db_handler.queryOnlyValue("login_phone");

		View loginStatusView = findViewById(R.id.login_status);
		if(login_phone != null && login_phone.equals(ibg_udid)) { //已经登录
			if(loginStatusView != null)
				loginStatusView.setVisibility(View.GONE);
			bLogined = true;
		} else {	//没有登录，显示登录区域
			if(loginStatusView != null)
				loginStatusView.setVisibility(View.VISIBLE);
			View loginBtn = findViewById(R.id.login_btn);
			if(loginBtn != null) {
				loginBtn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Intent i = new Intent(MsgShopActivity.this, UserLoginActivity.class);
						MsgShopActivity.this.startActivity(i);
					}
				});
			}
		}
		return bLogined;
    }

	/**
	 * Does nothing while logged out or while a fetch is in flight. The request sends ibg_udid,
	 * just reread by checkLoginStatus, as phone_uid.
	 */
	void getRemoteMsgShopList() {
		
		bLogined = checkLoginStatus();
		
		if(bLogined && !bLoading) {
			bLoading = true;
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			
			String url = httpUtil.getUrl(R.string.user_shop_msg_url);
			
			regetPhoneUid();

			HttpAsyn asyn = new HttpAsyn(this.selnotiaDb);
			asyn.getJsonByPostFunc(url, new HttpAsynCallback() {
				
				// bLoading is cleared here, so a new refresh may start before the posted UI update
				// runs; the view work itself is posted because views are touched only on the
				// handler's thread.
				public void dealWithData(JSONObject json) {
					bLoading = false;
					retJson = json;
					updateUiHandler.post(mUpdateResults);

				}
			}, "phone_uid", ibg_udid);
		}

	}
	
	/**
	 * Builds the list from locally stored messages instead of the server, with the shop id shown
	 * as each row's name.
	 */
	void getShopUserList() {
		
		regetPhoneUid();
		
		shopMsgInfoList = new ArrayList<ShopMsgInfo>();
		
		Vector<ResultMap> list = this.selnotiaDb.getMsgShopList(phone_uid, 0, 30);
		MyLog.d(tag, "msg-list-size:" + (list != null ? list.size() : 0));
		
		if(list != null && list.size() != 0) {
			for(int i=0; i<list.size(); i++) {
				ResultMap tmp = list.get(i);
				ShopMsgInfo shopMsgInfo = new ShopMsgInfo();
				shopMsgInfo.setUser(tmp.getString("shop_id"));
				shopMsgInfo.setMsg(tmp.getString("msg"));
				shopMsgInfo.setTime(TimeTool.getSimpleTimeStr2(
						Long.parseLong(tmp.getString("save_time")) * 1000));
				
				shopMsgInfoList.add(shopMsgInfo);
			}
		}
		
		shopMsgInfoAdapter = new ShopMsgInfoAdapter(MsgShopActivity.this, shopMsgInfoList);
		listView.setAdapter(shopMsgInfoAdapter);
		loading.setVisibility(View.GONE);
	}
	
	/**
	 * Time of the last Back press that showed the exit tip; 0 means none yet, so the first press
	 * always shows it.
	 */
	private long exitTime = 0;
	@Override
  	public boolean exitApp() {
  		if((System.currentTimeMillis() - exitTime) 
  				> getResources().getInteger(R.integer.back_press_time)) {
  			Toast.makeText(this, getResources().getString(R.string.back_press_tips), Toast.LENGTH_SHORT).show();
  	        exitTime = System.currentTimeMillis();
  	    } else {
  	    	finish();
  	    	return true;
  	    }
  		return false;
  	}
	
	@Override
	public void onBackPressed() {
		// When opened by the user, Back works at once; otherwise it needs the double press from
		// exitApp.
		if(bUserStart || exitApp()) super.onBackPressed();
	}
	
	/**
	 * The position indexes shopMsgInfoList directly, so it must be the list behind the current
	 * adapter. Request code 0 routes the result to onActivityResult.
	 */
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		Intent intent = new Intent(MsgShopActivity.this, HttpImActivity.class);
		intent.putExtra("phone_uid", phone_uid);
		
		this.position = position;
		ShopMsgInfo info = shopMsgInfoList.get(position);
		
		intent.putExtra("shop_id", info.getShopId());
		intent.putExtra("shop_name", info.getUser());
		intent.putExtra("img_id", info.getImgId());
		
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.d(tag, "onActivityResult - intent:" + data);
		// A chat screen closed without a result intent changes nothing.
		if (data == null) return;
		MyLog.d("dbg", "onActivityResult: req:" + requestCode + " ret:" + resultCode + " intent:" + data);
		if(requestCode == 0) {
			boolean bReply = data.getBooleanExtra("reply", false);
			boolean bRefuse = data.getBooleanExtra("refuse", false);
			// A reply only redraws the existing rows; nothing is fetched again.
			if(bReply) {
				ShopMsgInfo info = shopMsgInfoList.get(position);
				this.shopMsgInfoAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Ties one pending image load to the row it belongs to.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback {
		ShopMsgInfo info = null;
		public LoadImageCallback(ShopMsgInfo info) {
			super();
			this.info = info;
		}
		
		public void loadedImage(Bitmap bm) {
			// A failed load keeps the row's current drawable.
			if(bm == null || info == null) return;
			
			Drawable bmp = new MyBitmapDrawable(bm);
		    this.info.setImg(bmp);
		    // Posting to the UI handler keeps the adapter refresh on the main thread whichever
		    // thread delivers the bitmap; the null check covers a load finishing before any
		    // adapter exists.
		    updateUiHandler.post(new Runnable() {
				
				public void run() {
					if (shopMsgInfoAdapter != null)
						shopMsgInfoAdapter.notifyDataSetChanged();
				}
			});
		}
		
	}
	
}
