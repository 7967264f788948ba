/*
 * Resets a password after SMS verification. initViews loads the SMS app key and secret from
 * resources, initialises SMSSDK, wires the verify and next buttons, and registers an EventHandler
 * through smsVerify. The verify button checks the phone number and, when no countdown is running,
 * asks the server about the number; if "ret" is true, it shows the SMSTools code dialog. The next
 * button validates the phone, the code and the new password, then submits the code to SMSSDK. The
 * SDK result is passed to handlerUI: message 1 marks the code as wrong, and message 2 calls
 * requestAlterPwd, which posts the new password and finishes the activity on success.
 */
package com.eltevio.seldefen.activity;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.entity.api.ResultApi;
import com.eltevio.seldefen.sms.SMSTools;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import selnotia.seldefen.R;

public class ForgetPwdActivity extends BaseFragmentActivity {
    private CustomTitleLayout titleLayout;
    private EditText phoneEditText, yzNUmEditText, newPwdEditText;
    private TextView timeText;
    private Button yzBtn, nextBtn;

    /**
     * Empty until initViews reads them from string resources.
     */
    private String APPKEY = "";
    private String APPSECRET = "";

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_forget_pwd);
    }

    @Override
    protected void initViews() {
        APPKEY = getString(R.string.sms_app_key);
        APPSECRET = getString(R.string.sms_app_secret);
        // Must run before the handler is registered or a code is submitted, since smsVerify is
        // called later in this method.
        SMSSDK.initSDK(this, APPKEY, APPSECRET);

        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("找回密码");
        phoneEditText = (EditText) findViewById(R.id.phone);
        yzNUmEditText = (EditText) findViewById(R.id.yz_num);
        newPwdEditText = (EditText) findViewById(R.id.new_pwd);
        timeText = (TextView) findViewById(R.id.yz_info);
        yzBtn = (Button) findViewById(R.id.yz_btn);
        yzBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!SMSTools.checkPhoneNum(getmContext(), phoneEditText.getText()
                        .toString())) {
                    showCustomToast("手机号码有误，请重新输入");
                } else if (0 == SMSTools.getCountTime()) {
                    isRegistered();
                }
            }
        });

        nextBtn = (Button) findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneEditText1 = phoneEditText.getText().toString();
                LogUtils.e("确定");
                if (!SMSTools.checkPhoneNum(getmContext(), phoneEditText1)) {
                    Toast.makeText(getmContext(), "手机号码有误，请重新输入", Toast.LENGTH_SHORT).show();
                } else if (yzNUmEditText.getText().toString().trim().length() <= 0) {
                    Toast.makeText(getmContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else if (!PhoneUserFormat.checkPwd(newPwdEditText.getText()
                        .toString())) {
                    Toast.makeText(getmContext(), "密码格式错误！", Toast.LENGTH_SHORT).show();
                } else {
                    // Sends the code with country code "86"; the result arrives later in the
                    // EventHandler, not here.
                    SMSSDK.submitVerificationCode("86", phoneEditText1, yzNUmEditText.getText()
                            .toString());
                }
            }
        });

        smsVerify();
    }


    // 判断输入的手机号是否注册
    private void isRegistered() {
        String url = UrlApi.getUrl(getmContext(), R.string.is_registed_url);// 发送注册短信验证码之前判断是否注册
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams requestParams = new WRequestParams();
        // Sends the typed phone number and the app kind from resources.
        requestParams.addBodyParameter("phone", phoneEditText.getText()
                .toString(), "app_kind", getString(R.string.ibg_kind));
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, requestParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(WHttpException failure, String paramString) {
                        showCustomToast("手机号码验证失败,原因：" + paramString);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        LogUtils.e("手机号码");
                        Gson gson1 = new Gson();
                        ResultApi resultApi = gson1.fromJson(arg0.result,
                                ResultApi.class);
                        // Shows the SMS dialog only when the reply's ret is true; otherwise it
                        // shows the server message.
                        if (resultApi.isRet()) {
                            Dialog dialog1 = SMSTools.getDialog(getmContext(),
                                    phoneEditText.getText().toString(),
                                    yzBtn, timeText);
                            // Skips a null dialog and one already on screen, so repeated replies
                            // do not stack dialogs.
                            if (null != dialog1 && !dialog1.isShowing()) {
                                dialog1.show();
                            }
                        } else {
                            showCustomToast(resultApi.getMsg());
                        }
                    }
                });
    }


    /**
     * Kept in a field so that onDestroy can unregister the same instance.
     */
    private EventHandler handler;

    private void smsVerify() {
        handler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Only verification-code results are handled; other SDK events are ignored.
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        // Results go through handlerUI, created with the activity, so the view and
                        // network work runs on that handler's thread rather than in the SDK
                        // callback.
                        handlerUI.sendMessage(handlerUI.obtainMessage(2));
                    } else {//验证码错误
                        handlerUI.sendMessage(handlerUI.obtainMessage(1));
                    }
                }
            }
        };
        // 注册监听器
        SMSSDK.registerEventHandler(handler);
    }


    Handler handlerUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Stops the countdown and resets it to 0, so the verify button accepts a new
                    // request right away.
                    if (null != SMSTools.countDownTimer) {
                        SMSTools.countDownTimer.cancel();
                        SMSTools.setCountTime(0);
                    }
                    timeText.setVisibility(View.VISIBLE);
                    timeText.setTextColor(getResources().getColor(R.color.sms_error_red));
                    Toast.makeText(getmContext(), "验证码错误", Toast.LENGTH_SHORT).show();
                    break;
                case 2:

                    // The password change is requested only after the SDK reports the code as
                    // correct.
                    requestAlterPwd();
                    break;
                default:
                    break;
            }
        }
    };


    //修改密码
    private void requestAlterPwd() {
        String url = UrlApi.getUrl(getmContext(), R.string.reback_user_pwd_url);
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams requestParams = new WRequestParams();
        // Sends the phone, the new password, is_self "yes" and the app kind.
        requestParams.addBodyParameter("phone", phoneEditText.getText()
                .toString(), "is_self", "yes", "new_pwd", newPwdEditText.getText()
                .toString(), "app_kind", getString(R.string.ibg_kind));
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, requestParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(WHttpException failure, String paramString) {
                        showCustomToast("修改密码失败，原因：" + paramString);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        LogUtils.e("修改密码" + arg0.result);
                        Gson gson1 = new Gson();
                        ResultApi resultApi = gson1.fromJson(arg0.result,
                                ResultApi.class);
                        // The activity closes only when ret is true; otherwise it stays open with
                        // the server message shown.
                        if (resultApi.isRet()) {
                            showCustomToast("密码修改成功");
                            finish();
                        } else {
                            showCustomToast("修改密码失败:" + resultApi.getMsg());
                        }
                    }
                });
    }


    @Override
    protected void initData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops SMS results from reaching this destroyed activity.
        if (null != handler) {
            SMSSDK.unregisterEventHandler(handler);
        }
        this.finish();
    }
}
