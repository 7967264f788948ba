/*
 * Runs a text chat with a shop over UDP. onCreate loads an HTML transcript into a WebView, wires
 * the send button, logs the user in from stored or typed credentials, then opens a socket and
 * starts a receive thread. Sending works only after loginUser sets bLoginSuccess and phone_uid;
 * each message is a JSON object encoded by SelnotiaUdpProtocol and sent to the host and port read
 * from resources. RecvMsgThread blocks on the socket and hands each decoded datagram to
 * recvShopMsg, and both directions append to the shared content string. onDestroy closes the
 * socket, which ends the receive loop.
 */
package selnotia.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpGetJson;
import selnotia.http.HttpUtil;
import selnotia.udp.SelnotiaUdpProtocol;
import selnotia.util.Md5Tool;
import selnotia.util.MyLog;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import selnotia.util.TimeTool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.json.JSONObject;

public class UdpImActivity extends Activity {

	public static String tag = "ImActivity-TAG";

	protected Intent intent = null;
	protected WebView webView = null;
	/**
	 * The page is always rebuilt as head + content, and showMsg2UI keeps appending to content,
	 * which starts with the greeting.
	 */
	protected String head = "<html><body>";
	protected String content = "<div style='width:100%;text-align:left'>您好啊，有什么需要帮助的？</div>";
	protected EditText msgText = null;

	SelnotiaDb selnotiaDb;

	View loginView = null;
	AlertDialog loginDialog = null;

	String shop_id = null;
	String phone, pwd;
	TextView phoneText, pwdText;
	Button loginBtn, registBtn;
	
	String phone_uid = null;
	/**
	 * Set only by a successful loginUser; sendMsg refuses to send while it is false.
	 */
	boolean bLoginSuccess = false;
	
	InetSocketAddress serviceAddr = null;
	
