/*
 * Hosts the friends screen: a search layout, four function areas that open their activities only
 * after a login check, and four vertical tabs whose list views are built lazily by tab listeners.
 * Badges and tab counts come from the notify center's status JSON through processStatusJson, which
 * also saves that JSON per account. refreshFriendCache fetches the chosen lists into the cache on
 * a BackTask, then asks any tab view that already exists to reload from the cache. Three broadcast
 * receivers are registered in init and unregistered in onDestroy; the notify and login receivers
 * re-read the status and trigger refreshes.
 */
package selnotia.sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import selnotia.basic.SelnotiaActivityGroup;
import selnotia.basic.UserLoginActivity;
import selnotia.basic.UserRegistActivity;
import selnotia.circle.MyCirclesActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.dbop.SdKeyValueDb;
import selnotia.seldefen.DGCFeedActivity;
import selnotia.seldefen.HuashuoConfigure;
import selnotia.seldefen.HuashuoNotifyCenter;
import selnotia.seldefen.R;
import selnotia.net.NetApi;
import com.seldefen.app.common.BackTask;
import selnotia.util.MyLog;
import selnotia.widget.MyAlertDialog;
import selnotia.widget.TabVerticalLayout;
import selnotia.widget.TitleSimpleLayout;

import org.json.JSONObject;

public class DGCFriendActivity extends SelnotiaActivityGroup{

	/**
	 * The action MyBroadcastReceiver listens for.
	 */
	static final String CHANG_PAGE_ACTION = "com.selnotia.sns.user_friend.change_page";
	/**
	 * Prefix of the key under which showStatusCnt saves the status JSON, followed by the account's
	 * ibg_udid.
	 */
	public static final String FRIEND_CNT_TIPS = "user-friend-cnt:";

	public static String tag = "DGCFriendActivity-TAG";

	LinearLayout rootView = null; 
	SelnotiaDb db_handler = null; 
	int iFlag = Intent.FLAG_ACTIVITY_SINGLE_TOP;

	SdKeyValueDb kvdb = null;
	TitleSimpleLayout titleLayout = null ; 
	
