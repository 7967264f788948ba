/*
 * Shows a text chat between this device and one shop in a WebView, whose page is rebuilt from the
 * content string after every message. onCreate reads the shop from the launch intent, starts
 * SelnotiaMsgService, registers a receiver for shop message broadcasts and then calls recvMsg,
 * which reloads the history from SelnotiaDb. Sending saves the message locally, passes a JSON
 * payload to the service and appends the message on the right. recvMsg sets the application key
 * "shop_im:"+phone_uid to "yes", and onDestroy sets it back to null.
 */
package selnotia.basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.tcp.SelnotiaMsgService;
import selnotia.util.MyLog;
import selnotia.util.ResultMap;
import selnotia.util.TimeTool;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONObject;

public class ImActivity extends SelnotiaBaseActivity {
	public static String tag="ImActivity-TAG";
	private static final String ACTION="com.selnotia.user.shop_im_msg"; //商家信息接收广播动作

	protected Intent intent=null;
	protected WebView webView=null;
	
	protected String head="<html><body>";
	protected String content="";
	int iMsgCnt=20;

	protected EditText msgText=null;
	
	SelnotiaDb selnotiaDb=null;
	
	String shop_id=null;
	String phone_uid=null;
	
	SelnotiaApplication selnotiaApp=null;

	BroadcastReceiver receiver=new MyBroadcastReceiver();
	
	class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.d(tag,"into BroadcastReceiver-onReceive");
			
			// Broadcasts for other shops are ignored. For this shop the whole list is reloaded
			// from the database, so no extra other than shop_id is read here.
			if(shop_id.equals(intent.getStringExtra("shop_id"))) {
				recvMsg(intent);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.im_main);
		
		intent=getIntent();
		shop_id=intent.getStringExtra("shop_id");
		phone_uid=intent.getStringExtra("phone_uid");
		// The uid passed in the intent is replaced by ibg_udid from the base activity, so the
		// service, the database queries and the application key all use that value.
		phone_uid=ibg_udid;
		// The service keeps the replies under this uid.
		startService(new Intent(this, SelnotiaMsgService.class).putExtra("phone_uid", phone_uid));

		msgText=(EditText)findViewById(R.id.editMsg);
		webView=(WebView)this.findViewById(R.id.webView);
		webView.loadDataWithBaseURL(null, head+content, "text/html","utf-8",null);
		
		selnotiaDb=new SelnotiaDb(this);
		
		bindButtonListener();
		
		selnotiaApp=(SelnotiaApplication)getApplication();
		
		bindBroadcastReceiver();
		
		// Renders the stored history once at start; later calls come from the receiver.
		recvMsg(intent);
	}
	
	protected void bindButtonListener(){
		Button sendBtn=(Button)findViewById(R.id.sendMsg);
		sendBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String msg=msgText.getText().toString();
				if(sendMsg(msg)){
					// Passed as seconds because showMsg2UI multiplies by 1000: 5123 ms gives "5",
					// which is shown as 5000 ms.
					showMsg2UI(msg,"right",""+Calendar.getInstance().getTimeInMillis()/1000);
					msgText.setText("");
				}
			} 
		});
	}
	
	   //绑定广播接收器，接收新推送过来的消息
    void bindBroadcastReceiver(){
    	IntentFilter filter = new IntentFilter (ACTION);
    	registerReceiver(receiver, filter);
    }
	
	@Override
	public void onDestroy() {
		// Resets the key that recvMsg set to "yes", before the receiver is unregistered.
		selnotiaApp.put("shop_im:"+phone_uid, null);
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	void showMsg2UI(String msg,String align,String save_time){
		// A null align draws nothing. save_time must be a decimal string of seconds, or parseLong
		// throws.
		if(align!=null){
			long time=Long.parseLong(save_time)*1000;

			String simpleTimeStr=TimeTool.getSimpleTimeStr(time);
			
			//消息内容按纯文本显示
			String safeMsg=(msg!=null?TextUtils.htmlEncode(msg):null);
			// Own messages ("right") get the time after the text, and shop messages get it before.
			msg=align.equals("left")?"["+simpleTimeStr+"]"+safeMsg:safeMsg+"["+simpleTimeStr+"]";
			String color=(align.equals("left")?"#000000":"blue");
			
			// content only grows and the whole page is reloaded each time, so showing n messages
			// loads the page n times.
			content=content+"<div style='width:100%;text-align:"+align+";color:"+color+"'>"+msg+"</div>";
			webView.loadDataWithBaseURL(null,head+content, "text/html","utf-8",null);
		}
	}
	
	/**
	 * Returns false and shows a toast for null or empty text. Otherwise it returns true once the
	 * message is saved and the service is asked to send it, or false if either step throws.
	 */
	boolean sendMsg(String msg){
		boolean ret=false;
		if(msg==null || msg.length()==0){
			Toast.makeText(this, "发送内容不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject json=new JSONObject();
				json.put("msg", msg);
				json.put("shop_id", ""+shop_id);
				json.put("phone_uid", phone_uid);
				json.put("kind", "shop_im");
				json.put("to", "client");
				// Saved with sender "user" before the service is started, so recvMsg later draws
				// it on the right whatever the service does with it.
				selnotiaDb.saveMsg(shop_id,phone_uid, msg,"user" ,"", "");
				
				Intent intent = new Intent(this, SelnotiaMsgService.class);
				intent.putExtra("json", json.toString());
				intent.putExtra("op", "shop_im_send");
				startService(intent);
				
				ret=true;
			} catch (Exception ex) {
				ret=false;
				Toast.makeText(this, "发送失败，原因：系统繁忙！", Toast.LENGTH_SHORT).show();
				MyLog.d(tag,ex.getLocalizedMessage());
			}
		}
		
		return ret;
	}

	void recvMsg(Intent intent){
		MyLog.d(tag,"into recvMsg,intent="+intent);

		if(intent!=null){
			selnotiaApp.put("shop_im:"+phone_uid, "yes");
			
			// Cleared so each call redraws the list instead of appending duplicates.
			content="";
			Vector<ResultMap> list=selnotiaDb.getMsgList(shop_id,phone_uid, 0, 20);
			
			MyLog.d(tag,"msg-list-size:"+(list!=null?list.size():0));
			if(list!=null && list.size()>0){
				for(int i=0;i<list.size();i++){
					ResultMap info=list.get(i);
					if(info!=null){
						String from=info.getString("from");
						String msg=info.getString("msg");
						// Rows from "user" go right; any other sender, including null, goes left.
						showMsg2UI(msg,(from!=null&&from.equals("user")?"right":"left"),info.getString("save_time"));
					}
				}
			}
		}
	}
}
