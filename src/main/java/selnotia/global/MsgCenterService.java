/*
 * Delivers shop chat messages and order-status changes to the user in the background, either as a
 * broadcast to an open chat screen or as status-bar notifications. Three paths fetch data:
 * InitThread polls once at creation, ShopNoticeRecvThread polls every ten minutes until onDestroy,
 * and getShopStatus runs a loop. In that loop the callback reads status flags, waits longer after
 * network errors and starts a ShopStatusThread that calls getShopStatus again. All paths share
 * phone_uid, session_id, the single Notification nf and the notifyId counter, and they read the
 * last message id and order time saved in SelnotiaDb.
 */
package selnotia.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;

import selnotia.basic.HttpImActivity;
import selnotia.basic.MyOrderInfoActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.http.HttpUtil;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgCenterService extends SelnotiaBaseService{

	/**
	 * Broadcast action for an open chat screen; notifyNewMsg limits delivery to this app's
	 * package.
	 */
	private static final String ACTION = "com.selnotia.user.shop_im_msg";
	public static String tag = "MsgCenterService - TAG";
	public static int iThreadNum = 0;
	
	protected NotificationManager manager=null;
	protected PendingIntent contentIntent = null;
	protected Notification nf = null;
	protected Intent nfIntent = null;
	/**
	 * Id of the last notification posted; it is raised modulo 10000 before each notify, so ids run
	 * 1 to 9999 and then wrap to 0.
	 */
	protected int notifyId = 0;
	
	@Override
	public IBinder onBind(Intent arg0) {
		MyLog.d(tag,"into onBind");
		return null;
	}

	SelnotiaDb selnotiaDb = null;
	String phone_uid=null;
	String session_id=null;
	int connectTimeout = 5000;
	/**
	 * Read timeout for the status request, five minutes, while the connect timeout above is five
	 * seconds; both are applied in getShopStatus.
	 */
	int dataTimeout = 5*60*1000;
	HttpAsyn httpAsyn=null;	
	/**
	 * Wait state for getShopStatus: the wait starts at minSleepTimeout, doubles after each network
	 * failure and is capped at maxSleepTimeout, 30 minutes.
	 */
	int nowSleepTimeout = 5000;
	int minSleepTimeout = 5000;
	int maxSleepTimeout = 30*60*1000;
	String user_status_url=null;
	SelnotiaApplication selnotiaApp = null;
	
	/**
	 * Volatile so the polling thread sees the flag that onDestroy sets on another thread.
	 */
	volatile boolean bStopped = false;
	ShopNoticeRecvThread noticeThread = new ShopNoticeRecvThread();
	
	/**
	 * 如果uid为null或者不是数字则尝试数据库获取(因为可能刚刚启动程序就执行到这里，
	 * 但用户可能之前注册过)
	 */
	void regetPhoneUid(){
		// Only fills an empty uid, so a uid that is already set is never replaced; a stored value
		// that is not numeric is ignored.
		if( phone_uid == null ){
			String udid = selnotiaDb.queryOnlyValue("ibg_udid");
			if( udid != null && MyFormat.isNumber(udid) ){
				phone_uid = udid;
			}
		}
	}

	public void onCreate() {
		super.onCreate();
		MyLog.d(tag,"into onCreate");
		// The notification objects are built before the worker threads start, because those
		// threads may post at once.
		initNotification();
		// get the app common cache db
		selnotiaDb= selnotiaDb==null?new SelnotiaDb(this):selnotiaDb;

		// httpAsyn is built on selnotiaDb, so the db has to be opened first.
		httpAsyn = new HttpAsyn(selnotiaDb);

		phone_uid=(String)((SelnotiaApplication)getApplication()).get("phone_uid");

		// 过滤掉不是数字的phone_uid
		phone_uid = phone_uid != null && MyFormat.isNumber(phone_uid)?phone_uid:null;
		
		// Set before the threads start because notifyNewMsg reads it.
		selnotiaApp = (SelnotiaApplication)getApplication();
		
		noticeThread.start();

		new InitThread().start();
	}
	
	public void getStatusUrl(){
		user_status_url=(new HttpUtil(this)).getUrl(R.string.get_user_status_url);
		regetPhoneUid();
	}
	

	@Override  
	public void onDestroy() {  
		MyLog.d(tag,"into onDestroy!");  
		// The flag is set before the interrupt so the woken polling thread sees it and exits
		// instead of polling once more.
		bStopped = true;
		noticeThread.interrupt();
		super.onDestroy();  
	}  

	@Override  
	public void onStart(Intent intent, int startId) {  
		MyLog.d(tag,"into onStart");

		if(intent != null){
			
			String op = intent.getStringExtra("op");
					
			// 只有 intent 中没有 op 并且带了 phone_uid 时, 才重置
			if(op == null){
				String tmp_id = intent.getStringExtra("phone_uid");
				if(tmp_id != null){
					// A non-numeric uid keeps the current one, but session_id is still replaced
					// whenever a phone_uid extra is present.
					phone_uid = MyFormat.isNumber(tmp_id) ? tmp_id : phone_uid;
					MyLog.d(tag,"onStart-intent-shopid:"+phone_uid);
					session_id = intent.getStringExtra("session_id");
				}
			}

		}
	}  
	

	protected void initNotification()
	  {
	    // 创建一个NotificationManager的引用
	    manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    
	    // 定义Notification的各种属性
	    nf =new Notification(R.drawable.ic_launcher,"新订单提醒",System.currentTimeMillis());
		// Green LED, lit for 300 ms and dark for 1000 ms.
		nf.ledARGB = 0xff00ff00;
		nf.ledOffMS = 1000 ;//闪烁时间，单位毫秒
		nf.ledOnMS = 300 ;//发光时间 
		nf.defaults |= Notification.DEFAULT_LIGHTS;
		
	    nf.flags |= Notification.FLAG_SHOW_LIGHTS;
	    
	    nf.flags |= Notification.FLAG_ONLY_ALERT_ONCE;// 只提醒一次
	    nf.flags |= Notification.FLAG_AUTO_CANCEL;
	   
	    nf.defaults |= Notification.DEFAULT_SOUND; // 铃声提醒
	    nf.defaults |= Notification.DEFAULT_VIBRATE; // 振动
	    
	    // Pattern reads: wait 0, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
	    nf.vibrate= new long[]{0,100,200,300};
	  }
	
	public void regetImMsgContent(String shop_id,String phone_uid,String msg){
		Intent nfIntent = new Intent(this,HttpImActivity.class);; // 点击该通知后要跳转的Activity
		nfIntent.putExtra("shop_id", shop_id);
		nfIntent.putExtra("phone_uid", phone_uid);
		nfIntent.putExtra("msg", msg);
		nfIntent.putExtra("notify", true);
		// The request code equals the id the next notify will use, so each notification keeps its
		// own PendingIntent; for example notifyId 9999 gives code 0 and notify id 0. When a code
		// repeats after wrapping, FLAG_UPDATE_CURRENT swaps in the new extras.
		contentIntent=PendingIntent.getActivity(this.getApplicationContext(),(notifyId+1)%10000,nfIntent,PendingIntent.FLAG_UPDATE_CURRENT);		 
	}
	
	public void regetOrderInfoContent(String shop_id,String order_id){

		nfIntent = new Intent(this,MyOrderInfoActivity.class);; // 点击该通知后要跳转的Activity
		nfIntent.putExtra("shop_id", shop_id);
		nfIntent.putExtra("order_id", order_id);
		nfIntent.putExtra("notify", true);
		contentIntent=PendingIntent.getActivity(this.getApplicationContext(),(notifyId+1)%10000,nfIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void notifyNewMsg(String msg,String shop_id){

		// Without a uid neither the chat-screen key nor the intent extras can be built, so the
		// message is dropped.
		if( msg == null || phone_uid == null ){
			return ;
		}

		try{
			// While a chat screen is open the application map holds a "shop_im:"+uid entry; the
			// message then goes to that screen by broadcast instead of as a notification.
			String uiExists=(String)selnotiaApp.get("shop_im:"+phone_uid);
			if(uiExists!=null){
				MyLog.d(tag,"into HandleShopImMsg-uiExist");
				Intent msgIntent = new Intent(ACTION);
				msgIntent.putExtra("shop_id", shop_id);
				msgIntent.putExtra("phone_uid", phone_uid);
				msgIntent.putExtra("msg", msg);
				msgIntent.setPackage(getPackageName());
				sendBroadcast(msgIntent);
			}else{
				MyLog.d(tag,"into notification");
							
				regetImMsgContent(shop_id,phone_uid,msg);
				
	        	// 得到 商家昵称
        		String shop_name = getShopNameFromCache(shop_id,false);

        		// With no cached name, the label shows the shop id instead.
        		shop_name = shop_name==null?("商家(ID:"+shop_id+")"):shop_name;
				
				String content = "来自" + shop_name + "的消息：" + msg; 
			    // nf is shared, so its text and contentIntent are overwritten for each
			    // notification just before it is posted.
			    nf.setLatestEventInfo(getApplicationContext(), "商家信息", content,contentIntent);
			    nf.tickerText = "商家信息";
			    	
			    notifyId= (notifyId+1)%10000;
			    manager.notify(notifyId, nf);
			}
		}catch(Exception ex){
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
	}

	public void recvMsg(){

		regetPhoneUid();		

		if( phone_uid == null ){
			MyLog.d(tag,"recv-msg,but phone_uid="+phone_uid);
			return ;
		}
		
		String strMsgId = selnotiaDb.queryOnlyValue("max_msgid");
		
		// A missing or non-numeric stored id starts the maximum at 0, while the stored string
		// itself, possibly null, is what is sent as min_msgid.
		int iMaxMsgId = MyFormat.isNumber(strMsgId)?Integer.parseInt(strMsgId):0;
		
		String url=(new HttpUtil(this)).getUrl(R.string.get_user_msg_url);
		//合成 json数据
		JSONObject json=HttpPostJson.getJson(url,
				"phone_uid",phone_uid,"min_msgid",strMsgId,"s_id",session_id,"s_udid",ibg_udid);

		MyLog.d(tag,"rev-msg-json-ret:"+json);
		
		if( json == null ){
			return ;
		}
		
		try{
			
			if( json.getBoolean("ret") ){
				ResultMap uidMap = new ResultMap();
				
				//有消息
                JSONArray list=json.getJSONArray("list");
                MyLog.d(tag,"list-size:"+(list!=null?list.length():0));
				if( list != null && list.length() > 0 ){

					//reverse order
					for(int i = (list.length()-1); i >=0; i-- ){
						JSONObject tmp = list.getJSONObject(i);
						if( tmp != null ){
							String msg_id = tmp.getString("msg_id");
							int nowMsgId = MyFormat.isNumber(msg_id)?Integer.parseInt(msg_id):0;
							
							if( iMaxMsgId < nowMsgId ){
								iMaxMsgId =  nowMsgId;
							}
							
							String msg = tmp.getString("msg");
							String from = tmp.getString("from");
							String save_time = tmp.getString("save_time");
							String tmp_uid = tmp.getString("shop_id");
							
							// 是否已经在db内
							if( !selnotiaDb.isMsgIdExists(msg_id) ){
							}
							
							//如果是商家型
							if( from.equals("shop") && uidMap.get(tmp_uid) == null ){
								uidMap.put(tmp_uid, "");
								MyLog.d(tag,"shop_id:"+tmp_uid);
								
								// 如果处于与此商家聊天的状态则直接显示内容, 否则通知status bar
								notifyNewMsg( msg, tmp_uid );
								
							}
							
						}
						
					}
					
				}
				
				// 更新max_msgid
				selnotiaDb.forceSaveKeyValue("max_msgid", ""+iMaxMsgId, "");
				
				
			}

		}catch(Exception ex){
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}

	}
	
	void recvNewOrder(){
		String last_time = selnotiaDb.queryOnlyValue("last_order_time");

		// A missing or non-numeric stored time starts from 0.
		int iDbLastTime = MyFormat.isNumber(last_time)?Integer.parseInt(last_time):0;

		String url=(new HttpUtil(this)).getUrl(R.string.get_last_order_url);
		 
		regetPhoneUid();
		JSONObject json=HttpPostJson.getJson(url,
				"phone_uid",phone_uid,"last_time",last_time,"s_id",session_id,"s_udid",ibg_udid);
		 
		MyLog.d(tag,"rev-"+phone_uid+"-order-ret-json:"+json);
		if( json == null ){
			return ;
		}

		try{
			
			if( json.getBoolean("ret") ){

				//有消息
                JSONArray list=json.getJSONArray("list");
                MyLog.d(tag,"list-size:"+(list!=null?list.length():0));
				if( list != null && list.length() > 0 ){

					//reverse order
					for(int i = (list.length()-1); i >=0; i-- ){
						JSONObject tmp = list.getJSONObject(i);
						if( tmp != null ){
							String order_id = tmp.getString("order_id");
							String user_id = tmp.getString("reply_time");
							String shop_id = tmp.getString("shop_id");
							int iLastTime = tmp.getInt("reply_time");
							
							// Keeps the newest reply_time seen; for example a stored 100 with
							// replies 90 and 120 saves 120.
							iDbLastTime = iDbLastTime<iLastTime?iLastTime:iDbLastTime;
							
							String refuse=tmp.getBoolean("refuse")?"拒绝了":"接受了";
							
							// Unlike chat messages, every order in the list gets its own
							// notification.
							regetOrderInfoContent(shop_id,order_id);
							
							String content=tmp.getString("user")+"："+"商家“"+tmp.getString("shop_name")+"”"+refuse+"您的￥"+tmp.getString("money")+"订单"; 
						    nf.setLatestEventInfo(getApplicationContext(), "订单状态提醒", content,contentIntent);
						    nf.tickerText = "订单状态提醒";
							
							notifyId= (notifyId+1)%10000;
							manager.notify(notifyId, nf);
						}
					}

				}
				
				// 存入最新的 last_time
				selnotiaDb.forceSaveKeyValue("last_order_time", ""+iDbLastTime, "");
				
			}

		}catch(Exception ex){
			MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
		}
		
	}
	
	public void dealChangedStatus(JSONObject json){
		//如果返回的是有效数据
		if( json != null ){
			try{
				boolean ret = json.getBoolean("ret");
					 
				// ret false means the server reports an error; its msg is logged and nothing is
				// fetched.
				if( !ret ){
					MyLog.d(tag,"dealChangedStatus json,get msg:"+json.getString("msg"));
					return;
				}
				
				// getBoolean throws on a missing key, so a response without recv_msg also skips
				// the order check by way of the catch.
				if( json.getBoolean("recv_msg" ) ){
					recvMsg();
				}
				
				if( json.getBoolean("order_notice") ){
					recvNewOrder();
					
				}

			}catch(Exception ex){
				MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
			}

		}
		
	}
	
	public void getShopStatus(){

		// Timeouts are set on the shared httpAsyn before each request.
		httpAsyn.HTTP_DATA_TIMEOUT = dataTimeout;
		httpAsyn.HTTP_TIMEOUT = connectTimeout;
		
		// Reloads the URL and retries loading the uid from the db each round.
		getStatusUrl();
		httpAsyn.getJsonByPostFunc( user_status_url, new HttpAsynCallback(){
			public void dealWithData(JSONObject json){
				MyLog.d(tag,"recv-json:"+json);
				dealChangedStatus(json);
					
				boolean bSleep = false;

				try{

					// Only these two messages count as network failures and trigger the doubling
					// wait: 5000, 10000, 20000 ms and so on, until 2,560,000 is capped to
					// 1,800,000. A response without msg throws here and skips both waits.
					if( json != null && (json.get("msg").equals( "网络繁忙" ) || json.get("msg").equals( "无法联网" )) ){
						MyLog.d(tag,"connect timeout , sleep "+nowSleepTimeout+" sec");
						Thread.sleep(nowSleepTimeout);
						nowSleepTimeout = nowSleepTimeout*2;
						// control the max sleep time
						nowSleepTimeout = nowSleepTimeout >= maxSleepTimeout ? maxSleepTimeout : nowSleepTimeout;
						bSleep = true;
					}else{
						// Any other answer resets the wait to its minimum.
						nowSleepTimeout = minSleepTimeout;
						MyLog.d(tag,"can connect to network.reset the nowSleepTime:"+nowSleepTimeout);
					}

					/* 网络通畅时，不会休眠，为防止其他错误比如json数据不正确导致while，所以也休眠一段时间 */
					if( json == null || (!json.getBoolean("ret") && (!bSleep )) ){
						MyLog.d(tag,"data timeout or req param error, sleep "+minSleepTimeout+" sec");
						Thread.sleep(minSleepTimeout);
					}

				}catch(Exception ex){
					MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():"null"));
				}
				
        		// Outside the try, so the next status request starts even when the handling above
        		// threw, which keeps the loop going.
        		new ShopStatusThread().start();
			}
		}, new Object[]{"phone_uid",phone_uid});  		
	}
	
	class ShopStatusThread extends Thread{
		public void run(){
			getShopStatus();
			try{
				// This pause comes after getShopStatus returns and holds only this thread.
				sleep(3000);
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * 接收订单线程，不断的检查是否有新订单或者新消息
	 * @ClassName: ShopNoticeRecvThread 
	 *
	 */
	class ShopNoticeRecvThread extends Thread{
		public void run(){
			// Polls until the service is destroyed.
			do{
				try{
					// Sleeps first, so this thread's first poll comes ten minutes after start;
					// InitThread covers startup.
					sleep(10*60*1000);
				}catch(Exception ex){
				}
				// Reached after a normal wake-up or after the interrupt from onDestroy.
				if( bStopped ){
					break;
				}
				recvMsg();
				recvNewOrder();
			}while(true);
		}
	}
	
	/**
	 * 启动时先收取一次消息和订单
	 *
	 */
	class InitThread extends Thread{
		public void run(){
			recvMsg();
			recvNewOrder();
		}
	}
	

}
