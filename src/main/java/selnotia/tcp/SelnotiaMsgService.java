/*
 * Keeps a TCP connection to a server whose host and port come from string resources, and turns
 * incoming JSON packets into order-status and shop-chat notifications or in-app broadcasts.
 * onCreate starts a thread that retries the connection every 5 s, a timer that sends a keepalive 2
 * s later and then every ten minutes, and one shared Notification. After the first successful
 * connect, a receive thread reads and decodes packets and hands them to HandlePkg and
 * HandleShopImMsg. Outgoing packets go through sendPkg, which shares the object lock with
 * readConfig2Init so writes and reconnects do not interleave. bInitSuccess marks a usable socket,
 * and a failed write or end of stream clears it so the next caller reconnects.
 */
package selnotia.tcp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import selnotia.basic.ImActivity;
import selnotia.basic.MyOrderInfoActivity;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.udp.SelnotiaUdpProtocol;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SelnotiaMsgService extends Service {
    
    public static String tag = "SelnotiaMsgService-TAG";
    
    String serviceHost = null;
    int servicePort =0;
    InputStream input = null;
    OutputStream output = null;
    /**
     * Used in milliseconds as both the connect timeout and the read timeout. A read that waits
     * longer than 10 s throws, and the receive loop logs it and tries again.
     */
    public static int timeout = 10000;
    
    /**
     * sendPkg writes only while this is true and clears it on a write failure, which makes
     * readConfig2Init reconnect.
     */
    boolean bInitSuccess =false;
    
    /**
     * Volatile so that the worker loops see the value onDestroy sets on the main thread.
     */
    volatile boolean bStopped = false;
    
    final private static String SHOP_IM_ACTION = "com.selnotia.user.shop_im_msg";

    /**
     * Accepted from onStart only when numeric. No keepalive packet is built until it is set.
     */
    String phone_uid = null;
    String session_id = null;
    
    Socket socket = null;
    
    Timer keepTimer = new Timer();
    /**
     * Started by readConfig2Init after the first successful connect, not in onCreate.
     */
    RecvPkgThread recvThread = new RecvPkgThread();
    ConectSocketInitThread initSockThread = new ConectSocketInitThread();
    
    /**
     * Stays null until phone_uid is valid. While connected, sendPkg only logs a null packet and
     * sends nothing.
     */
    byte [] keepAlivePkg = null;
    
    /**
     * Reset at the start of each recvPkg call, so it holds only the bytes of the latest read.
     */
    byte [] recvPkgBuff = null;
    
    SelnotiaDb selnotiaDb = null;
    
    protected NotificationManager manager = null;
    protected PendingIntent contentIntent = null;
    protected Notification nf = null;
    protected Intent nfIntent =null;
    /**
     * Advanced as (notifyId+1)%10000, giving 1, 2, …, 9999, 0, so each alert gets a new id and
     * earlier ones stay on screen.
     */
    protected int notifyId = 0;
    
    SelnotiaApplication selnotiaApp = null;
    
    class KeepaliveTimerTask extends TimerTask {
	    /**
	     * Runs on the Timer's single thread, which can block there while sendPkg reconnects.
	     */
	    public void run(){
		    MyLog.d(tag,"KeepaliveTimerTask-run");
	        sendKeepPkg();
	    }
	}
    class RecvPkgThread extends Thread {
	    public void run(){
	    	// Each pass can block in read for up to timeout and then sleeps 1 s. A closed socket
	    	// or an interrupt ends the wait so the loop can check bStopped.
	    	while (!bStopped) {
	    	  MyLog.d(tag,"RecvPkgThread-run");
		      recvShopServicePkg();
		      try {
				  sleep(1000);
			  } catch (Exception ex) {
			      MyLog.d(tag,""+ex.getLocalizedMessage());
			  }
	    	}
	    }
	}
	
	class ConectSocketInitThread extends Thread {
	    public void run(){
	    	MyLog.d(tag,"ConectSocketInitThread-run");
	    	while (!bStopped) {
	    	
	    	  readConfig2Init();
	    	
	    	  try {
			         sleep(5000);
			  } catch (Exception ex) {
			      MyLog.d(tag,""+ex.getLocalizedMessage());
			  }
	    	}
	    	
	    }
	}
    
    @Override
    public IBinder onBind(Intent arg0) {
        
        MyLog.d(tag,"into onBind");    
        // Returning null means the service can be started but not bound.
        return null;
    }
    
    @Override
    public void onCreate(){
        
        MyLog.d(tag,"into onCreate");
        try {
		    initSockThread.start();
	    } catch (Exception ex) {
	        MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
	    }
	    
	    // First keepalive after 2000 ms, then every 10*60*1000 = 600000 ms.
	    keepTimer.schedule(new KeepaliveTimerTask(), 2000, 10*60*1000);
		
		initNotification();
		
		selnotiaDb = selnotiaDb==null ? new SelnotiaDb(this) : selnotiaDb;
    }
    
    @Override
    public void    onDestroy () {
        MyLog.d(tag,"into onDestroy!");
        // Set before the interrupts so that both loops exit after their sleep or read is broken.
        bStopped = true;
        keepTimer.cancel();
        initSockThread.interrupt();
        recvThread.interrupt();
        // Copied to a local so the check and the close act on the same object even if a reconnect
        // replaces the field.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                MyLog.d(tag,""+ex.getLocalizedMessage());
            }
        }
	    super.onDestroy();
    }
    
    @Override
	public void onStart(Intent intent, int startId){
		MyLog.d(tag,"into onStart");
		String op =null;
		// An intent without "op" carries a user id, and "shop_im_send" carries an outgoing chat
		// message.
		if (intent != null) {
		    op = intent.getStringExtra("op");
		    if (op==null) {
		        String tmp_uid = intent.getStringExtra("phone_uid");
		        if (tmp_uid!=null) {
		        	// A non-numeric value such as "abc" keeps the previous phone_uid.
		        	tmp_uid = ( tmp_uid!=null && MyFormat.isNumber(tmp_uid)) ? tmp_uid : phone_uid;
		        	phone_uid = tmp_uid;
		            MyLog.d(tag,"onStart-intent-phone-uid"+phone_uid);
		            try {
			            // Rebuilds the keepalive with the new uid and sends it once on the timer thread.
			            getKeepalivePkg();
			            keepTimer.schedule(new KeepaliveTimerTask(), 0);
			        } catch (Exception ex) {
			            MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
			        }
		        }
		    } else if (op.equals("shop_im_send")) {
		        //构造包发出去!
		        sendBackMsg(intent);
		    }
		}
	}
	
	/**
	 * Encodes the intent's "json" extra with the protocol framing and sends it through sendPkg. On
	 * any exception the message is logged and dropped.
	 */
	void sendBackMsg( Intent intent ) {
	    if (intent!=null) {
        try {
    		MyLog.d(tag, "into sendBackMsg");
    		String jsonStr = intent.getStringExtra("json");
    		MyLog.d(tag, "into sendBackMsg---json:"+jsonStr);
    		byte[] sendBackPkg = SelnotiaUdpProtocol.encodeJsonPkg(jsonStr);
    		sendPkg(sendBackPkg);
        } catch (Exception ex) {
            MyLog.d(tag,""+ex.getLocalizedMessage());
        }
	    }
	}
	
	/**
	 * Builds {"kind":"user-client-keepalive","phone_uid":…,"session_id":…}. If the uid is missing
	 * or non-numeric, the previous keepAlivePkg stays in place.
	 */
	void getKeepalivePkg(){
	        JSONObject json = new JSONObject();
        try {
		    
		    if( phone_uid!=null && MyFormat.isNumber(phone_uid) ) {
            
            json.put("kind", "user-client-keepalive");
            json.put("phone_uid", phone_uid );
            json.put("session_id", ""+session_id);
        
		    keepAlivePkg = SelnotiaUdpProtocol.encodeJsonPkg(json.toString());
		        
		    } else {
		    	MyLog.d(tag,"getKeepalivePkg and phone_uid is NULL!  phone_uid:"+phone_uid);
		    }
		    
		} catch (Exception ex) {
		    MyLog.d(tag,""+ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Called from the init thread, sendPkg and recvPkg. Being synchronized, a reconnect cannot
	 * overlap a write, and re-entry from sendPkg on the same thread is allowed.
	 */
	synchronized void readConfig2Init(){
	    
	    
	    // Connects whenever not initialized, so the 5 s retry loop does nothing while the
	    // connection is marked initialized.
	    if( !bInitSuccess && !bStopped ){
	    
    	    // Host and port are read from resources again on every attempt.
    	    serviceHost = this.getResources().getString(R.string.udp_service_host);
    	    servicePort = Integer.parseInt(this.getResources().getString(R.string.udp_service_port));
    	    
    	    MyLog.d(tag,"remoteHost:"+serviceHost+" keepalivePort:"+servicePort);
    	    
    	    try {
	    		    // The previous socket is closed before it is replaced, releasing its
	    		    // connection.
	    		    if( socket!=null ) { try { socket.close(); } catch (IOException e) { } }
	    		    socket = new Socket();  
	                InetSocketAddress addr = new InetSocketAddress(serviceHost, servicePort);  
	                socket.connect(addr, timeout);  
	                socket.setSoTimeout(timeout);  
	    		  
	    		    System.out.println("shop-msg-service start tcp-connect success! ");
	    		    
	    		    input = socket.getInputStream();
	    		    output = socket.getOutputStream();
	    		    
	    		    // Set before the keepalive is sent, because sendPkg writes only when this flag
	    		    // is true.
	    		    bInitSuccess = true;
			        
			        getKeepalivePkg();
			        
	    		    if( !recvThread.isAlive() ) {
	    		        recvThread.start();
	    		    }
	    		    sendKeepPkg();
		    
		    } catch (Exception ex) {
		       MyLog.d(tag,""+ex.getLocalizedMessage());
		    }
		}
		
		// Marks the link usable whenever the socket is connected, even if a later step of this
		// attempt threw.
		if( !bInitSuccess && socket !=null && socket.isConnected() ) {
		    bInitSuccess =true;
		}
		
	}
	
	
	/**
	 * Retries with up to three reconnects. For example, if three reconnect attempts fail, iCnt
	 * reaches 3, the loop stops and pkg is dropped. If a reconnect succeeds, the next pass writes
	 * the packet.
	 */
	synchronized void sendPkg(byte[] pkg){
		boolean notConnect;
		int iCnt =0;
		do {
		notConnect = false;
		try {
		    // A null or empty packet while connected is only logged and does not trigger a retry.
		    if (bInitSuccess && pkg!=null && pkg.length!=0) {
		        MyLog.d(tag, "send pkg!");
		        output.write(pkg,0,pkg.length);
		        output.flush();
		    } else {
		        if( !bInitSuccess ) {
		            notConnect = true;
		            readConfig2Init();
		            iCnt++;
		        } else {
		            MyLog.d(tag,"send pkg failed!bInitSuccess="+bInitSuccess+",pkg="+pkg);
		        }
		    }
		} catch(Exception ex) {
            MyLog.d(tag, ""+(ex!=null?ex.getLocalizedMessage():null));
            // Cleared so that readConfig2Init actually reconnects instead of skipping.
            bInitSuccess = false;
            notConnect = true;
            readConfig2Init();
            iCnt++;
		}
		} while( notConnect && iCnt<3);
		
	}
	
	void sendKeepPkg(){
	    sendPkg(keepAlivePkg);
	}
	
	/**
	 * Saves the message to the database, then either broadcasts it to an open chat screen or shows
	 * a notification that opens ImActivity.
	 */
	void HandleShopImMsg( JSONObject json ) {
	    try {
	    	MyLog.d(tag,"into HandleShopImMsg");
	        String shop_id = json.getString("shop_id");
	        String msg = json.getString("msg");
	        if (selnotiaDb!=null) {
	            selnotiaDb.saveMsg(shop_id,phone_uid,msg,"shop","",json.toString());
	        }
	        selnotiaApp = (SelnotiaApplication)getApplication();
	        // The application stores a value under "shop_im:"+phone_uid, for example "shop_im:42",
	        // and its presence is taken to mean the chat screen is showing.
	        String uiExists = (String)selnotiaApp.get("shop_im:"+phone_uid);
	        if( uiExists!=null ) {
	        	MyLog.d(tag,"into HandleShopImMsg-uiExist");
	            Intent msgIntent = new Intent(SHOP_IM_ACTION);
	            msgIntent.putExtra("shop_id",shop_id);
	            msgIntent.putExtra("phone_uid",phone_uid);
	            msgIntent.putExtra("msg",msg);
	            // Limits the broadcast to this app's own package.
	            msgIntent.setPackage(getPackageName());
	            sendBroadcast(msgIntent); 
	        } else {
	        	MyLog.d(tag,"into notification");
	            // contentIntent must be rebuilt before setLatestEventInfo because the Notification
	            // and its intent are shared by every alert.
	            regetImMsgContent(shop_id,phone_uid,msg);
		        String content = "来自商家的消息："+msg;
		        nf.setLatestEventInfo(getApplicationContext(), "商家信息", content, contentIntent);
		        nf.tickerText ="商家信息";
		        notifyId = (notifyId+1)%10000;
		        manager.notify(notifyId, nf);
	        }
	    } catch (Exception ex) {
	        MyLog.d(tag,""+ex.getLocalizedMessage());
	    }
	}
	
	void HandlePkg( JSONObject json ) {
		MyLog.d(tag,"into HandlePkg");
		if (json!=null ) {
		    try {
		        // getString throws when "kind" is absent, and the exception is logged. Kinds other
		        // than the two handled here are ignored.
		        String kind = json.getString("kind");
		        MyLog.d(tag,"kind:"+kind);
		        if( kind!=null ) {
		            if( kind.equals("shop_order_notice") ) {
		                // The "refuse" boolean selects the refused or accepted wording used in the
		                // text.
		                String s = json.getBoolean("refuse") ?"拒绝了":"接受了" ;
		                regetOrderInfoContent(json.getString("shop_id"), json.getString("order_id") );
		                String content = json.getString("user")+"："+"商家“"+json.getString("shop_name")+"”"+s+"您的￥"+json.getString("money")+"订单";
		                nf.setLatestEventInfo(getApplicationContext(), "订单状态提醒", content, contentIntent);
		                nf.tickerText ="订单状态提醒";
		                notifyId = (notifyId+1)%10000;
		                manager.notify(notifyId, nf);
 		            } else if (kind.equals("shop_im")) {
 		                HandleShopImMsg(json);
 		            }
		        }
		    } catch (Exception ex) {
		        MyLog.d(tag,""+ex.getLocalizedMessage());
		    }
		}
	}
	
	protected void initNotification(){
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		// One Notification object is reused for every alert. Each notify call replaces its text
		// and intent.
		nf = new Notification(R.drawable.ic_launcher, "订单状态提醒", System.currentTimeMillis());
		nf.ledARGB = 0xff00ff00;   
		nf.ledOffMS = 1000;   
		nf.ledOnMS = 300;   
		nf.defaults |= Notification.DEFAULT_LIGHTS;   
		
		// AUTO_CANCEL removes the alert when tapped, and ONLY_ALERT_ONCE keeps sound and vibration
		// from repeating on updates to the same id.
		nf.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;   
		
		nf.defaults |= Notification.DEFAULT_SOUND;
		nf.defaults |= Notification.DEFAULT_VIBRATE;
		nf.vibrate = new long[]{0,100,200,300};  
	}
	
	public void regetImMsgContent(String shop_id, String phone_uid, String msg) {
	    nfIntent = new Intent(this, ImActivity.class);   
	    nfIntent.putExtra("shop_id",shop_id);
	    nfIntent.putExtra("phone_uid",phone_uid);
	    nfIntent.putExtra("msg", msg);
	    nfIntent.putExtra("notify", true);
	    // With request code 0 and FLAG_UPDATE_CURRENT, Intent extras are not used when matching
	    // PendingIntents, so chat notifications share one PendingIntent that carries the newest
	    // extras.
	    contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
	}
	
	public void regetOrderInfoContent(String shop_id, String order_id) {
	    nfIntent = new Intent(this, MyOrderInfoActivity.class);   
	    nfIntent.putExtra("shop_id",shop_id);
	    nfIntent.putExtra("order_id", order_id);
	    nfIntent.putExtra("notify", true);
	    // Same matching as above, but per MyOrderInfoActivity, so order alerts share a separate
	    // PendingIntent.
	    contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
	}
	
	/**
	 * Reads one burst of bytes into recvPkgBuff and reconnects when the socket is disconnected or
	 * closed by the peer.
	 */
	public void recvPkg()  throws IOException {
	    recvPkgBuff = null;
	    
	    if( socket!=null && !socket.isConnected() ) {
	        bInitSuccess = false;
	        readConfig2Init();
	    }
	   
	    byte[] receiveBytes = new byte[1024];
            
        // Blocks for up to timeout. A SocketTimeoutException propagates to recvShopServicePkg.
        int len = input.read(receiveBytes);
        MyLog.d(tag,"recvPkg() read-len:"+len);
        
        // A result of -1 means the peer closed the stream, so the link is marked down and rebuilt.
        if ( len < 0 ) {
            bInitSuccess = false;
            readConfig2Init();
            return;
        }
        
        if ( len >0 ) {
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
  	        byteArray.write(receiveBytes,0,len);
  	        
  	        // a full buffer means more data may follow
  	        while( len == receiveBytes.length ) {
  	            len = input.read(receiveBytes);
  	            if ( len >0 ) {
  	                byteArray.write(receiveBytes,0,len);
  	            }
  	        }
  	        recvPkgBuff = byteArray.toByteArray();
        } 
	}
	
	/**
	 * One receive cycle: read, decode, parse and dispatch. Any exception, such as a timeout or bad
	 * JSON, is logged, and the loop calls again.
	 */
	void recvShopServicePkg() {
		try {
			
			recvPkg();
		    String jsonStr = SelnotiaUdpProtocol.decodeJsonPkg(recvPkgBuff);
		    
		    if (jsonStr!=null) {
		        JSONObject json =null;
		        json = new JSONObject(jsonStr);
		        
		        MyLog.d(tag,"jsonStr:"+json.toString());
		        
		        HandlePkg(json);
		    }
	    } catch (Exception ex) {
	        MyLog.d(tag,""+(ex!=null?ex.getLocalizedMessage():"null"));
	    }
	}
	
	
	
}