	DatagramSocket clientSock = null;
	/**
	 * Created with the activity but started only in initSocket once the socket exists, because run
	 * reads clientSock immediately.
	 */
	RecvMsgThread recvThead = new RecvMsgThread();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.im_main);

		intent = getIntent();
		this.shop_id = intent.getStringExtra("shop_id");

		msgText = (EditText) findViewById(R.id.editMsg);
		webView = (WebView) findViewById(R.id.webView);

		webView.loadDataWithBaseURL(null, head + content, "text/html",
				"utf-8", null);

		selnotiaDb = new SelnotiaDb(this);

		bindButtonListener();

		// A failed login only opens the dialog; the socket and receive thread are still set up
		// afterwards.
		loginPhoneUser();
		
		initSocket();

	}

	@Override
	protected void onDestroy() {

		// Closing the socket makes the blocked receive in RecvMsgThread throw, after which
		// isClosed is true and the loop ends.
		if (clientSock != null) {
			clientSock.close();
		}
		super.onDestroy();
	}

	protected void bindButtonListener() {

		Button sendBtn = (Button) findViewById(R.id.sendMsg);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String msg = msgText.getText().toString();

				// The text is echoed on the right and cleared only when sendMsg reports success,
				// so a failed send keeps what was typed.
				if (sendMsg(msg)) {

					Toast.makeText(UdpImActivity.this, msg, Toast.LENGTH_SHORT)
							.show();
					
					showMsg2UI(msg, "right");
					msgText.setText("");
				}
						
			}

		});
	}

	void initSocket() {

		try {

			this.clientSock = new DatagramSocket();
			clientSock.setReuseAddress(true);
		
			String host = getResources().getString(R.string.udp_service_host);
			// A non-numeric port string throws here, is caught below, and leaves the receive
			// thread unstarted.
			int port = Integer.parseInt(getResources().getString(
					R.string.udp_service_port));

			// 服务端地址
			serviceAddr = new InetSocketAddress(host, port);

			recvThead.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	void showMsg2UI(String msg, String align) {

		if (align != null) {

			// Escapes markup characters so that message text is shown literally rather than parsed
			// as HTML.
			String safeMsg = TextUtils.htmlEncode(msg);

			// Incoming "left" messages get the timestamp in front and black text; any other
			// alignment puts it after and uses blue, e.g. "hi" on the right becomes "hi[time]".
			String gMsg = align.equals("left") ?
							"[" + TimeTool.getNowTime() + "]" + safeMsg :
							safeMsg + "[" + TimeTool.getNowTime() + "]";
							
			String gClr = align.equals("left") ?
					         "#000000" : "blue";
						
			content += "<div style='width:100%;text-align:" + align + ";color:" +gClr + "'>" 
						+ gMsg + "</div>";
			// The whole page is reloaded for every message, so the cost grows with the length of
			// the transcript.
			webView.loadDataWithBaseURL(null, head + content, "text/html",
					"utf-8", null);
			
		}
		
	}

	boolean sendMsg(String content) {

		if(!this.bLoginSuccess){
			
			Toast.makeText(this, "尚未登录小秘书帐号，请先登录", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		try {

			JSONObject json = new JSONObject();
			json.put("msg", content);
			json.put("phone_uid", this.phone_uid);
			// String concatenation turns a missing shop_id into the text "null" rather than a JSON
			// null.
			json.put("shop_id", this.shop_id+"");
			json.put("kind", "shop_im");

			byte[] sendBuff = SelnotiaUdpProtocol.encodeJsonPkg(json.toString());

			DatagramPacket sendPkg =
					new DatagramPacket(sendBuff,
							  sendBuff.length, serviceAddr);
			
			// UDP gives no delivery confirmation, so returning true means only that the datagram
			// was handed to the socket.
			clientSock.send(sendPkg);

			return true;

		} catch (Exception ex) {
			
			// Also reached when initSocket failed and clientSock or serviceAddr is still null.
			Toast.makeText(this, "发送失败，原因：系统繁忙！", Toast.LENGTH_SHORT).show();
			MyLog.d(tag, ex.getLocalizedMessage() + "");

		}

		return false;

	}
	

	boolean checkAndLoginPhoneUser() {

		phone = phoneText.getText().toString();
		pwd = pwdText.getText().toString();

		// Both format checks must pass before the network login; the values stay in the phone and
		// pwd fields, which loginUser and saveLoginInfo read.
		if (phone == null || !PhoneUserFormat.checkPhone(phone)) {

			Toast.makeText(this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (pwd == null || !PhoneUserFormat.checkPwd(pwd)) {

			Toast.makeText(this, "密码格式不正确！", Toast.LENGTH_SHORT).show();
			return false;
		}

		return loginUser();

	}

	void saveLoginInfo() {

		// Stored so that loginPhoneUser can log in without the dialog on the next start.
		selnotiaDb.saveKeyValue("user-phone", phone, "");
		selnotiaDb.saveKeyValue("user-pwd", pwd, "");
	
	}

	boolean loginUser() {

		// 调用webserver
		HttpUtil httpUtil = new HttpUtil(this);

		// The password is not sent as typed but passed through Md5Tool.md5_32bits and placed in
		// the query string next to the phone.
		String url = httpUtil.getUrl(R.string.phone_user_login_url) + "?phone="
				+ phone + "&pwd=" + Md5Tool.md5_32bits(pwd);

		JSONObject json = HttpGetJson.getJson(url);

		try {

			// A null response or "ret" false counts as failure; a missing "ret" or "phone_uid" key
			// throws, is logged, and yields false.
			if (json != null && json.getBoolean("ret")) {

				Toast.makeText(this, "登录成功！", Toast.LENGTH_SHORT).show();

				saveLoginInfo();

				this.phone_uid = json.getString("phone_uid");
				bLoginSuccess = true;

				return true;

			} else {

				Toast.makeText(
						this,
						"登录默认用户失败！"
								+ (json != null ? "原因：" + json.getString("msg")
										: ""), Toast.LENGTH_SHORT).show();
				return false;
			}
		} catch (Exception ex) {

			MyLog.d(tag, ex.getLocalizedMessage() + "");
		}

		return false;
	}

	void getLoginViewWidget() {

		phoneText = (TextView) loginView.findViewById(R.id.phone);
		pwdText = (TextView) loginView.findViewById(R.id.pwd);

		loginBtn = (Button) loginView.findViewById(R.id.login_btn);
		registBtn = (Button) loginView.findViewById(R.id.regist_btn);

		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The dialog stays open on failure so the user can correct the input.
				if (checkAndLoginPhoneUser()) {

					loginDialog.dismiss();
				}
			}

		});

		registBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Registration replaces this screen: the dialog is dismissed and this activity
				// finished.
				Intent intent =
						new Intent(UdpImActivity.this, UserRegistActivity.class);

				UdpImActivity.this.startActivity(intent);
				loginDialog.dismiss();
				finish();
				
			}

		});

	}

	void loginPhoneUser() {

		phone = selnotiaDb.queryOnlyValue("user-phone");
		pwd = selnotiaDb.queryOnlyValue("user-pwd");

		// Short-circuit evaluation runs loginUser only when both stored values exist; otherwise
		// the dialog opens prefilled with whatever was stored.
		if (phone == null || pwd == null || !loginUser()) {

			loginDialog = new AlertDialog.Builder(this).create();

			loginView =
					LayoutInflater.from(this).inflate(R.layout.user_login,
							null);
			getLoginViewWidget();

			phoneText.setText(phone == null ? "" : phone);
			pwdText.setText(pwd == null ? "" : pwd);

			loginDialog.setTitle(getResources().getString(R.string.login_user_tip));
			loginDialog.setView(loginView);
			loginDialog.show();

		}
	}

	void recvShopMsg(String jsonStr){
		
		if(jsonStr != null){
			
			try{
				
				JSONObject json = new JSONObject(jsonStr);
				
				String kind = json.getString("kind");
				
				// Only "shop_im" messages are shown; other kinds are ignored silently.
				if(kind != null && kind.equals("shop_im")){
					
					final String msg = json.getString("msg");
					
					// called from the receive thread; views must be updated on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMsg2UI(msg, "left");
						}
					});
					
				}
			
			}catch(Exception ex){
				
				MyLog.d(tag, ex.getLocalizedMessage() + "");
			}
			
		}
		
	}
	
	class RecvMsgThread extends Thread {

		@Override
		public void run() {

			// One 2048-byte buffer is reused for every datagram, and receive truncates anything
			// longer.
			byte[] recvBuff = new byte[2048];
			DatagramPacket recvPkg =
					new DatagramPacket(recvBuff, recvBuff.length);

			while (!clientSock.isClosed()) {
				try {

					
					clientSock.receive(recvPkg);
					
					MyLog.d("tag", "get client msg!");

					String jsonStr=SelnotiaUdpProtocol.decodeJsonPkg(recvPkg.getData());
					
					MyLog.d("tag", "get client msg!---msg:"+jsonStr);
					
					recvShopMsg(jsonStr);
					
				} catch (Exception ex) {

					// Errors are logged and the loop continues; once the socket is closed, the
					// isClosed check ends it.
					MyLog.d(tag, ex.getLocalizedMessage() + "");
				}
			}

		}
	}
	
}
