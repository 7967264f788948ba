/*
 * Lets a user reset a lost password by reading a phone number and new password, checking them, and
 * posting them with device details to the server. The JSON reply arrives in a callback and is
 * handed to a Handler, which runs dealResult and hides the spinner. modUserPwd is reached from the
 * main button, the title bar's refresh action and the retry view. The bLoading flag, shared with
 * mUpdateResults, keeps one request in flight at a time. A second button opens a messaging app
 * with a prefilled help text.
 */
package selnotia.basic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.Md5Tool;
import selnotia.util.MyLog;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class UserFindPwdActivity extends SelnotiaBaseActivity {
	
	EditText phoneText = null;
	EditText pwdText = null;
	
	protected Button sendMsgBtn = null;
	
	String phone = null;
	String pwd = null;
	
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	TitleLayout titleLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both features must be requested before setContentView two lines below, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.find_pwd);
		setTitle("找回密码");

		initWidget();
		initTitleArea();
		
				
	}// onCreate
	
	void initTitleArea(){
		
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		
		titleLayout.setTitle("找回密码");
		titleLayout.setRefreshListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				modUserPwd();
				
			}
			
		});
		
		titleLayout.setVisiable(true, true, true);
		
		
	}
	
	void initWidget(){
		
		modBtn = (Button)findViewById(R.id.mod_btn);
		sendMsgBtn = (Button)findViewById(R.id.send_msg_btn);
		
		phoneText = (EditText)findViewById(R.id.phone);
		pwdText = (EditText)findViewById(R.id.pwd);
		
		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = (View)findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		
		refreshView = (View)findViewById(R.id.refresh);
		
		refreshView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				modUserPwd();
				
			}
			
		});
		
		modBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				modUserPwd(); 				
				
			}
			
		});
		
		
sendMsgBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				String msg = "管理员，我的帐号密码丢失，帐号ID:" + ibg_udid + "，请帮忙改密";
				
				// ACTION_SENDTO with an smsto URI only opens a messaging app addressed to that
				// number with sms_body prefilled; the user still has to send it.
				Intent mmsIntent = new Intent(Intent.ACTION_SENDTO, 
                        Uri.fromParts("smsto", "13900000000", null)); 
				
				mmsIntent.putExtra("sms_body", msg);
				
				startActivity(mmsIntent);				 				
				
			}
			
		});
		
		
	}// initWidget
	
	/**
	 * Reads both fields into the phone and pwd members that modUserPwd sends, and reports only the
	 * first failing check: a bad phone shows its toast and the password is not examined.
	 */
	boolean checkInput(){
		
		boolean bOk = false;

		phone = phoneText.getText().toString();
		pwd = pwdText.getText().toString();
		
		
		if( phone == null || !PhoneUserFormat.checkPhone(phone) ){
			
			Toast.makeText(this, "手机号码格式不正确！", Toast.LENGTH_SHORT).show();
		}
		else if( pwd == null || !PhoneUserFormat.checkPwd(pwd) ){
			
			Toast.makeText(this, "密码格式不正确！", Toast.LENGTH_SHORT).show();
		}
		else{
			
			bOk = true;
		}
		
		return bOk;
	}
	
	
	
	boolean bLoading = false;
	JSONObject retJson = null;
	
	final Handler updateUiHandler = new Handler();
    
	/**
	 * Clearing bLoading here rather than in modUserPwd is what allows the next request; the
	 * spinner is hidden even after a parse error, because dealResult catches it itself.
	 */
	final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	
        	dealResult();
        	
        	bLoading = false;
        	loading.setVisibility(View.GONE);
        	
        }
    };
	
	
	void modUserPwd(){
		
		if( checkInput() ){
			
			// Checked after validation, so a tap during a running request still shows format
			// toasts but sends nothing.
			if( bLoading == true )
				return;
			
			bLoading = true;
						
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			
			String url = httpUtil.getUrl(R.string.mod_user_pwd2_url); 

        	MyLog.d(tag, "url:"+ url + " imsi:" + imsi );
        	        	
        	// Called before the parameter array is built, so any device fields it updates are read
        	// afterwards.
        	getAndroidDeviceId();
        	
        	MyLog.d(tag, "imsi:"+ imsi );
        	
        	HttpAsyn asyn = new HttpAsyn(db_handler);
        	
        	// Parameters alternate key then value; the password goes out as its Md5Tool.md5_32bits
        	// digest, not as typed.
        	asyn.getJsonByPostFunc(url, 
        			new HttpAsynCallback(){
 
						@Override
						public void dealWithData(JSONObject json) {
							
							// The reply is parked in a shared field and handled by mUpdateResults
							// on updateUiHandler instead of inside this callback.
							retJson = json;
							updateUiHandler.post(mUpdateResults);
							
						} 
        		
        	        },
        	        new Object[]{
        				"phone", phone,
        				"pwd", Md5Tool.md5_32bits(pwd),
        				
        				"imsi",imsi,
        				"imei",imei,
        				"imsi",imsi,
            			"serial_num",serialNum,
            			"mac",mac,
            			"android_id",androidId,
        				"ibg_kind",ibg_kind,
        	     		"ibg_ver",ibg_ver,
        	     		"m",manufacturer,
        	     		"model", deviceModel,
        	     		"sdk_ver",sdk_ver,
        	     		"module",module        			
        		    });  
			
			
		} 
		
		
	} // modUserPwd
	
	
	void dealResult(){

		JSONObject json = retJson;
		String msg = "";
		
		try{
			// A null reply or ret false takes the failure branch; a reply lacking ret or msg
			// throws and is only printed, so neither the toast nor the failure text appears.
			if( json != null && 
				json.getBoolean("ret") == true ){
				
				Toast.makeText(this, "改密成功！", Toast.LENGTH_LONG).show();
				
				// Only success closes the screen; failure keeps it open with the retry view
				// visible.
				finish();
				
			}
			else{
				
				if( json != null ){
					msg = "原因:" + json.getString("msg");
				}
				
				msg = "" + msg;
				retText.setText("改密失败！" + msg);
				loadResultView.setVisibility(View.VISIBLE);
				
			}
			
		}catch(Exception e){
			
			e.printStackTrace();
			
		}
		
		
	} // dealResult
	
	protected Button modBtn = null;	
	
	
} // class UserFindPwdActivity