	TabVerticalLayout msgListTab, goodFriendTab
	, netFriendTab, unkownFriendTab ; 
	/**
	 * These stay null until the matching tab listener builds them, so the refresh callbacks check
	 * for null before use.
	 */
	UserFriendsListview goodFriendTabView = null, netFriendTabView = null, unkownFriendTabView = null;
	UserMsgListview msgListTabView = null; 

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dgc_friend);
		
		db_handler = new SelnotiaDb(this);
		kvdb = new SdKeyValueDb(this);
		
		init();
	}

	void init() {
		bindBroadcastReceiver();
		
		initTitleArea();
		// initWidget must run before getFriendCntFromCache, since processStatusJson touches the
		// tab fields it assigns.
		initWidget();
		
		getFriendCntFromCache();
		refreshFriendCache(0);

		bindNotifyBroadcastReceiver();
		bindLoginStatusBroadcastReceiver();
	}

	void initTitleArea(){
		titleLayout = (TitleSimpleLayout)findViewById(R.id.title_area);
		titleLayout.setOPListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The title's action button opens the user list.
				Intent i = new Intent(DGCFriendActivity.this, UserListActivity.class);
				startActivity(i); 
			}
		});
		titleLayout.setOPDrawable(R.drawable.dgc_friend_title_jia_selector);
		titleLayout.setVisiable(false, true);
		titleLayout.setTitle(getString(R.string.dgc_friend));
	}
	
	void getFriendCntFromCache(){
		

		// A null status JSON is ignored by processStatusJson.
		JSONObject json = HuashuoNotifyCenter.getStatusJson(this);
		
		processStatusJson(json); 
	}

	// where: 0 = all, 1 = messages, 2 = good friends, 3 = net friends, 4 = strangers; negative does nothing
	void refreshFriendCache(final int where){
		// A negative code lets the notify receiver pass "nothing new" straight through without its
		// own check.
		if(where < 0) return;
		MyLog.d(tag, "into refreshFriendCache()");
		// Each fetch gets its own NetApi instance, all sharing db_handler.
		final NetApi netApi0 = new NetApi(db_handler);
		final NetApi netApi1 = new NetApi(db_handler);
		final NetApi netApi2 = new NetApi(db_handler);
		final NetApi netApi3 = new NetApi(db_handler);

		// The chosen fetches run one after another inside a single background task; each callback
		// reloads its tab only if that tab's view has been created.
		new BackTask(new Runnable(){

			public void run() {
				if(where == 0 || where == 1)
				UserMsgListview.getMsgs2Cache(netApi0, new Runnable(){

					public void run() {
						if(msgListTabView != null) msgListTabView.getMsgsFromCache();
					}});
				if(where == 0 || where == 2)
				UserFriendsListview.getFriends2Cache(netApi1
						, UserFriendsListview.goodUrlId, new Runnable(){
							public void run() {
								if(goodFriendTabView != null) goodFriendTabView.getFriendsFromCache();
							}
					
				}); 
				if(where == 0 || where == 3)
				UserFriendsListview.getFriends2Cache(netApi2
						, UserFriendsListview.netUrlId, new Runnable(){
							public void run() {
								if(netFriendTabView != null) netFriendTabView.getFriendsFromCache();
							}
					
				}); 
				if(where == 0 || where == 4) 
				UserFriendsListview.getFriends2Cache(netApi3
						, UserFriendsListview.unkownUrlId,  new Runnable(){
					public void run() {
						if(unkownFriendTabView != null) unkownFriendTabView.getFriendsFromCache();
					}
			
		}) ; 
			}}, null).execute();

	}

	View getSearchFriendsView(){
		UserFriendsSearchLayout layout = new UserFriendsSearchLayout(this);
		return layout;
	}


	void initWidget() {
		rootView = (LinearLayout) findViewById(R.id.root_view);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Index 0 places the search layout above every existing child of root_view.
		rootView.addView(getSearchFriendsView(), 0, param);
		
		// The request area starts hidden; processStatusJson shows it when freq_cnt is above zero.
		showReqArea(false);
		initFeedArea();
		initCircleArea();
		initNearbyArea(); 

		msgListTab = (TabVerticalLayout)findViewById(R.id.msg_list); 
		goodFriendTab = (TabVerticalLayout)findViewById(R.id.good_friend);
		netFriendTab = (TabVerticalLayout)findViewById(R.id.net_friend);
		unkownFriendTab = (TabVerticalLayout)findViewById(R.id.unkown_friend);

		msgListTab.setTabLisenter(msgListTabLisenter);
		goodFriendTab.setTabLisenter(goodFriendTabLisenter);
		netFriendTab.setTabLisenter(netFriendTabLisenter);
		unkownFriendTab.setTabLisenter(unkownTabLisenter);

		// These titles are later replaced with counts by showStatusCnt, such as 朋友(3).
		msgListTab.initTab("最近联系", false); 
		goodFriendTab.initTab("朋友", false);
		netFriendTab.initTab("网友", false);
		unkownFriendTab.initTab("陌生人", false);

	}
	
	/**
	 * Toggles the news badge inside an area; a missing area or badge is silently skipped.
	 */
	void showNewsOnFunctionArea(int id, boolean bShow){
		View view = findViewById(id);
		
		if(view != null){
			View newsView = view.findViewById(R.id.news); 
			if(newsView != null) newsView.setVisibility(bShow ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The id must exist in the layout, since the view is used without a null check.
	 */
	void initFunctionArea(final int id, int logoId, int title, int info, final Class<?> cls, boolean show){
		View view = null; 
		view = findViewById(id);
		
		TextView titleText, infoText; 
		view.findViewById(R.id.logo).setBackgroundResource(logoId);
		titleText = (TextView)view.findViewById(R.id.title);
		infoText = (TextView)view.findViewById(R.id.info); 
		titleText.setText(getString(title));
		infoText.setText(getString(info));
		
		view.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// After a successful login check, the area's badge is cleared once its activity is
				// started.
				if(checkLogined()){
					Intent i = new Intent(DGCFriendActivity.this, cls);
					startActivity(i);  
					showNewsOnFunctionArea(id, false);
				}
			}
		});
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Logged in only when login_phone is set and equals ibg_udid; if both are null, or they hold
	 * different values, the login dialog is shown and false is returned.
	 */
	boolean checkLogined(){
		String udid = db_handler.queryOnlyValue("login_phone");
		String ibg_udid = db_handler.queryOnlyValue("ibg_udid");
		MyLog.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
		
		if(udid == null || !udid.equals(ibg_udid)){
			showToLoginDialog();  
			return false;
		}
		return true;
		
	}
	/**
	 * Register and login both start with request code 1, and the cancel listener does nothing.
	 */
	void showToLoginDialog(){
		MyAlertDialog dialog = MyAlertDialog.getInstance(DGCFriendActivity.this);
		
		dialog.setTitle("您未登录帐号")
		.setMessage("1、您已经注册帐号，请登录。\n2、未注册帐号，请花1分钟即可完成注册。\n")
		.setBtnLisenter("注册", 1, new View.OnClickListener(){
			public void onClick(View v) {
				Intent i = new Intent(DGCFriendActivity.this, UserRegistActivity.class);
				DGCFriendActivity.this.startActivityForResult(i, 1);
			}})
		.setBtnLisenter("登录", 2, new View.OnClickListener(){
			public void onClick(View v) {
				Intent i = new Intent(DGCFriendActivity.this, UserLoginActivity.class);
				DGCFriendActivity.this.startActivityForResult(i, 1);
			}})
		.setBtnLisenter("取消", 4, new View.OnClickListener(){
			public void onClick(View v) {
				
			}});
		dialog.show();
	}
	
	void showReqArea(boolean show){
		initFunctionArea(R.id.friend_req_area, R.drawable.dgc_friend_req
				, R.string.dgc_friend_function_req_title
				, R.string.dgc_friend_function_req_info
				, UserFriendReqListActivity.class
				, show);
		// The same flag drives both the area's visibility and its badge.
		showNewsOnFunctionArea(R.id.friend_req_area, show);
	}
	
	void initFeedArea(){
		initFunctionArea(R.id.friend_feed_area, R.drawable.dgc_friend_feeds
				, R.string.dgc_friend_function_feed_title
				, R.string.dgc_friend_function_feed_info
				, DGCFeedActivity.class
				, true);
	}
	
	void initCircleArea(){
		initFunctionArea(R.id.friend_circle_area, R.drawable.dgc_friend_circle
				, R.string.dgc_friend_function_circle_title
				, R.string.dgc_friend_function_circle_info
				, MyCirclesActivity.class
				, true);
	}
	
	void initNearbyArea(){
		initFunctionArea(R.id.friend_nearby_area, R.drawable.dgc_friend_nearby
				, R.string.dgc_friend_function_nearby_title
				, R.string.dgc_friend_function_nearby_info
				, DGCNearbyUsersActivity.class
				, true);
	}

	/**
	 * Each tab listener returns null when the tab is not shown initially; otherwise it returns the
	 * cached view or builds one, and getNewView stores it in the field the refresh callbacks read.
	 */
	TabVerticalLayout.TabVerticalLinsenter msgListTabLisenter = new TabVerticalLayout.TabVerticalLinsenter(){

		public View getView(boolean initShow) {
			if(initShow == false) return null;   
			return msgListTabView != null ? msgListTabView : getNewView();
		}

		public View getNewView() {
			return msgListTabView = new UserMsgListview(DGCFriendActivity.this);    
		}

	};

	TabVerticalLayout.TabVerticalLinsenter goodFriendTabLisenter = new TabVerticalLayout.TabVerticalLinsenter(){

		public View getView(boolean initShow) {
			if(initShow == false) return null;   
			return goodFriendTabView != null ? goodFriendTabView : getNewView(); 
		}

		public View getNewView() { 
			return goodFriendTabView = UserFriendsListview.getInstance(DGCFriendActivity.this
					, R.string.sns_good_friends_url);    
		}

	};

	TabVerticalLayout.TabVerticalLinsenter netFriendTabLisenter = new TabVerticalLayout.TabVerticalLinsenter(){

		public View getView(boolean initShow) {
			if(initShow == false) return null;   
			return netFriendTabView != null ? netFriendTabView : getNewView();   
		}

		public View getNewView() {
			return netFriendTabView = UserFriendsListview.getInstance(DGCFriendActivity.this
					, R.string.sns_net_friends_url);    
		}

	};

	TabVerticalLayout.TabVerticalLinsenter unkownTabLisenter = new TabVerticalLayout.TabVerticalLinsenter(){

		public View getView(boolean initShow) {
			if(initShow == false) return null;   
			return unkownFriendTabView != null ? unkownFriendTabView : getNewView();             
		}

		public View getNewView() {
			return unkownFriendTabView = UserFriendsListview.getInstance(DGCFriendActivity.this
					, R.string.sns_unkown_friends_url);    
		}

	};

	final Handler updateUiHandler = new Handler();

	/**
	 * Expects ret, gf_new, nf_new, umsg_new, freq_cnt, circle_cnt, feed_cnt and the count keys. A
	 * missing key throws, the rest of the updates are skipped, and the error is only logged. For
	 * example, gf_new=2 with freq_cnt=0 shows the friends badge and hides the request area.
	 */
	void processStatusJson(JSONObject retJson){
		JSONObject json = retJson;

		if(json != null){
			MyLog.d(tag, "user-status-json:" + json.toString()); 
			if(json != null){ 
				try{
					if(json.getBoolean("ret") == true){  
						int gfNew = json.getInt("gf_new");
						int nfNew = json.getInt("nf_new");
						int umsgNew = json.getInt("umsg_new");

						if(gfNew > 0) goodFriendTab.showNews(); 
						else goodFriendTab.hideNews();

						if(nfNew > 0) netFriendTab.showNews(); 
						else netFriendTab.hideNews();

						if(umsgNew > 0) msgListTab.showNews();
						else msgListTab.hideNews();
						
						int freq_cnt = json.getInt("freq_cnt");
						
						if(freq_cnt > 0) showReqArea(true);
						else showReqArea(false);
						
						if(freq_cnt > 0) MyLog.e(tag, "freq_cnt:" + freq_cnt);
						
						// The circle and feed badges show only for counts above zero.
						showNewsOnFunctionArea(R.id.friend_circle_area, json.getInt("circle_cnt") > 0);
						showNewsOnFunctionArea(R.id.friend_feed_area, json.getInt("feed_cnt") > 0);
						
						// Reached only when ret is true and every earlier key was present.
						showStatusCnt(json);

					}
				}catch(Exception ex){
					MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));     
				}
			}
		}
	}

	void bindBroadcastReceiver(){
		IntentFilter filter = new IntentFilter(CHANG_PAGE_ACTION);  
		registerReceiver(receiver, filter);
	}

	public void onDestroy() {
		// This receiver and the notify receiver are unregistered without a guard, while the login
		// one is wrapped in try.
		unregisterReceiver(receiver);
		unbindNotifyBroadcastReceiver();
		unbindLoginStatusBroadcastReceiver();
		super.onDestroy();
	}

	BroadcastReceiver receiver = new MyBroadcastReceiver();

	/**
	 * Acts only on the "status" op, and only by logging it.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				String op = intent.getStringExtra("op"); 

				if(op != null){ 
					if(op.equals("status")){
						MyLog.d(tag, "get broadcast op:" + op);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the three tab titles from the counts, then saves the whole JSON under FRIEND_CNT_TIPS
	 * plus ibg_udid; if ibg_udid is "u1", the key is "user-friend-cnt:u1". A missing count key
	 * skips both the titles and the save.
	 */
	void showStatusCnt(JSONObject json){
		if(json != null){
			try{
				int gfCnt = json.getInt("gf_cnt");
				int nfCnt = json.getInt("nf_cnt");
				int ufCnt = json.getInt("uf_cnt");
				
				goodFriendTab.setTitle("朋友(" + gfCnt + ")");
				netFriendTab.setTitle("网友(" + nfCnt + ")");
				unkownFriendTab.setTitle("陌生人(" + ufCnt + ")");
				
				db_handler.forceSaveKeyValue(FRIEND_CNT_TIPS + db_handler.queryOnlyValue("ibg_udid")
						, json.toString(), "");
												
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	NewsNotifyBroadcastReceiver newsNotifyReceiver = new NewsNotifyBroadcastReceiver();
		
	void bindNotifyBroadcastReceiver(){
		MyLog.d(tag, "into bindNotifyBroadcastReceiver!");
		IntentFilter f = new IntentFilter("notify-center:action");
		registerReceiver(newsNotifyReceiver, f);
	}
	
	void unbindNotifyBroadcastReceiver(){
		MyLog.d(tag, "into unbindNotifyBroadcastReceiver!");
		// This receiver is always registered in init, so it is always unregistered here.
		unregisterReceiver(newsNotifyReceiver);
	}
	
	/**
	 * On each notify-center broadcast, reloads the badges and then refetches only the categories
	 * that have new items. For example, umsg_new=0, gf_new=3 and nf_new=0 run only
	 * refreshFriendCache(2). The strangers list is never refetched from here, and a null or
	 * incomplete JSON ends the refresh silently in the catch.
	 */
	class NewsNotifyBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			MyLog.d(tag, "newsNotifyReceiver-onReceive:" + HuashuoConfigure.notifyCenter); 
			getFriendCntFromCache();
			
			JSONObject json = HuashuoNotifyCenter.getStatusJson(DGCFriendActivity.this);
			try{
				// Each call that gets a non-negative code starts its own BackTask.
				refreshFriendCache(json.getInt("umsg_new") > 0 ? 1 : -1);
				refreshFriendCache(json.getInt("gf_new") > 0 ? 2 : -1);
				refreshFriendCache(json.getInt("nf_new") > 0 ? 3 : -1);
			}catch(Exception ex){
				
			}
		}
	}
	
	String LOGIN_ACTION = null;
	void bindLoginStatusBroadcastReceiver(){
		// The action is kept so the receiver can compare it against incoming intents.
		LOGIN_ACTION = getResources().getString(R.string.user_login_status_action);
		IntentFilter filter = new IntentFilter(LOGIN_ACTION);  
		registerReceiver(loginStatusReceiver, filter);
	}
	BroadcastReceiver loginStatusReceiver = new MyLoginStatusBroadcastReceiver(); 
	void unbindLoginStatusBroadcastReceiver(){
		try {
			unregisterReceiver(loginStatusReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	class MyLoginStatusBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignores any intent whose action does not match, so a null action is safe.
			if(action == null || !action.equals(LOGIN_ACTION)) return ; 
			getFriendCntFromCache();
			// After a login change, both the badges and every cached list are refreshed.
			refreshFriendCache(0);
		}
	}
}
