/*
 * Shows one circle as a four-tab screen (group chat, members, notices, review), with each tab
 * hosting its own activity that receives the circle's cid, name, desc, flag and img_id. The
 * details come from the launching intent. When the name there is missing or only one character
 * long, they are first fetched from the server, and the tabs are built once the reply is handled
 * on the UI thread. Unread markers on the tab indicators start from counts passed in the intent
 * and are hidden a second after the user opens that tab. Menu options quit or edit the circle,
 * gated by flag, and an OP_ACTION broadcast with op "quit" closes the screen.
 */
package selnotia.circle;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.MyLog;
import selnotia.util.ScreenUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class CircleViewActivity extends TabActivity {
	public static String tag = "CircleViewActivity-TAG";
	
	/**
	 * Broadcast action that bindBroadcastReceiver listens for; only registered once the tabs
	 * exist.
	 */
	static final String OP_ACTION = "com.selnotia.circle.op_page";

	Intent intent=null;
	String udid=null;
	TabHost tabHost = null;
	TabWidget tabWidget = null;
	
	String cid =null;
	String name=null;
	String desc=null;
	String img_id=null;
	String uid =null;
	/**
	 * Role in the circle as used by the dialogs below: 0 may edit but not quit (creator), 1 may
	 * edit and quit, anything else (intent default 2) may only quit.
	 */
	int flag = 0;
	/**
	 * Filled only by getView(String,int,int), keyed by tab title.
	 */
	HashMap <String, View> unreadView = new HashMap<String, View>();
	
	String ibg_udid=null;
	
	SelnotiaDb db_handler;

    /**
     * Indicator views indexed by tab position, filled by getView(int); showTabNews reads them, so
     * it only works after initTabWidget.
     */
    View[] tabItemViews = new View[iconIds.length];
	
    int msg_cnt;
    int mem_cnt;
    int nfy_cnt;
    int check_cnt;
    
	/**
	 * tips, cls and iconIds are parallel arrays indexed by tab position and must keep the same
	 * length and order; tips also serve as tab ids for getTabPos.
	 */
	public static String[] tips = new String[]{
		"群聊",
		"成员",
		"公告",
		"审核"
	};

	public static Class<?>[] cls = new Class<?>[]{
		CircleMsgActivity.class,
		CircleUsersActivity.class,
		CircleNoticeActivity.class,
		CircleCheckUserActivity.class
	};

	public static int[] iconIds = new int[]{
		R.drawable.circle_msg_selector,
		R.drawable.circle_mem_selector,
		R.drawable.circle_notice_selector,
		R.drawable.circle_check_selector
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.circle_view);
		
		/* 初始化时即软键盘隐藏 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		intent = getIntent();
		db_handler = new SelnotiaDb(this);
		
		// Read here and again before each circle-info query.
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");

		getIntentInfo();

		// For example, a one-character name such as "A" still triggers a server query.
		if( name != null && name.length() > 1 )
			initTabWidget();
		else {
			queryCircleInfo();
		} 
	}
	
	
	void initTabWidget() {
		getResources(); 
		tabHost= getTabHost(); 

		tabHost.setup(); 
		tabWidget = getTabWidget();
		
		tabWidget.setBackgroundResource(R.drawable.home_public_dia_bg);
		
		tabHost.setOnTabChangedListener(tabListener);

		// Order must match tips: chat, members, notices, review.
		int [] newsCnt = new int[]{msg_cnt,mem_cnt,nfy_cnt,check_cnt};
		
		for ( int i=0; i< tips.length; ++ i ) { 
			Intent intent= new Intent(this, cls[i]);
			
			intent.putExtra("cid", cid );
			intent.putExtra("name", name );
			intent.putExtra("desc", desc);
			intent.putExtra("flag", flag);
			intent.putExtra("img_id", img_id);
			
			// getView(i) also stores the indicator in tabItemViews[i], which showTabNews on the
			// next line needs.
			TabHost.TabSpec spec= tabHost.newTabSpec(tips[i]).setIndicator(getView(i)).setContent(intent); 
			tabHost.addTab(spec); 
			if( newsCnt[i] > 0 ) {
				showTabNews(i,true);
			}
		}
		// Opens the members tab; this selection is one of the two change events tabListener skips.
		tabHost.setCurrentTab(1);
	    // Registered only after the tabs are built, so a failed info query never registers the
	    // receiver.
	    bindBroadcastReceiver();
	}
	
	int getTabPos(String tabId){
		for ( int i=0; i<tips.length; ++i){
			if( tips[i].equals(tabId) )
				return i;
		}
		// -1 makes showTabNews return without doing anything.
		return -1;
	}
	
	void showTabNews(int iPos, boolean bShow){
		MyLog.d(tag, "showTabNews:"+iPos);
		if( iPos < 0 || iPos >= tips.length ) return;
		
		View tabIndicator = tabItemViews[iPos];
	
		View tabUnread = tabIndicator.findViewById(R.id.unread);
		
		if( tabUnread != null ) {
			if( bShow )
		    	tabUnread.setVisibility(View.VISIBLE);
		    else
		    	tabUnread.setVisibility(View.GONE);
		}
	}
	
	int iFirstCheck=0;
	TabHost.OnTabChangeListener tabListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
        	MyLog.d(tag, "tab-item:"+tabId);
        	
        	// The first two change events come from building the tabs: 0 becomes 1, then 1 becomes
        	// 2, and only the third and later events, the user's switches, clear markers.
        	if( iFirstCheck <= 1 ) {
        		iFirstCheck ++;
        		return;
        	}
        	
        	MyLog.d(tag, "tab-item:"+tabId);
        	
        	final String tab=tabId;
        	//延时1000ms收回新通知标志
        	final Handler handler = new Handler();
        	// The Handler is created on the UI thread, so the Runnable can touch the indicator
        	// views.
        	handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				int iPos=getTabPos(tab);
				showTabNews(iPos,false);
	       	}
        	}, 1000);
        }
	};
	
	void getIntentInfo(){
		uid = intent.getStringExtra("uid");
		cid = intent.getStringExtra("cid");
		
		name = intent.getStringExtra("name");
		desc = intent.getStringExtra("desc");
		
		img_id = intent.getStringExtra("img_id");
		// A missing flag defaults to 2, which grants no management rights.
		flag = intent.getIntExtra("flag", 2);
		
		mem_cnt = intent.getIntExtra("mem_cnt", 0);
		msg_cnt = intent.getIntExtra("msg_cnt", 0);
		nfy_cnt = intent.getIntExtra("nfy_cnt", 0);
		check_cnt = intent.getIntExtra("check_cnt", 0);
	}
	
	
    View getView(int iPos) {  
	    RelativeLayout tabIndicator =(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_item3, tabWidget, false);  
	    
	    tabItemViews[iPos] = tabIndicator;
	    
	    TextView titleText =(TextView) tabIndicator.findViewById(R.id.title);  
	    titleText.setText(""+tips[iPos]);  
	    
	    ImageView icon =(ImageView) tabIndicator.findViewById(R.id.icon);
	    icon.setBackgroundResource(iconIds[iPos]);
	  
	    return tabIndicator; 
	}
    
    /**
     * Unlike getView(int), this variant sets the icon as an image, shows the unread badge directly
     * from cnt, and stores it in unreadView instead of tabItemViews.
     */
    View getView(String title,int id,int cnt) {  
	    RelativeLayout tabIndicator =(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_item3, tabWidget, false);  
	    
	    TextView titleText =(TextView) tabIndicator.findViewById(R.id.title);  
	    titleText.setText(""+title);  

	    
	    ImageView icon =(ImageView) tabIndicator.findViewById(R.id.icon);
	    icon.setImageResource(id);
	    
	    ImageView unread = (ImageView)tabIndicator.findViewById(R.id.unread);
	    
	    if( cnt > 0 )
	    	unread.setVisibility(View.VISIBLE);
	    else{
	    	unread.setVisibility(View.GONE);
	    }
	    
	    unreadView.put(title,unread);
	    
	    return tabIndicator;  
	}

    void resetHeight() {  
		// Requires tabWidget, which is only set in initTabWidget.
		tabWidget.getLayoutParams().height=ScreenUtil.dip(this, 52.0);
	}
    
    void setWidgetVal(JSONObject json) {
		try {
			if(json == null || json == null ) return;
			
			// Fields are assigned one by one; a missing key throws JSONException after earlier
			// fields were already overwritten, and the rest keep their intent values.
			if( json.getBoolean("ret") == true ) {
				name = json.getString("name");
				desc = json.getString("desc");
				uid = json.getString("uid");
				img_id = json.getString("img_id");
				flag = json.getInt("flag");
				
				name = name==null?"":name; 
				desc = desc==null?"":desc;
			}
		}
		catch(Exception ex) 
		{
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}
	}
	
	JSONObject circleInfojson = null;
	
	void dealWithCardInfo () {
		JSONObject json = circleInfojson;
		
		try {
			// A missing "ret" key throws, is only logged, and leaves the activity without tabs or
			// finishing.
			if( json == null || json.getBoolean("ret") == false ){
				Toast.makeText(this, "无法获取通讯录资料！"+ (json!=null ? "原因：" + json.getString("msg") : ""), Toast.LENGTH_SHORT).show();
				finish();
			}
			else {
				setWidgetVal(json);
				
				initTabWidget();
			}
		}
		catch (Exception ex) 
		{
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}
	}
    
	/**
	 * Sends the stored ibg_udid as uid, not the uid from the intent.
	 */
	public void  queryCircleInfo() {
		// Ignores calls while a query is still pending; the flag is cleared in
		// mUpdateCircleResults.
		if( bLoadingCircleInfo == true )
			return;
	
		bLoadingCircleInfo = true;
		
		ibg_udid = db_handler.queryOnlyValue("ibg_udid");

		HttpAsyn asyn=new HttpAsyn(db_handler);
		
		asyn.getJsonByPostFunc(R.string.circle_info_url,
				new HttpAsynCallback(){
			   @Override
			    public void dealWithData(JSONObject json)
			    {
				   circleInfojson = json;
				   // Hands the reply to the UI thread, since dealWithCardInfo builds views and
				   // shows toasts.
				   updateUiHandler.post(mUpdateCircleResults);
			    }
		},new Object[]{"uid",ibg_udid,"cid",cid});
	}
	
	//监听process线程来的结果并更新UI
	final Handler updateUiHandler = new Handler();  
	final Runnable mUpdateCircleResults = new Runnable() {
		@Override
		public void run() {
			dealWithCardInfo();
			// Cleared only after the result is handled, so a repeat query cannot start
			// mid-handling.
			bLoadingCircleInfo = false;
		}
	};
	
	boolean bLoadingCircleInfo = false;
	
	BroadcastReceiver receiver = new MyBroadcastReceiverCircle();
	
	void bindBroadcastReceiver(){
		 IntentFilter filter = new IntentFilter();  
		 filter.addAction(OP_ACTION);  
		 this.registerReceiver(receiver, filter);  
		 bReceiverBound = true;
	}
	
	/**
	 * Guards unregisterReceiver in onDestroy; unregistering a receiver that was never registered
	 * throws IllegalArgumentException.
	 */
	boolean bReceiverBound = false;
	
	class MyBroadcastReceiverCircle extends BroadcastReceiver{  
		  
    @Override  
    public void onReceive(Context context, Intent intent) { 
    	if( intent == null ) return;
    	String op=intent.getStringExtra("op");
    	
    	if( op.equals("quit") ) {
    		finish();
    	}
      }  
    }
	
	@Override
	public void onDestroy() {
		if( bReceiverBound ) {
			this.unregisterReceiver(receiver);  
			bReceiverBound = false;
		}
		super.onDestroy();
	}
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    return true;
	}

	protected void showQuitOption(){
		
		new AlertDialog.Builder(this).setTitle("确定退出通讯录“"+name+"”？").setMessage("退出通讯录后，您将不能再查询圈内人的名片、公告、群聊信息！").setPositiveButton("确定退出",
				new DialogInterface.OnClickListener() { public void onClick(DialogInterface arg0, int arg1) {
					/* User clicked OK */
					if( flag != 0 ) {
						// Sends the circle's uid field, from the intent or the server reply,
						// rather than ibg_udid.
						quitCircle(uid,cid);
					}
					else {
						 new AlertDialog.Builder(CircleViewActivity.this).
						 setTitle("无法退出由自己创建的通讯录！")
						 .setMessage("暂时不支持创建人退出自己创建的通讯录，如果您有问题，可以反馈给我们！")
						 .setPositiveButton("确定", new DialogInterface.OnClickListener() 
						 { 
							 public void onClick(DialogInterface dialog, int which)
							 {   
							                             
							 } 
						}).create().show(); 
					}
				}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() { public void onClick(DialogInterface arg0, int arg1) {
						/* User clicked Cancel */
					}
				}).show();

	}
	
	void editCircleOption() {
		// Allows only flag 0 or 1; for example, the default 2 gets the no-rights dialog.
		if( !(flag==0||flag==1) ) {
			new AlertDialog.Builder(this)
			.setTitle("您没有该通讯录的管理权限")
			.setMessage("管理员权限是指创建者、管理员所拥有的管理通讯录的权限！")
	        .setPositiveButton("确定", null)
	        .create().show();
			return;
		}
		
		Intent i = new Intent(this,CircleInfoActivity.class);
		i.putExtra("cid", cid);
		// Request code 1.
		this.startActivityForResult(i,1);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProced = true;   
		
		switch (item.getItemId())
        {     
        case R.id.opt_quit_circle:
        	showQuitOption();
        	break;
        case R.id.opt_edit_circle:
        	editCircleOption();
        	break;
        // Returning false lets unhandled items fall through to other handlers.
        default: bProced = false;
        }
		
		return bProced;
	}
	
//--------------------------------------
// 退出操作

	void quitCircle(String uid, String cid){
		// Drops repeated quit requests while one is pending.
		if( bQuitLoading == true )
			return;
		
		bQuitLoading=true;
		HttpAsyn asyn=new HttpAsyn(db_handler);
		
		asyn.getJsonByPostFunc(R.string.quit_circle_url,
				new HttpAsynCallback(){
			   @Override
			    public void dealWithData(JSONObject json)
			    {
				     quitRetJson = json;
				     updateUiHandler.post(mUpdateCheckResults);
			    }
		},new Object[]{"cid",cid,"uid",uid});
    }

	boolean bQuitLoading = false;
	JSONObject quitRetJson = null;
	
	final Runnable mUpdateCheckResults = new Runnable() {
		@Override
		public void run() {
			// Unlike the circle-info path, the pending flag is cleared before handling, so a
			// failed quit can be retried right away.
			bQuitLoading = false;
			dealWithQuitResult();
		}
	};
	
	void dealWithQuitResult() {
		JSONObject json = quitRetJson;
		
		try {
			// Only a reply with ret true closes the screen; a null reply or ret false shows the
			// failure toast, with the server's msg when there is a reply.
			if( json != null && json.getBoolean("ret") == true ){
				Toast.makeText(this, "退出成功！", Toast.LENGTH_SHORT).show();
				finish();
			}
			else{
				Toast.makeText(this, "退出失败！"+ (json!=null ? "原因：" + json.getString("msg") : ""), Toast.LENGTH_SHORT).show();
			}
        } catch (Exception ex) 
		{
			MyLog.d(tag, ""+ex.getLocalizedMessage());
		}
	}

	
//--------------------
// EOF
//--------------------
}
