/*
 * Registers a new account by phone number, name and a password typed twice. When an open-code flag
 * is stored in SharedPrefUtils, the user must also get and submit an SMS code. The send-code
 * button first asks the server whether the number is taken, and only opens the SMSTools dialog if
 * it is not. SMSSDK reports the code check to an EventHandler, which forwards message 1 (wrong
 * code) or 2 (verified) to handlerUI, and message 2 calls registerUser. Without the flag, the
 * register button calls registerUser directly. registerUser validates the form and posts it with
 * device data; on success the session is stored and EventBus events are posted.
 */
package com.eltevio.seldefen.activity;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.eltevio.seldefen.entity.api.LoginAutoApi;
import com.eltevio.seldefen.entity.api.ResultApi;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.sms.SMSTools;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.custom.LoadingDialog;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

/**
 * 手机注册
 */
public class RegisterActivity extends BaseFragmentActivity{

    private CustomTitleLayout titleLayout;
    //应用的APPKEY
    private String APPKEY = "";
    //应用的密钥
    private String APPSECRET = "";
    /**
     * verifyTime shows the countdown driven by SMSTools and the error text set by handlerUI for a
     * wrong code.
     */
    private TextView phoneText,nameText,pwdText1,pwdText2,verifyTime,registerBtn;
    private EditText verifyText;
    private Button verifyBtn;
    /**
     * Registered with SMSSDK in smsVerify and unregistered in onDestroy, so SMS results stop
     * reaching this activity once it is gone.
     */
    private EventHandler handler;
    /**
     * Filled from the text views by checkInput; postData reads these fields, so checkInput must
     * succeed right before postData runs.
     */
    private String name,phone,pwd1,pwd2;
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_dgc_register);
    }

    @Override
    protected void initViews() {

        // The key and secret come from string resources; initSDK runs here, before smsVerify
        // registers the event handler and before any code is submitted.
        APPKEY = getString(R.string.sms_app_key);
        APPSECRET = getString(R.string.sms_app_secret);

        SMSSDK.initSDK(this, APPKEY, APPSECRET);
        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("注册");

        // The same null test is repeated in the register click to decide whether an SMS code is
        // required, so hiding the code row and requiring a code stay in step.
        if(SharedPrefUtils.getInstance().getIsOpenCode() == null){
            findViewById(R.id.open_code_rl).setVisibility(View.GONE);
        }

        phoneText = (TextView)findViewById(R.id.phone);
        nameText = (TextView)findViewById(R.id.name);
        pwdText1 = (TextView)findViewById(R.id.pwd1);
        pwdText2 = (TextView)findViewById(R.id.pwd2);
        verifyText = (EditText)findViewById(R.id.verify_num);
        verifyTime = (TextView)findViewById(R.id.verify_time);
        registerBtn = (TextView)findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // With the flag set, nothing is registered here: SMSSDK reports the result to the
                // handler in smsVerify, which sends message 2 to handlerUI, which calls
                // registerUser.
                if (checkInput()){
                    if(SharedPrefUtils.getInstance().getIsOpenCode() != null){
                        //验证验证码
                        if(verifyText.getText().toString().trim().length() <= 0){
                            Toast.makeText(getmContext(),"请输入验证码",Toast.LENGTH_SHORT).show();
                        }else {
                            // The country code is fixed at "86", so only numbers from that region
                            // are checked.
                            SMSSDK.submitVerificationCode("86",phoneText.getText().toString(),verifyText.getText().toString());
                        }

                    }else {

                        registerUser();
                    }
                }



            }
        });
        verifyBtn = (Button)findViewById(R.id.verify_btn);
        verifyBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                if(!SMSTools.checkPhoneNum(getmContext(),phoneText.getText().toString())){
                    Toast.makeText(getmContext(),"手机号码有误，请重新输入",Toast.LENGTH_SHORT).show();
                }else {

                    // A new code is requested only while the countdown is 0. Clicks during a
                    // running countdown are ignored, and handlerUI resets the count to 0 after a
                    // wrong code.
                    if (SMSTools.getCountTime() == 0){
                        isRegistered(); //验证手机号码是否被注册

                    }
                }

            }
        });

        smsVerify();


    }
    /*
    是否注册
     */
    private void isRegistered(){
        // Asks the server whether the phone number already has an account for this app kind,
        // before any SMS is sent.
        String url = UrlApi.getUrl(getmContext(), R.string.is_registed_url);
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("phone",phoneText.getText().toString(),"app_kind",getString(R.string.ibg_kind));
        httpUtils.send(WHttpRequest.WHttpMethod.POST,url,params,new RequestCallBack<String>() {
            @Override
            public void onFailure(WHttpException arg0, String arg1) {
                showCustomToast("手机号码验证失败,原因："+arg1);
            }


            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                LogUtils.e("手机号码");
                Gson gson = new Gson();
                ResultApi resultApi = gson.fromJson(arg0.result,ResultApi.class);
                // ret true means the number is already registered, so no code is sent; false opens
                // the code dialog.
                if(resultApi.isRet()){
                    showCustomToast("手机号码已被注册！");

                }else {
                    // getDialog may return null, and an already visible dialog is not shown a
                    // second time.
                    Dialog dialog = SMSTools.getDialog(getmContext(), phoneText.getText().toString(), verifyBtn, verifyTime);
                    if (dialog != null){
                        if(!dialog.isShowing()){
                            dialog.show();
                        }
                    }
                }
            }
        });
    }
    //监听验证码校验结果
    private void smsVerify(){
        // The result is not handled here but posted to handlerUI, so view changes and registerUser
        // run on the looper handlerUI was built on.
        handler = new EventHandler(){
            @Override
            public void afterEvent(int event, int result, Object data) {

                // Only the result of submitting a code is handled; every other SMSSDK event is
                // ignored by this handler.
                if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){
                    //提交验证码的结果
                    LogUtils.e("-------------------------------------------------");
                    if(result == SMSSDK.RESULT_COMPLETE){
                        //注册
                       handlerUI.sendMessage(handlerUI.obtainMessage(2));
                    }else {
                        //验证码不正确
                        handlerUI.sendMessage(handlerUI.obtainMessage(1));

                    }

                }
            }
        };
        SMSSDK.registerEventHandler(handler);
    }
    /**
     * Built during field initialisation, so it is bound to the looper of the thread that creates
     * the activity. what 1 means the code was rejected, 2 means it was accepted.
     */
    Handler handlerUI = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

                case 1:
                    // Cancelling the timer and setting the count to 0 lets the send-code button
                    // request a fresh code at once.
                    if (SMSTools.countDownTimer != null) {
                        SMSTools.countDownTimer.cancel();
                        SMSTools.setCountTime(0);
                    }
                    //提示验证码错误
                    verifyTime.setVisibility(View.VISIBLE);
                    verifyTime.setText("验证码错误");
                    verifyTime.setTextColor(getResources().getColor(R.color.sms_error_red));

                    break;
                case 2:
                    //注册
                    registerUser();

                    break ;
            }
        }
    };

    @Override
    protected void initData() {

        // These run before phoneNum is read below and before postData sends the device fields.
        getDeviceInfo();
        getAppInfo();

        //获取手机号码
        LogUtils.e("" + phoneNum);
        if(!TextUtils.isEmpty(phoneNum)){
            //去除+86
            if(phoneNum.indexOf("+86") != -1){
                phoneNum = phoneNum.substring("+86".length(),phoneNum.length());
            }
            phoneText.setText(phoneNum);
        }

    }
    /**
     * Re-reads the form and validates again, because on the SMS path the fields may have changed
     * between submitting the code and the verified result arriving.
     */
    private void registerUser() {
        phone = phoneText.getText().toString();
        name = nameText.getText().toString();
        pwd1 = pwdText1.getText().toString();
        pwd2 = pwdText2.getText().toString();

        phone = (phone != null ?  phone.trim() : phone );
        name = (name != null ? name.trim() : name);
        LogUtils.e("信息：phone="+phone+"  name="+name);

        if(checkInput()){
            postData();
        }

    }

    /**
     * Rules are checked in order: phone, name, password format, then matching passwords. The first
     * failure shows a toast and returns false. Only phone and name are trimmed, so passwords must
     * match character for character, spaces included.
     */
    boolean checkInput(){
        phone = phoneText.getText().toString();
        name = nameText.getText().toString();
        pwd1 = pwdText1.getText().toString();
        pwd2 = pwdText2.getText().toString();
        phone = (phone != null ?  phone.trim() : phone );
        name = (name != null ? name.trim() : name);

        if(phone == null){
            Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
            return false;
        }else if(!SMSTools.checkPhoneNum(getmContext(),phone)){
            Toast.makeText(getmContext(),"手机号码有误，请重新输入",Toast.LENGTH_SHORT).show();
            return false;
        }else if(!PhoneUserFormat.checkName(name)){
            Toast.makeText(this, "名称格式错误！", Toast.LENGTH_SHORT).show();

            return false;
        }
        if(!PhoneUserFormat.checkPwd(pwd1)){
            Toast.makeText(this, "密码格式错误！", Toast.LENGTH_SHORT).show();

            return false;
        }
        if(!pwd1.equals(pwd2)){
            Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();

            return false;
        }
        return true;

    }
    //注册
    private void postData(){
        // Uses WHttpUtils with a 30*1000 argument here, unlike the OCHttpUtils used for the
        // registration check.
        WHttpUtils wHttpUtils = new WHttpUtils(30*1000);
        String url = UrlApi.getUrl(getmContext(), R.string.regist_auto_url);
        LogUtils.e("ibg_ver:" + ibg_ver);

        WRequestParams params = new WRequestParams();
        // Arguments are name/value pairs: the form fields, followed by device and app fields that
        // are not declared in this class.
        params.addBodyParameter("phone", phone, "pwd", pwd1, "name", name, "app_kind", app_kind,
                "imei", imei, "imsi", imsi, "serial_num", serialNum, "android_id", android_id, "mac", mac,
                "ibg_ver", ibg_ver, "m", manufacturer, "model", deviceModel, "sdk_ver", sdk_ver, "module", module);
        LogUtils.e("responseInfo.params:" + params);
        RequestCallBack<String> callBack = new RequestCallBack<String>() {
            // One loading dialog per request: shown in onStart and closed with a message on every
            // outcome.
            LoadingDialog dialog = new LoadingDialog(getmContext());

            @Override
            public void onStart() {
                super.onStart();
                dialog.showDlg("正在注册中...");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.e("responseInfo.params:" + responseInfo.result);
                Gson gson = new Gson();
                LoginAutoApi loginAutoApi = gson.fromJson(responseInfo.result, LoginAutoApi.class);
                // ret false means registration was refused, and the server's message is shown in
                // the dialog.
                if(!loginAutoApi.isRet()){
                    dialog.closeDlg(loginAutoApi.getMsg());
                }else {
                    // A session id and safe md5 mean the server also logged the user in:
                    // credentials are stored and the caller gets RESULT_OK. Otherwise the account
                    // exists but the user must log in, and the caller gets RESULT_CANCELED. Either
                    // way the screen closes.
                    if(loginAutoApi.getSession_id() != null && loginAutoApi.getSafe_md5() != null){
                        dialog.closeDlg("注册成功！");
                        SharedPrefUtils.getInstance().putSUDID(loginAutoApi.getPhone_uid());
                        SharedPrefUtils.getInstance().putSafeMd5(loginAutoApi.getSafe_md5());
                        SharedPrefUtils.getInstance().putSId(loginAutoApi.getSession_id());
                        SharedPrefUtils.getInstance().putPhoneNum(phone);
                        SharedPrefUtils.getInstance().putUserName(name);
                        SharedPrefUtils.getInstance().putPwd(pwd1);
                        // Tells other screens that the login state changed and that the channel
                        // list needs refreshing.
                        EventBus.getDefault().post(new LoginStatusEvent("register_event"));
                        EventBus.getDefault().post(new PindaoListEvent("pin_dao_refresh"));
                        setResult(RESULT_OK);
                    }else {
                        dialog.closeDlg("注册成功！亲，你现在可以登录了");
                        setResult(RESULT_CANCELED);
                    }
                    finish();

                }
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                LogUtils.e("responseInfo.params:" + e.getMessage() + " s:" + s);
                dialog.closeDlg(s);
            }
        };
        wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, callBack);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            SMSSDK.unregisterEventHandler(handler);
        }
        finish();

    }

}
