/*
 * Resets a password using a phone number checked by SMS code. The code button validates the
 * number, asks the server whether it is registered and, on success, shows the dialog built by
 * smsAdapter. The next button validates phone, code and new password, then hands the code to
 * smsAdapter. Its verdict comes back through verifySuccess, which sends the new password and
 * closes the screen on success, or verifyFail, which stops the countdown and marks the error.
 */
package com.seldefen.app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;

import com.seldefen.app.AppContext;
import com.seldefen.app.AppException;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.User;
import com.seldefen.app.common.SMSAdapter;
import com.seldefen.app.common.StringUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

public class ForgetPasswordActivity extends BaseActivity implements SMSAdapter.SMSHandlerListener {
    private TextView timeText;
    private EditText phoneEditText;
    private EditText yzNUmEditText;
    private EditText newPwdEditText;
    private Button yzBtn;  
    private Button nextBtn;
	/**
	 * Holds the code most recently submitted for checking.
	 */
	private String verifyTextString; 
	
	private CustomTitleLayout titleLayout;
	private SMSAdapter smsAdapter;
	private EventHandler handler;
    

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_forget_password);
	}

	@Override
	protected void initViews() {
		smsAdapter = new SMSAdapter(this);
	
	    
	    titleLayout = (CustomTitleLayout)findViewById(R.id.forget_password_custom_title);
	    titleLayout.setTitleText("找回密码");
		
        phoneEditText = (EditText)findViewById(R.id.phone);
        yzNUmEditText = (EditText)findViewById(R.id.yz_num);
        newPwdEditText = (EditText)findViewById(R.id.new_pwd);
        timeText = (TextView)findViewById(R.id.yz_info);
        yzBtn = (Button)findViewById(R.id.yz_btn);      
        yzBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!smsAdapter.checkPhoneNum(getmContext(), phoneEditText.getText().toString())) {
					showToast("手机号码有误，请重新输入");
					return;
				} else {
					// A count of 0 means no countdown is running, so another code can be requested
					// only after the previous countdown ends or is reset.
					if (smsAdapter.getCountTime() == 0) {
						isRegistered();
					}
				}
			}
		});
		nextBtn = (Button) findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phoneString = phoneEditText.getText().toString();
				if (!smsAdapter.checkPhoneNum(getmContext(), phoneString)) {
					Toast.makeText(getmContext(),
							"手机号码有误，请重新输入", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// A code made only of spaces is rejected here, but the untrimmed text is what gets
				// submitted.
				if (yzNUmEditText.getText().toString().trim().length() <= 0) {
					Toast.makeText(getmContext(),
							"验证码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The accepted password format is whatever StringUtils.checkPwd enforces.
				if(!StringUtils.checkPwd(newPwdEditText.getText().toString())){
					Toast.makeText(getmContext(), "密码格式错误！", Toast.LENGTH_SHORT).show();
					return;
				}

				verifyTextString = yzNUmEditText.getText().toString();
				// The result arrives later through verifySuccess or verifyFail rather than as a
				// return value.
				smsAdapter.submitCode(phoneString, verifyTextString);
			}
		});
	}

	@Override
	protected void initData() {

		
		
	}
	
	
	/**
	 * Checks the phone with the server; on success smsAdapter builds a dialog tied to the code
	 * button and info text, shown only if it is not already showing; otherwise the server message
	 * or failure reason is toasted.
	 */
	private void isRegistered() {
		
		HttpRequestCallBack<String> callback= new HttpRequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				try {
					JsonResult jResult = new JsonResult(responseInfo.result);

					if(jResult.isSuccess()){
					Dialog dialog =  smsAdapter.getDialog(getmContext(),phoneEditText.getText().toString(), yzBtn, timeText);
			        if (dialog != null && !dialog.isShowing()) {
					 dialog.show();
			       }
				}else{
					showToast( jResult.getMessage() );
				}

			} catch (AppException e) {
				LogUtils.e(e.toString());
				e.printStackTrace();
			}	
			}
			
			@Override
			public void onFailure(WHttpException exception, String s) {
				showToast("手机号码验证失败,原因："+s);				
				}
		};
		
		// Uses the phone text as it is at click time.
		ApiClient.isRegister(AppContext.of(this), callback,
				phoneEditText.getText().toString());
	}
	
	/**
	 * Reads the phone and password fields again at call time, after verification; on success it
	 * toasts and finishes the activity, otherwise it toasts the server message.
	 */
	private void requestAlterPwd() {
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);

				LogUtils.d(responseInfo.result);
				
				try {
					JsonResult registerRet = new JsonResult(responseInfo.result);
					if(registerRet.isSuccess() ){
						showToast("修改密码成功！");
						finish();
					}else{
						showToast("修改密码失败! "+registerRet.getMessage());
					}

				} catch (AppException e) {
					LogUtils.e( e.toString() );
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
				e.printStackTrace();
				showToast("网络异常："+s);
			}
		};
		
		User user = new User();
		String newPassword = newPwdEditText.getText().toString();
		//请求修改密码接口
		user.setPhone(phoneEditText.getText().toString());
		// The reset goes to the alterpassword endpoint, with a User carrying only the phone, plus
		// the new password.
		ApiClient.alterPassword( getAppContext(), callBack, user, newPassword);
	}

	@Override
	public void verifySuccess() {
		// Only a successful code check leads to the password change.
		requestAlterPwd();
	}

	@Override
	public void verifyFail() {
		// countDownTimer is null when no countdown was started, so cancel is guarded; the count goes
		// back to 0 so that a new code can be asked for. The info text is then shown in red.
		if (smsAdapter.countDownTimer != null) {
			smsAdapter.countDownTimer.cancel();
			smsAdapter.setCountTime(0);
		}
		timeText.setVisibility(View.VISIBLE);
		// The info text stays visible in red until something else changes it.
		timeText.setTextColor(getResources().getColor(R.color.sms_error_red));
		Toast.makeText(getmContext(), "验证码错误", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
	
}
