/*
 * Edits the signed-in user's data in two independent forms: name and phone, and a change from an
 * old to a new password. The form buttons and the retry actions lead to modUserInfo or modUserPwd,
 * which read every input, validate, and post to the server. The reply is parked in retJson and
 * processed by a Runnable on updateUiHandler that also clears the shared bLoading flag. lastOp
 * records which operation last started, so retry repeats it. On success the new values go to
 * SelnotiaDb, with name and phone also saved in SharedPrefUtils; onCreate asks the user to log in
 * or register when no user name is stored.
 */
package selnotia.basic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.eltevio.seldefen.activity.LoginActivity;
import com.eltevio.seldefen.activity.RegisterActivity;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import de.greenrobot.event.EventBus;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.Md5Tool;
import selnotia.util.MyLog;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class UserInfoActivity extends SelnotiaBaseActivity {

	protected Button modInfoBtn = null;
	protected Button modPwdBtn = null;
	protected Button cancelBtn1 = null;
	protected Button cancelBtn2 = null;
	
	protected EditText nameText = null;
	protected EditText phoneText = null;
	protected EditText pwdText = null;
	protected EditText newPwdText1 = null;
	protected EditText newPwdText2 = null;
	
	protected SelnotiaDb selnotiaDb = null;
	
	protected String name = null;
	protected String phone = null;
	protected String pwd = null;
	protected String new_pwd1 = null;
	protected String new_pwd2 = null;
	
	protected Intent intent = null;
	
	double gps_lng = 0;
	double gps_lat = 0;
	
	SelnotiaApplication app = null;
	
	LinearLayout loading = null;
	TextView loadText = null;
	View loadResultView = null;
	TextView retText = null;
	View refreshView = null;
	
	/**
	 * Stays 0 until a request starts, then becomes 1 for profile or 2 for password; the retry
	 * handlers treat every value but 1, including the initial 0, as a password change.
	 */
	int lastOp = 0;
	
	TitleLayout titleLayout = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_info);
		// This local CustomTitleLayout is separate from the titleLayout field, which initTitleArea
		// fills from R.id.title_area.
		CustomTitleLayout titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
		titleLayout.setTitleText("修改个人信息");
		// Inflated without a parent and added to the title's right area below, giving the same
		// retry as refreshView.
		LinearLayout refreshBtn = (LinearLayout) getLayoutInflater().inflate(R.layout.msg_refresh_btn, null);
		refreshBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (lastOp == 1) {
					modUserInfo();
				} else {
					modUserPwd();
				}

				// Runs even when validation failed and no request started.
				loading.setFocusable(true);
				loading.requestFocus();

			}

		});
		titleLayout.getRightExpandLL().addView(refreshBtn);

		// Must exist before any success path reaches saveUserInfo or savePwdInfo.
		selnotiaDb = new SelnotiaDb(this);

		intent = getIntent();

		initWidget();
		initTitleArea();
		
		// Needs nameText and phoneText from initWidget, so it must follow it; checkLogin runs
		// last, after the form is filled.
		getUserInfoOldValue();
		
		bindButtonListener();
		
		checkLogin();

	}
	
	void initTitleArea(){
		
		titleLayout = (TitleLayout)findViewById(R.id.title_area);
		
		titleLayout.setTitle("修改个人信息");
		titleLayout.setRefreshListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if( lastOp == 1 )
					modUserInfo();
				else
					modUserPwd();
				
				loading.setFocusable(true);
				loading.requestFocus();
				
			}
			
		});
		
		titleLayout.setVisiable(true, false, true);
		
	} // initTitleArea

	void initWidget(){
		
		
		nameText = (EditText)findViewById(R.id.name);
		phoneText = (EditText)findViewById(R.id.phone);
		pwdText = (EditText)findViewById(R.id.old_pwd);
		newPwdText1 = (EditText)findViewById(R.id.new_pwd1);
		newPwdText2 = (EditText)findViewById(R.id.new_pwd2);
		modInfoBtn = (Button)findViewById(R.id.mod_info_btn);
		modPwdBtn = (Button)findViewById(R.id.mod_pwd_btn);
		
		cancelBtn1 = (Button)findViewById(R.id.cancel_1);
		cancelBtn2 = (Button)findViewById(R.id.cancel_2);
		
		loading = (LinearLayout)findViewById(R.id.loading);
		loadText = (TextView)findViewById(R.id.loadText);
		loadResultView = (View)findViewById(R.id.load_result);
		retText = (TextView)findViewById(R.id.ret_info);
		
		refreshView = (View)findViewById(R.id.refresh);
		
		refreshView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if( lastOp == 1 )
					modUserInfo();
				else
					modUserPwd();

				loading.setFocusable(true);
				loading.requestFocus();
				
			}
			
		});
		
		
	} // initWidget
	
	void getUserInfoOldValue(){
		
		// Missing stored values become empty strings so the edit fields never receive null;
		// onActivityResult calls this again after login or registration.
		name = SharedPrefUtils.getInstance().getUserName();
		phone = SharedPrefUtils.getInstance().getPhoneNum();
		
		name = ((name == null) ? "" : name);
		phone = ((phone == null) ? "" : phone);
		
		nameText.setText(name);
		phoneText.setText(phone);
		
	} // getUserInfoOldValue
	
	void bindButtonListener(){
		
		modInfoBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				modUserInfo();
				
			}
			
		});

		modPwdBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				modUserPwd();
				
			}
			
		});
		
		cancelBtn1.setOnClickListener(cancelListener);
		cancelBtn2.setOnClickListener(cancelListener);
		
	}  // bindButtonListener
	
	/**
	 * Validates the phone and name members, so getInputValue must run first; phone is checked
	 * before name and only one toast shows.
	 */
	boolean checkModInfoInput(){
		
		boolean bOk = false;
		
		if( phone == null || !PhoneUserFormat.checkPhone(phone) ){
			
			Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
		}
		else if( !PhoneUserFormat.checkName(name) ){
			
			Toast.makeText(this, "用户称呼格式错误！", Toast.LENGTH_SHORT).show();
		}
		else{
			bOk = true;
		}
		
		return bOk;
		
	} // checkModInfoInput
	
	/**
	 * All three passwords must pass checkPwd before the match test, so a format error is reported
	 * instead of a mismatch.
	 */
	boolean checkModPwdInput(){
		
		boolean bOk = false;
		
		if( !PhoneUserFormat.checkPwd(pwd) ||
			!PhoneUserFormat.checkPwd(new_pwd1) || 
			!PhoneUserFormat.checkPwd(new_pwd2) ){
			
			Toast.makeText(this, "密码格式错误！", Toast.LENGTH_SHORT).show();
		}
		else if( !new_pwd1.equals(new_pwd2) ){
			
			Toast.makeText(this, "新密码输入不一致！", Toast.LENGTH_SHORT).show();
		}
		else{
			bOk = true;
		}
		
		return bOk;
	} // checkModPwdInput
	
	
	
	void getInputValue(){
		
		// Name and phone are trimmed, passwords taken as typed, so spaces in a password count.
		name = nameText.getText().toString().trim();
		phone = phoneText.getText().toString().trim();
		pwd = pwdText.getText().toString();
		new_pwd1 = newPwdText1.getText().toString();
		new_pwd2 = newPwdText2.getText().toString();
		
	} // getInputValue
	
	
	Button.OnClickListener cancelListener = new Button.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			
				Intent i = new Intent();
				i.putExtra("cancel", true);
				
				// Result code 0 is the value of Activity.RESULT_CANCELED; both success paths also
				// return 0, so callers tell them apart by the cancel or edit extra.
				setResult(0, i);
				finish();
			
		}
    	
    }; // cancelListener 
	
	
	void saveUserInfo(){		
		
		// Stores the validated name and phone in both the database and SharedPrefUtils, then posts
		// a PindaoListEvent and a LoginStatusEvent on the default EventBus for any subscribers.
		selnotiaDb.forceSaveKeyValue("user-name", name, "");
		selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
		
		SharedPrefUtils.getInstance().putUserName(name);
		SharedPrefUtils.getInstance().putPhoneNum(phone);
		EventBus.getDefault().post(new PindaoListEvent("pin_dao_refresh"));
		EventBus.getDefault().post(new LoginStatusEvent());
		
		
	} // saveUserInfo
	
	final Handler updateUiHandler = new Handler();
    
	final Runnable mUpdateModInfoResults = new Runnable() {
        public void run() {
        	
        	dealModInfoResult();
        	
        	// Cleared only after the reply is handled; the spinner hides whether or not
        	// dealModInfoResult caught an exception.
        	bLoading = false;
        	loading.setVisibility(View.GONE);
        	
        }
    };
    
    /**
     * Shared by both operations: a profile request in flight also blocks a password request and
     * the reverse, and retJson holds whichever reply came last.
     */
    boolean bLoading = false;
    JSONObject retJson = null;

	
	void modUserInfo(){
		
		getInputValue(); 
		
		if( checkModInfoInput() ){
			
			// Checked after validation, so format toasts still appear while a request is running.
			if( bLoading == true )
				return;
			
			bLoading = true;
			// Set only once a request actually starts, so a failed validation does not change what
			// retry repeats.
			lastOp = 1;
			
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			loading.setFocusableInTouchMode(true);
			loading.setFocusable(true);
			loading.requestFocus();
			
			String url = httpUtil.getUrl(R.string.mod_user_info_url); 
        	
        	HttpAsyn asyn = new HttpAsyn(db_handler);
        	
        	// Parameters alternate key then value, with session_id and ibg_udid from the base
        	// class sent beside the edited fields.
        	asyn.getJsonByPostFunc(url, 
        			new HttpAsynCallback(){
 
						@Override
						public void dealWithData(JSONObject json) {
							retJson = json;
							updateUiHandler.post(mUpdateModInfoResults);
						}
        		
        	        },
        	        new Object[]{
        				"phone", phone,
        				"name",name,
        	     		"phone_uid",ibg_udid,
        	     		"s_id",session_id,
        	     		"s_udid", ibg_udid
        	     		
        		}); 
			
			
		} 
		
	} // modUserInfo
	
	
	void dealModInfoResult(){
		
		JSONObject json = retJson;
		String msg = null;
		
		try{
			// ret must be true; a null reply gets the busy reason, while a reply lacking ret or
			// msg throws and is only printed, so no message appears.
			if( json != null && 
				json.getBoolean("ret") == true ){
				
				//保存个人信息
				
				Toast.makeText(this, "个人资料修改成功！", Toast.LENGTH_SHORT).show();
				
				// Saves the validated member values, not a fresh read of the fields.
				saveUserInfo();
				
				Intent i = new Intent();
				i.putExtra("edit", true);
				
				// The screen stays open after success; only the result for its eventual close is
				// set.
				setResult(0, i);
			}
			else{
				
				msg = (json!= null) ? ("原因：" + json.getString("msg")) : "原因：系统繁忙";
				retText.setText("修改个人资料失败！" + msg);
				loadResultView.setVisibility(View.VISIBLE);
				
			}
			
		}catch(Exception e){
			
			e.printStackTrace();
			
		}
		
		
	} // dealModInfoResult
	
	
	final Runnable mUpdateModPwdResults = new Runnable() {
        public void run() {
        	
        	dealWithModPwdResult();
        	
        	bLoading = false;
        	loading.setVisibility(View.GONE);
        	
        }
    };
    
    void dealWithModPwdResult(){
    	
    	
		JSONObject json = retJson;
		String msg = null;
		
		try{
			if( json != null && 
				json.getBoolean("ret") == true ){
				
				//保存个人信息
				
				Toast.makeText(this, "修改密码成功！", Toast.LENGTH_SHORT).show();
				
				savePwdInfo();
				
				Intent i = new Intent();
				i.putExtra("edit", true);
				
				setResult(0, i);
			}
			else{
				
				msg = (json != null) ? ("原因：" + json.getString("msg")) : "原因：系统繁忙";
				retText.setText("修改密码失败！" + msg);
				loadResultView.setVisibility(View.VISIBLE);
				
			}
			
		}catch(Exception e){
			
			// Same outcome as the profile path: no toast and no failure text, only a log line.
			MyLog.d(tag, ""+ ((e!=null) ? e.getLocalizedMessage() : "null"));
			
		}
 	
    } // dealWithModPwdResult
	
	
	void savePwdInfo(){		
		 
		// Only the digest of the new password is stored, the same value sent as new_pwd.
		String enc_pwd = Md5Tool.md5_32bits(new_pwd1);
		
		selnotiaDb.forceSaveKeyValue("user-pwd", enc_pwd, "");
		
	} // savePwdInfo 
	
	
	void modUserPwd(){
		
		getInputValue();
		
		if( checkModPwdInput() ){
			
			if( bLoading == true )
				return;
			
			bLoading = true;
			lastOp = 2;
			
			loading.setVisibility(View.VISIBLE);
			loadResultView.setVisibility(View.GONE);
			loading.setFocusableInTouchMode(true);
			loading.setFocusable(true);
			loading.requestFocus();
			
			String url = httpUtil.getUrl(R.string.mod_user_pwd_url); 
        	
        	HttpAsyn asyn = new HttpAsyn(db_handler);
        	
        	// Old and new passwords are sent as Md5Tool.md5_32bits digests; new_pwd2 serves only
        	// the match check.
        	asyn.getJsonByPostFunc(url, 
        			new HttpAsynCallback(){
 
						@Override
						public void dealWithData(JSONObject json) {
							
							retJson = json;
							updateUiHandler.post(mUpdateModPwdResults);
							
						} 
        		
        	        },
        	        new Object[]{
        				"pwd", Md5Tool.md5_32bits(pwd),
        				"new_pwd", Md5Tool.md5_32bits(new_pwd1),
        				
        	     		"phone_uid",ibg_udid,
        	     		"s_id",session_id,
        	     		"s_udid", ibg_udid
        	     		
        		}); 
			
			
		} 
		
	} // modUserPwd
	
	
	void checkLogin(){
		
		// The value checked is the stored user name; the whole builder chain below is the if's
		// single statement, so the dialog appears only when that name is null or empty.
		String phone = SharedPrefUtils.getInstance().getUserName();
		if( phone == null || phone.length() <= 0 )
		
		new AlertDialog.Builder(this)
		.setTitle("您未登录帐户")   
		.setMessage("1、您已经注册周百通，请登录。\n2、未注册帐户，请花1分钟即可完成注册。\n\n周百通，周边生活百事通，你的生活管家。欢迎你注册周百通帐号！")  
		
		.setPositiveButton("注册", 
					new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int which) {
            	
            	Intent i = new Intent(UserInfoActivity.this, RegisterActivity.class);
    			// Register and login both use request code 1, which onActivityResult answers by
    			// reloading the stored values.
    			startActivityForResult(i, 1);
            	
            }
        }) 
		
		.setNeutralButton("登录",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	Intent i = new Intent(UserInfoActivity.this, LoginActivity.class);
						startActivityForResult(i, 1);
                    	
                    }
                    
		})
		
		.setNegativeButton("取消", 
                new DialogInterface.OnClickListener() {
                    // Does nothing itself; the dialog closes and the form stays as loaded.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    }
        })
        
		.create().show();   

 
	}// checkLogin
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if( data != null ){			
			MyLog.d("dbg", "onActivityResult: req:" + requestCode + " ret:" + resultCode + " intent:" + data );
		}
			
		// Reloads for code 1 whatever resultCode or data hold, so even a cancelled login refreshes
		// the fields from SharedPrefUtils.
		if( requestCode == 1 ){				
			getUserInfoOldValue();
		}
		
	} // onActivityResult

} // class UserInfo
