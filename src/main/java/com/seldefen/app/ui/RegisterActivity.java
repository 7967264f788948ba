/*
 * Registers a new account by phone. The verify button checks the number's format and asks the
 * server whether the phone is registered. Depending on the reply, it either shows the server's
 * message or opens the SMS code dialog from SMSAdapter. The register button validates the form and
 * gives the typed code to SMSAdapter, which reports back through verifySuccess or verifyFail.
 * Success leads to registerUser, which validates again before postData sends the account. On the
 * server's reply, the user is stored, a LoginStatusEvent is posted on EventBus, the activity
 * result is set and the screen closes.
 */
package com.seldefen.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldefen.app.AppContext;
import com.seldefen.app.AppException;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.User;
import com.seldefen.app.common.SMSAdapter;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.event.LoginStatusEvent;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

public class RegisterActivity extends BaseActivity implements SMSAdapter.SMSHandlerListener {

	private CustomTitleLayout titleLayout;
	private TextView registerBtn;
	private String verifyTextString;
	private EditText verifyText;
	private TextView verifyTime;
	private Button verifyBtn;
	private TextView phoneText, nameText, pwdText1, pwdText2;
	/**
	 * Filled by checkInput on each call. Phone and name are trimmed; the passwords are kept as
	 * typed. postData reads them later.
	 */
	private String phone, name, pwd1, pwd2;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_register);
	}

	/**
	 * Created in initViews with this activity as its listener, so code checks come back to
	 * verifySuccess or verifyFail.
	 */
	SMSAdapter smsAdapter;

	@Override
	protected void initViews() {
		smsAdapter = new SMSAdapter(this);

		titleLayout = (CustomTitleLayout) findViewById(R.id.register_custom_title);
		titleLayout.setTitleText("注册");
		phoneText = (TextView) findViewById(R.id.phone);
		nameText = (TextView) findViewById(R.id.name);
		pwdText1 = (TextView) findViewById(R.id.pwd1);
		pwdText2 = (TextView) findViewById(R.id.pwd2);
		verifyText = (EditText) findViewById(R.id.verify_num);
		verifyTime = (TextView) findViewById(R.id.verify_time);
		registerBtn = (TextView) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 注册验证
				if (checkInput()) {
					// The code must be non-blank after trimming, but it is stored and sent
					// untrimmed.
					if (verifyText.getText().toString().trim().length() > 0) {
						verifyTextString = verifyText.getText().toString();
						// The verification result arrives later through verifySuccess or
						// verifyFail, not as a return value.
						smsAdapter.submitCode(phoneText.getText().toString(), verifyTextString);
					} else {
						Toast.makeText(getmContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		verifyBtn = (Button) findViewById(R.id.verify_btn);
		verifyBtn.setOnClickListener(new View.OnClickListener() {

			// 申请验证码
			@Override
			public void onClick(View v) {
				if (smsAdapter.checkPhoneNum(getmContext(), phoneText.getText().toString())) {
					// Taps do nothing while getCountTime is nonzero; verifyFail resets it to 0 so
					// a new code can be requested.
					if (smsAdapter.getCountTime() == 0) {
						isRegistered();
					}
				} else {
					Toast.makeText(getmContext(), "手机号码有误，请重新输入", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	@Override
	public void verifySuccess() {
		registerUser();// 请求网络注册
	}

	@Override
	public void verifyFail() {
		// The countdown is cancelled so the error text below is not overwritten by it, and its count
		// set to 0 so that a new code can be asked for.
		if (smsAdapter.countDownTimer != null) {
			smsAdapter.countDownTimer.cancel();
			smsAdapter.setCountTime(0);
		}
		verifyTime.setVisibility(View.VISIBLE);
		verifyTime.setText("验证码错误");
		verifyTime.setTextColor(getResources().getColor(R.color.sms_error_red));
	}

	// 验证手机号码是否被注册
	private void isRegistered() {
		HttpRequestCallBack<String> callback = new HttpRequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				try {
					JsonResult jResult = new JsonResult(responseInfo.result);
					LogUtils.e(phoneText.getText().toString() + ": " + jResult.getMessage());
					// A successful reply only shows the server's message. Any other reply opens
					// the SMS code dialog for the typed phone.
					if (jResult.isSuccess()) {
						showToast(jResult.getMessage());
					} else {
						Dialog dialog = smsAdapter.getDialog(getmContext(), phoneText.getText().toString(), verifyBtn, verifyTime);
						// The dialog is shown only when getDialog returns one and it is not
						// already on screen.
						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}
					}
				} catch (AppException e) {
					LogUtils.e(e.toString());
					// A parse error here is only logged; the user sees no message.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
				showToast("手机号码验证失败,原因：" + s);
			}
		};
		ApiClient.isRegister(AppContext.of(this), callback, phoneText.getText().toString());
	}

	@Override
	protected void initData() {

	}

	/*
	 * 注册
	 */
	private void registerUser() {
		phone = phoneText.getText().toString();
		name = nameText.getText().toString();
		pwd1 = pwdText1.getText().toString();
		pwd2 = pwdText2.getText().toString();
		// Null-checked before trimming; checkInput then rejects a null phone.
		phone = phone != null ? phone.trim() : phone;
		name = name != null ? name.trim() : name;
		LogUtils.e("信息：" + "phone=" + phone + "  name=" + name);
		// 检测输入信息
		if (checkInput()) {
			postData();
		}

	}

	/*
	 * 检测输入
	 */
	boolean checkInput() {
		phone = phoneText.getText().toString();
		name = nameText.getText().toString();
		pwd1 = pwdText1.getText().toString();
		pwd2 = pwdText2.getText().toString();
		phone = phone != null ? phone.trim() : phone;
		name = name != null ? name.trim() : name;
		boolean flag = true;
		if (phone == null) {
			showToast("手机号码格式错误！");
			flag = false;
		} else if (!smsAdapter.checkPhoneNum(getmContext(), phone)) {
			showToast("手机号码有误，请重新输入");
			flag = false;
		} else if (!StringUtils.checkName(name)) {
			Toast.makeText(RegisterActivity.this, "名称格式错误！", Toast.LENGTH_SHORT).show();
			flag = false;
		} else if (!StringUtils.checkPwd(pwd1) || !StringUtils.checkPwd(pwd2)) {
			Toast.makeText(RegisterActivity.this, "密码格式错误！", Toast.LENGTH_SHORT).show();
			flag = false;
		} else if (!pwd1.equals(pwd2)) {
			Toast.makeText(RegisterActivity.this, "两次密码输入不一致！", Toast.LENGTH_SHORT).show();
			flag = false;
		}
		return flag;
	}

	/*
	 * 用电话号码和输入密码注册
	 */
	private void postData() {
		HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				super.onSuccess(responseInfo);
				LogUtils.d(responseInfo.result);
				try {
					JsonResult registerRet = new JsonResult(responseInfo.result);
					LogUtils.d(String.format("register phone: %s result: %s", phoneText.getText().toString(), responseInfo.result));
					if (registerRet.isSuccess()) {
						showToast("注册成功！");
						// The parsed user is stored as the logged-in user before the event is
						// posted.
						User user = User.parse(registerRet.getResultObject());
						getAppContext().setLoginUser(user);
						// 发送登录事件
						LoginStatusEvent event = new LoginStatusEvent(LoginStatusEvent.Event.REGISTER_SUCCESS);
						EventBus.getDefault().post(event);
						// RESULT_OK on success and RESULT_CANCELED on a rejected registration; the
						// screen closes in both cases.
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						showToast("注册失败! " + registerRet.getMessage());
						LoginStatusEvent event = new LoginStatusEvent(LoginStatusEvent.Event.REGISTER_FAILED);
						EventBus.getDefault().post(event);
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				} catch (AppException e) {
					LogUtils.e(e.toString());
				}
			}

			@Override
			public void onFailure(WHttpException e, String s) {
			}
		};
		// Only name and phone go into the User; the first password and the stored SMS code are
		// passed to ApiClient.register separately.
		User user = new User();
		user.setName(name);
		user.setPhone(phone);
		ApiClient.register(getAppContext(), callBack, user, pwd1, verifyTextString);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

}
