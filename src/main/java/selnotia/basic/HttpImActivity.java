/*
 * Runs an instant-message chat between the phone user and one shop: it shows past messages fetched
 * from a server, sends new ones, and picks up incoming ones from a local database. onCreate
 * resolves the shop and user details, builds the widgets and requests the first page of history.
 * Network callbacks store their JSON in fields (msgListJson, retJson) and post a Runnable to
 * updateUiHandler, so list and widget changes happen on the thread that created the activity.
 * After the first page arrives, a Timer and a broadcast receiver both call recvMsg, which appends
 * database rows newer than maxMsgId. Scrolling to the top loads older pages keyed by minMsgId, and
 * bLoading stops these loads from overlapping.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.adapter.MsgViewAdapter;
import selnotia.adapter.MsgViewInfo;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.img.SelnotiaLoadImageCallback;
import selnotia.img.MyBitmapDrawable;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpImActivity extends SelnotiaBaseActivity implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener {

    public static String tag = "HttpImActivity-TAG";  
    
    protected Intent intent = null;
    protected WebView webView = null;
    Button sendBtn = null;
    View sending=null;
    
    
    View shopInfoView=null;
    ImageView shopLogoView=null;
    TextView shopNameText=null;
    TextView shopNoticeText=null;
    TextView moreInfoText=null;
    
    ListView listView=null;
    
    LinearLayout loading = null;
    TextView loadText = null;
    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;
    boolean bLoading = false;
    
    /**
     * JSON reply of the latest message-list request, written by the network callback and read by
     * showRemoteMsgList on the UI thread; null there means the request failed.
     */
    JSONObject msgListJson = null;
    
    /**
     * Page size sent as "num", and also the item count the list must reach before scrolling to the
     * top requests an older page.
     */
    int iMsgCnt = 20;
    
    protected EditText msgText=null;
    
    SelnotiaDb selnotiaDb = null;
    
    String shop_id = null;
    String phone_uid = null;
    String phone_name = null;
    String shop_name = null;
    String shop_notice = null;
    String img_id = null;
    Drawable shopImg = null;
    
    HttpAsyn httpAsyn = null;
    
    Timer updateUiTimer = new Timer();

    LinkedList<MsgViewInfo> msgViewInfoList = null;
    MsgViewAdapter msgViewAdapter = null;
    

    /**
     * Created with the activity, so every Runnable posted here runs on that thread rather than in
     * the network or Timer callback.
     */
    final Handler updateUiHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
	    public void run() {
	        dealSendMsgRet();
	    }
	};

	final Runnable mMsgListResults = new Runnable() {
	    public void run() {
	        showRemoteMsgList();
	        // Cleared only after the list is rebuilt, so onScroll and recvMsg cannot start
	        // overlapping work while the reply is applied.
	        bLoading = false;
	    }
	};

	final Runnable mUpdateUiMsgList = new Runnable() {
	    public void run() {
	        // A fresh non-null Intent is passed because recvMsg returns early on null.
	        recvMsg(new Intent());
	    }
	};
    
    /**
     * retJson and msg carry one pending send from sendMsg to dealSendMsgRet; the send button stays
     * hidden until the reply is handled.
     */
    JSONObject retJson = null;
    String msg = null;
    
    BroadcastReceiver receiver = new MyBroadcastReceiver();
    
    private static final String ACTION = "com.selnotia.user.shop_im_msg";
    
    /**
     * maxMsgId is the newest message id already on screen and minMsgId the oldest; -1 means not
     * yet known, and minMsgId -2 means the server answered without a list, which stops further
     * history requests.
     */
    int maxMsgId = -1;
    int minMsgId = -1;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.im_new);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        intent = getIntent();
        
        // Must run before initWidget, which shows the shop image, name and notice that this step
        // resolves.
        getIntentInfo();
        getPhoneInfo();
        
        selnotiaDb = new SelnotiaDb(this);
        httpAsyn = new HttpAsyn(selnotiaDb);
        
        // Widgets must exist before bindButtonListener (uses moreInfoText) and getRemoteMsgList
        // (toggles the loading views).
        initWidget();
        initTitleArea();
        
        bindButtonListener();
        bindBroadcastReceiver();
        
        //获得商家消息，默认第一分页
        getRemoteMsgList(0);
    }
    
    void getIntentInfo(){
    	shop_id = intent.getStringExtra("shop_id");
    	phone_uid = intent.getStringExtra("phone_uid");
    	// A non-null ibg_udid replaces the uid passed in the Intent.
    	phone_uid = ibg_udid!=null?ibg_udid:phone_uid;
    	shop_name = intent.getStringExtra("shop_name");
    	shop_notice = intent.getStringExtra("notice");
    	img_id = intent.getStringExtra("img_id");
    	
    	// The cached shop record only fills values the Intent lacked; a missing key throws and
    	// skips the remaining fields, e.g. no "name" leaves the notice unfilled too.
    	JSONObject shopJson = getShopInfoFromCache(shop_id,false);
    	if( shopJson!=null ){
    		try{
    			if( img_id==null )intent.putExtra("img_id", shopJson.getString("img_id"));
    			shop_name = shop_name==null?shopJson.getString("name"):shop_name;
    			shop_notice = shop_notice==null?shopJson.getString("notice"):shop_notice;
    		}catch(Exception e){}
    	}
    	
    	// Re-read because the block above may have put the cached img_id into the Intent.
    	img_id = intent.getStringExtra("img_id");
    	
    	// Returns a bitmap at once when one is available; otherwise the default logo is shown and
    	// LoadImageCallback may replace it later.
    	Bitmap bmp = super.getBitmapFromImgid(img_id, new LoadImageCallback());
    	if( bmp!=null ){
    		shopImg = new MyBitmapDrawable(bmp);
    	}else{
    		shopImg = getResources().getDrawable(R.drawable.shop_default);
    	}
    	
    	// Without any name, a label built from shop_id is used so the title and header are never
    	// "null".
    	shop_name = shop_name==null?"商家(ID:"+shop_id+")":shop_name;
    	
    	setTitle("与商家“"+shop_name+"”的对话");
    }
    
    void getPhoneInfo(){
    	phone_name = db_handler.queryOnlyValue("user-name");
    	// Falls back to the device uid when no user name is stored.
    	phone_name = phone_name==null?phone_uid:phone_name;
    }
    
    void initWidget(){
        msgText = (EditText)findViewById(R.id.editMsg);
        sending = findViewById(R.id.sending);
        
    	shopInfoView=findViewById(R.id.shop_info);
    	shopLogoView=(ImageView)findViewById(R.id.shop_logo);
    	shopNameText=(TextView)findViewById(R.id.shop_name);
    	shopNoticeText=(TextView)findViewById(R.id.shop_notice);
    	moreInfoText=(TextView)findViewById(R.id.more_info);
    	
    	
    	if( shopImg!=null ){
    		shopLogoView.setImageDrawable(shopImg);
    	}
    	if( shop_name!=null ){
    		shopNameText.setText(shop_name);
    	}
    	if( shop_notice!=null ){
    		shopNoticeText.setText(shop_notice);
    	}
    	
    	if( moreInfoText!=null ){
    		moreInfoText.setText( Html.fromHtml( "<u>详情</u>" ) );
    	}
    	
    	
        listView = (ListView) findViewById(R.id.list);
        MyLog.d(tag, "listView:"+listView);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        
        loading = (LinearLayout) findViewById(R.id.loading);
        loadText = (TextView) findViewById(R.id.loadText);
        loadResultView = findViewById(R.id.load_result);
        retText = (TextView) findViewById(R.id.ret_info);
        refreshView = findViewById(R.id.refresh);
        
        refreshView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refresh rebuilds the list from the local database, not from the server.
                getMsgList();
            }            
        });
        
        shopInfoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HttpImActivity.this,ShopInfoActivity.class);
                i.putExtra("shop_id", shop_id );
                startActivity(i);
            }            
        });
    }
    
    void initTitleArea(){
    	View titleAreaView = findViewById(R.id.title_area);
    	if( titleAreaView!=null ){
        	titleAreaView.setVisibility(View.VISIBLE);
        }
        
    	Button retBtn = (Button) findViewById(R.id.ret_btn);
        TextView titleText = (TextView)findViewById(R.id.inner_title);
        if( titleText!=null ){
        	titleText.setText("对话商家 | "+shop_name);
        }
        if( retBtn!=null ){
        	retBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }            
            });
        }
    }
    
    /**
     * 按钮事件
     *
     */
    protected void bindButtonListener() {
    	sendBtn = (Button) this.findViewById(R.id.sendMsg);    	
    	sendBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
    			// Only non-empty text is sent; the input is cleared later, once the server
    			// confirms.
    			String msg = msgText.getText().toString();
    			if( sendMsg( msg ) ){
    			}
    		}            
    	});
    	
    	moreInfoText.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    	    	Intent intent = new Intent(HttpImActivity.this, ShopInfoActivity.class);
    	        intent.putExtra("shop_id", shop_id );
    	        intent.putExtra("shop_name",shop_name);
    	        intent.putExtra("img_id", img_id);
    	        HttpImActivity.this.startActivity(intent);
    		}
    	});
    }
    
    void bindBroadcastReceiver(){
        IntentFilter filter = new IntentFilter(ACTION);
        registerReceiver(receiver, filter);
    }
    
    @Override
	public void onDestroy() {
    	// Unregistering and cancelling the timer stop recvMsg from touching views after the
    	// activity is gone; Timer.cancel drops every future run of UpdateUiTask.
    	unregisterReceiver(receiver);
    	updateUiTimer.cancel();
        super.onDestroy();
    }
    
    
    /**
     * Appends one bubble and scrolls to it; nothing happens when align is null. save_time is in
     * seconds, e.g. "12" becomes 12000 ms before formatting. The name shown is always phone_name,
     * whichever side the bubble is on.
     */
    void showMsg2UI(String msg,String align,String save_time){
        if( align!=null ){
            MsgViewInfo info = new MsgViewInfo();
            if( align.equals("right")){
            	info.setBUser(true);
            }
            
	        long time = Long.parseLong(save_time) * (long)1000;
	        String simpleTimeStr = TimeTool.getSimpleTimeStr(time);
            
            info.setUserName(""+phone_name);
            
	        info.setMsg(msg);
	        info.setMsgTime(simpleTimeStr);
	        
	        // The adapter is created on first use; afterwards the shared list is changed in place
	        // and the adapter is only notified.
	        if( msgViewInfoList==null )msgViewInfoList = new LinkedList<MsgViewInfo>();
	        msgViewInfoList.add(info);
	        
	        if( msgViewAdapter!=null ){
		        msgViewAdapter.notifyDataSetChanged();
	        }else{
	        	msgViewAdapter = new MsgViewAdapter(this,msgViewInfoList);
	        	listView.setAdapter(msgViewAdapter);
	        }
            
    		// Clearing the input here means it is emptied only after a send succeeds.
    		msgText.setText("");
            if( msgViewInfoList!=null&&msgViewInfoList.size()>0 )
            	listView.setSelection(msgViewInfoList.size()-1);
        }
    }
    
    /**
     * Runs on the UI thread after a send reply. It always restores the send button, then on "ret"
     * true saves the message locally and shows it; otherwise it shows a toast and returns false.
     */
    boolean dealSendMsgRet(){
    	sending.setVisibility(View.GONE);
    	sendBtn.setVisibility(View.VISIBLE);
    	
        MyLog.d(tag, "send back ret-json:"+retJson);
        // A null reply, or one whose msg_id is not an integer, ends in one of the failure toasts.
        JSONObject ret = retJson;
        
        try{
        	if( ret != null && ret.getBoolean("ret") ){
            	String msg_id = ret.getString("msg_id");
            	String save_time = ret.getString("save_time");
            	
            	//用于插入消息数据库
            	selnotiaDb.saveMsg(msg_id, shop_id, phone_uid, msg, "user", "null", retJson.toString(), save_time);
            	// Raising maxMsgId past the id just saved keeps recvMsg from adding this message a
            	// second time when it compares the database maximum with maxMsgId.
            	maxMsgId = Math.max( maxMsgId, Integer.parseInt(msg_id) );
            	
            	//显示消息，手机自己的时间
            	showMsg2UI( msg, "right", ""+Calendar.getInstance().getTimeInMillis()/(long)1000);
    		}else{
    			// The 0 passed as duration is Toast.LENGTH_SHORT; the server's "msg" text is
    			// appended only when a reply exists.
    			Toast.makeText(this,"发送失败."+(ret!=null?"原因:"+ret.getString("msg"):""), 0).show();
    			return false;
    		}
    	}catch(Exception e){
    		MyLog.d(tag,""+(e!=null?e.getLocalizedMessage():"null"));
    		Toast.makeText(this,"发送失败.程序有bug.", 0).show();
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Returns true once the request is dispatched, not when the server accepts it; the result
     * arrives in dealSendMsgRet.
     */
    boolean sendMsg(String msg){
    	
    	if( msg==null||msg.length()==0 ){
    		Toast.makeText(this, "发送内容不能为空！", 0).show();
    		return false;
    	}
    	
		// Kept in a field because the callback needs the text to save and display it.
		this.msg = msg;
    	sending.setVisibility(View.VISIBLE);
    	sendBtn.setVisibility(View.GONE);
    	
		try{
			JSONObject json = new JSONObject();
	        json.put("msg", msg);
	        json.put("shop_id", ""+shop_id);
	        json.put("phone_uid", phone_uid);
	        json.put("from", "user");
	        
	        String url = httpUtil.getUrl(R.string.save_im_msg_url);
	        
	        httpAsyn.getJsonByPostFunc(url, 
	        		new HttpAsynCallback(){
	        			public void dealWithData(JSONObject json){
	        				retJson = json;
	        				
	        				// The callback only stores the reply; dealSendMsgRet is posted so the
	        				// views are touched on the UI thread.
	        				updateUiHandler.post(mUpdateResults);
	        			}
	        		},
	        		"json_info",json.toString()
	        		);        	
		}catch(Exception ex){
			Toast.makeText(this, "发送失败，原因：系统繁忙！", 0).show();
			MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
			return false;
		}
		return true;
    }

    /**
     * Fires on every scroll; with 20 or more items and row 0 visible it asks for older history,
     * and the bLoading check inside getRemoteMsgList stops duplicates.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if( firstVisibleItem==0 ){
            if( totalItemCount>=iMsgCnt ){
                // begin is always 0; which page comes back depends on the min_msgid sent, not on
                // begin.
                getRemoteMsgList(0);
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Applies a message-list reply. The first reply creates the list and starts the timer; later
     * replies put older messages in front. A reply with "ret" false marks history as exhausted,
     * and one with no "ret" shows the failure text.
     */
    void showRemoteMsgList() {
    	
    	MyLog.d(tag,"into showRemoteMsgList");
    	
    	if( msgListJson!=null ){
    	    // This local shadows the retJson field used for send replies.
    	    JSONObject retJson = msgListJson;
            try{
                if( retJson != null && retJson.optBoolean("ret") ){
                	JSONArray list = retJson.getJSONArray("list");
                	
                	// bInited separates the first page (no list yet) from an older page added
                	// above existing messages.
                	boolean bInited = (msgViewInfoList!=null);
                	msgViewInfoList = bInited?msgViewInfoList:new LinkedList<MsgViewInfo>();
                	if( list!=null && list.length()>0 ){
                    	// Walks the array from its last element to element 0. On the first page
                    	// the items are appended, so element 0 ends up at the bottom; on later
                    	// pages each is added to the front, so the block keeps array order.
                    	for(int i=list.length()-1;i>=0;i--){
                    		JSONObject json = list.getJSONObject(i);
                    		
                    		// Example: a first page with ids 50 down to 31 gives maxMsgId 50 and
                    		// minMsgId 31. A later page of 11 to 30 sets minMsgId 11 and keeps
                    		// maxMsgId.
                    		if( i == 0 ){
                    			maxMsgId = (bInited?maxMsgId:json.getInt("msg_id"));
                    			minMsgId = (bInited?json.getInt("msg_id"):list.getJSONObject(list.length()-1).getInt("msg_id"));
                    		}
                    		
                    		String from = json.getString("from");
                    		String msg = json.getString("msg");
                    		String save_time = json.getString("save_time");
                    		long time = Long.parseLong(save_time) * (long)1000;
                			save_time = TimeTool.getSimpleTimeStr(time);
                			boolean bUser = false;
                			if( from!=null&&from.equals("user") )
                				bUser = true;
                			
                			MsgViewInfo viewInfo = new MsgViewInfo();
                			viewInfo.setBUser(bUser);
                			viewInfo.setMsg(msg);
                			viewInfo.setMsgTime(save_time);
                			viewInfo.setTouxiang(null);
                			if( bUser ){
                				viewInfo.setUserName(""+phone_name);
                			}else{
                				viewInfo.setUserName(shop_name);
                				// Only shop messages get the shop image as avatar; user messages
                				// keep null.
                				viewInfo.setTouxiang(shopImg);
                			}
                			
                			if( !bInited )
                				msgViewInfoList.add(viewInfo);
                			else
                				msgViewInfoList.addFirst(viewInfo);
                    	}
                    }
                	if( !bInited ){
                		msgViewAdapter = new MsgViewAdapter(this,msgViewInfoList);
                    	listView.setAdapter(msgViewAdapter);
                    	
                    	//打开定时器
                    	updateUiTimer.schedule(new UpdateUiTask(),5000,2000);
                	}else{
                		msgViewAdapter.notifyDataSetChanged();
                	}
                	// After a prepend, the selection goes to the last new item, e.g. 20 loaded
                	// gives row 19, just above the rows already shown; the first page scrolls to
                	// the end instead.
                	int pos = (list!=null?list.length()-1:0);
                	pos = pos>0?pos:0;
                	if( msgViewInfoList!=null&&msgViewInfoList.size()>0 ){
                		if( !bInited )
                			listView.setSelection(msgViewInfoList.size());
                		else
                			listView.setSelection(pos);
                	}
                }else if(retJson.has("ret")){
                	//如果服务器返回错误，认为消息列表为null
                	minMsgId = -2;
                }else{
                	String s = (retJson!=null?"原因："+retJson.optString("msg"):"");
                	retText.setText(getResources().getString(R.string.loading_failed)+s);
                    loadResultView.setVisibility(View.VISIBLE);
                }
                // Skipped if an exception is thrown above, which leaves the loading indicator
                // shown.
                loading.setVisibility(View.GONE);
            }catch(Exception ex){
            	MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
            }
    	}else{
    		retText.setText(getResources().getString(R.string.loading_failed));
    		loadResultView.setVisibility(View.VISIBLE);
    		loading.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Starts one list request unless one is running or history is exhausted. With no known minimum
     * id the first-page URL is used, otherwise the history URL with min_msgid.
     */
    void getRemoteMsgList(int iBegin){
        
    	MyLog.d(tag,"into getRemoteMsgList");
        if( minMsgId==-2 ){
        	MyLog.d(tag,"msglist is null");
        	return;
        }
        if( !bLoading ){
            bLoading = true;
            loading.setVisibility(View.VISIBLE);
            loadResultView.setVisibility(View.GONE);
            int iNum = iMsgCnt;
            
            
            String url = httpUtil.getUrl( minMsgId<0?R.string.user_msg_list_url:R.string.history_msg_list_url );
            
            MyLog.d(tag,"url:"+url);
            
            // A separate HttpAsyn is created for each list request, apart from the one used for
            // sending.
            HttpAsyn asyn = new HttpAsyn(selnotiaDb);
            asyn.getJsonByPostFunc(url, 
            		new HttpAsynCallback() {
						@Override
						public void dealWithData(JSONObject json) {
							msgListJson = json;
	                        
	                        updateUiHandler.post(mMsgListResults);
						}
            		},
            		"shop_id",shop_id,
            		"phone_uid",phone_uid,
            		"begin",iBegin,
            		"num",iNum,
            		"min_msgid",minMsgId
            		);
        }
    }

    /**
     * Replaces the whole list with at most 40 rows from the local database, resets maxMsgId to the
     * database maximum and installs a new adapter. minMsgId is left as it was.
     */
    void getMsgList(){
    	
    	MyLog.d(tag,"into getMsgList");
    	
    	maxMsgId = selnotiaDb.getMaxMsgid( shop_id );
    	//对话笔数显示不能超过40笔
    	msgViewInfoList = new LinkedList<MsgViewInfo>();
    	Vector<ResultMap> list = selnotiaDb.getMsgList( shop_id, phone_uid, 0, 40 );
    	MyLog.d(tag,"msg-list-size:"+(list!=null?list.size():0));
    	if( list!=null && list.size()>0 ){
        	
        	for(int i=0;i<list.size();i++){
        		ResultMap info = list.get(i);
        		if( info!=null ){
            		String from = info.getString("from");
            		String msg = info.getString("msg");
            		String save_time = info.getString("save_time");
            		// Database save_time is in seconds like the server's; a non-numeric value
            		// throws out of this method.
            		long time = Long.parseLong(save_time) * (long)1000;
            		save_time = TimeTool.getSimpleTimeStr(time);
            		boolean bUser = false;
            		if( from!=null&&from.equals("user") )
            			bUser = true;
            		
            		MsgViewInfo viewInfo = new MsgViewInfo();
            		viewInfo.setBUser(bUser);
            		viewInfo.setMsg(msg);
            		viewInfo.setMsgTime(save_time);
            		viewInfo.setTouxiang(null);
            		if( bUser ){
            			viewInfo.setUserName(""+phone_name);
            		}else{
            			viewInfo.setUserName(""+shop_name);
            		}
            		
            		msgViewInfoList.add(viewInfo);
        		}
        	}
        }
    	msgViewAdapter = new MsgViewAdapter(this,msgViewInfoList);
        if( listView!=null )
        	listView.setAdapter(msgViewAdapter);
        else
        	MyLog.d(tag, "listview is null:"+listView);
        
        if( msgViewInfoList!=null&&msgViewInfoList.size()>0 )
        	listView.setSelection(msgViewInfoList.size());
    }    

    /**
     * Appends database rows newer than maxMsgId. Called by the timer and the broadcast receiver,
     * and skipped while a page load is running so the two do not edit the list together.
     */
    void recvMsg(Intent intent){
    	
    	if( !bLoading ){
    		
    		if( intent==null )return;
    		
			int tmpMaxMsgId = selnotiaDb.getMaxMsgid( shop_id );
    		// Example: maxMsgId 50 and database maximum 53 loads the rows after 50 and then sets
    		// maxMsgId to 53; an equal or lower maximum does nothing.
    		if( tmpMaxMsgId>maxMsgId ){
    			
    			MyLog.d(tag,"into recvMsg,intent="+intent);
    			
    			if( msgViewInfoList==null )
    				msgViewInfoList = new LinkedList<MsgViewInfo>();
    			Vector<ResultMap> list = selnotiaDb.getMoreMsgList( shop_id, phone_uid, maxMsgId );
    			
    			MyLog.d(tag,"msg-list-size:"+(list!=null?list.size():0));
    	    	if( list!=null && list.size()>0 ){
    	        	
    	        	for(int i=0;i<list.size();i++){
    	        		ResultMap info = list.get(i);
    	        		if( info!=null ){
    	            		String from = info.getString("from");
    	            		String msg = info.getString("msg");
    	            		String save_time = info.getString("save_time");
    	            		long time = Long.parseLong(save_time) * (long)1000;
    	            		
    	            		save_time = TimeTool.getSimpleTimeStr(time);
    	            		boolean bUser = false;
    	            		if( from!=null&&from.equals("user") )
    	            			bUser = true;
    	            		
    	            		MsgViewInfo viewInfo = new MsgViewInfo();
    	            		viewInfo.setBUser(bUser);
    	            		viewInfo.setMsg(msg);
    	            		viewInfo.setMsgTime(save_time);
    	            		viewInfo.setTouxiang(null);
    	            		if( bUser ){
    	            			viewInfo.setUserName(""+phone_name);
    	            		}else{
    	            			viewInfo.setUserName(""+shop_name);
    	            		}
    	            		
    	            		msgViewInfoList.add(viewInfo);
    	        		}
    	        	}
    	        }

    	    	// Covers a poll that runs before any adapter exists.
    	    	if( msgViewAdapter==null ){
    	    		msgViewAdapter = new MsgViewAdapter(this,msgViewInfoList);
    	    		listView.setAdapter(msgViewAdapter);
                }
    	    	
    	    	msgViewAdapter.notifyDataSetChanged();

                if( msgViewInfoList!=null&&msgViewInfoList.size()>0 )
                	listView.setSelection(msgViewInfoList.size());
                
                // Set to the maximum read before the query, so a row saved during this pass is
                // fetched on the next pass.
                maxMsgId = tmpMaxMsgId;
    			
    		}
    	}
    }
    
    class MyBroadcastReceiver extends BroadcastReceiver{
    	 @Override  
         public void onReceive(Context context, Intent intent) {
    		 MyLog.d(tag,"into BroadcastReceiver-onReceive");
    		 // Only broadcasts for this activity's shop trigger a refresh; others are ignored.
    		 if( shop_id.equals(intent.getStringExtra("shop_id")) )
    			 recvMsg(intent);
         }
    }
    
    /**
     * Runs on the Timer's own thread and only posts, so the database read and list update in
     * recvMsg happen on the UI thread.
     */
    class UpdateUiTask extends TimerTask{
		@Override
		public void run() {
			updateUiHandler.post(mUpdateUiMsgList);
		}
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// The list position indexes msgViewInfoList directly, which holds only while the adapter
		// is backed by that same list.
		MsgViewInfo info = msgViewInfoList.get( position );
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater.from(this);
		builder.setTitle("消息："+info.getMsg());
		builder.setMessage("发送时间："+info.getMsgTime());
		// Both buttons only close the dialog, which shows the message text and its send time.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}
    
	/**
	 * Delivers a shop image that finished loading after getIntentInfo and posts the change to the
	 * UI thread. Only the header logo is updated; avatars already built keep the drawable they
	 * were given.
	 */
	public class LoadImageCallback implements SelnotiaLoadImageCallback{
    	@Override
    	public void loadedImage(Bitmap bm) {
    		if( bm!=null ){
    			final Drawable bmp = new MyBitmapDrawable(bm);
    			updateUiHandler.post(new Runnable(){
    				@Override
    				public void run() {
    					if( shopLogoView!=null )shopLogoView.setImageDrawable(bmp);
    				}        				
    			});
    		}
    	}
    }
}
