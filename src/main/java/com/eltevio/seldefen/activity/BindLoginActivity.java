/*
 * Registers a phone account for a user who arrived from a third-party login, then binds that
 * third-party identity to the new account. initData reads the third-party profile from the
 * launching intent's extras. The register button calls registerUser, which validates the form and
 * then calls postData. When registration succeeds, postData saves the returned identifiers and
 * credentials in shared preferences, calls loginBind with the new uid and session id, posts
 * refresh events and closes the screen.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.entity.api.LoginAutoApi;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

public class BindLoginActivity extends BaseFragmentActivity {

    private TextView phoneText;
    private TextView nameText;
    private TextView pwdText1;
    private TextView pwdText2;
    private TextView registerBtn;

    private String phone;
    private String name;
    private String pwd1;
    private String pwd2;

    private String nickname;
    private String openid;
    private String token;
    private String location;
    private String touxiang;
    private String gender;
    private String app_kind;
    private String bind_kind;


    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void initViews() {
        phoneText = (TextView) findViewById(R.id.phone);
        nameText = (TextView) findViewById(R.id.name);
        pwdText1 = (TextView) findViewById(R.id.pwd1);
        pwdText2 = (TextView) findViewById(R.id.pwd2);
        registerBtn = (TextView) findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });
    }

    @Override
    protected void initData() {
        getDeviceInfo();
        getAppInfo();
        // phoneNum is read only after getDeviceInfo and getAppInfo have run; when it is non-empty,
        // it pre-fills the phone field.
        LogUtils.e("" + phoneNum);
        if (!TextUtils.isEmpty(phoneNum)) {
            phoneText.setText(phoneNum);

        }
        // The intent must carry extras, because the bundle is used without a null check. Every
        // value read here is sent only by loginBind, apart from app_kind, which postData also
        // sends.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        nickname = bundle.getString("nickname");
        openid = bundle.getString("openid");
        token = bundle.getString("access_token");
        location = bundle.getString("locahost");
        touxiang = bundle.getString("touxiang");
        gender = bundle.getString("gender");
        bind_kind = bundle.getString("bind_kind");
        app_kind = getString(R.string.ibg_kind);
    }
   
    /**
     * Only the phone and name are trimmed; the passwords are compared and sent exactly as typed.
     */
    private void registerUser () {
        phone = phoneText.getText().toString();
        name = nameText.getText().toString();
        pwd1 = pwdText1.getText().toString();
        pwd2 = pwdText2.getText().toString();
        phone = phone != null ? phone.trim() : phone;
        name = name != null ? name.trim() : name;
        if (checkInput()) {
            postData();
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so only one toast appears at
     * a time. For example, a valid phone with a bad name reports only the name error, even if the
     * passwords also differ.
     */
    boolean checkInput() {
        if (phone == null || !PhoneUserFormat.checkPhone(phone)) {
            Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!PhoneUserFormat.checkName(name)) {
            Toast.makeText(this, "名称格式错误！", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Each password must pass checkPwd on its own before the two are compared, so pwd1.equals
        // is only reached with two values that passed the format check.
        if (!PhoneUserFormat.checkPwd(pwd1) || !PhoneUserFormat.checkPwd(pwd2)) {
            Toast.makeText(this, "密码格式错误！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!pwd1.equals(pwd2)){
            Toast.makeText(this, "两次密码输入不一致！", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void postData () {
        WHttpUtils http = new WHttpUtils();
        String url = UrlApi.getUrl(getmContext(), R.string.regist_auto_url);
        LogUtils.e("ibg_ver:" + ibg_ver);
        WRequestParams requestParams = new WRequestParams();
        // The form carries the account fields plus device and app details that this class does not
        // assign itself. The values are given as alternating key and value pairs.
        requestParams.addBodyParameter("phone", phone, "pwd", pwd1, "name", name, "app_kind", app_kind, "imei", imei, "imsi", imsi, "serial_num", serialNum, "android_id", android_id, "mac", mac, "ibg_ver", ibg_ver, "m", manufacturer, "model", deviceModel, "sdk_ver", sdk_ver, "module", module);
        RequestCallBack<String> ajaxCallBack = new RequestCallBack<String>() {


            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                LoginAutoApi loginAutoApi = gson.fromJson(responseInfo.result, LoginAutoApi.class);
                // When ret is false, the server's message is shown and the screen stays open, so
                // the user can correct the input and submit again.
                if (!loginAutoApi.isRet()) {
                    showCustomToast(loginAutoApi.getMsg());
                } else {
                    // The uid, safe hash, session id, phone, name and password are all stored
                    // before the bind request and the events fire, so any listener that reads the
                    // preferences sees the new account.
                    SharedPrefUtils.getInstance().putSUDID(loginAutoApi.getPhone_uid());
                    SharedPrefUtils.getInstance().putSafeMd5(loginAutoApi.getSafe_md5());
                    SharedPrefUtils.getInstance().putSId(loginAutoApi.getSession_id());
                    SharedPrefUtils.getInstance().putPhoneNum(phone);
                    SharedPrefUtils.getInstance().putUserName(name);
                    SharedPrefUtils.getInstance().putPwd(pwd1);
                    showToast("注册成功！");
                    // The bind request is only started here, and its response arrives after
                    // finish(). Its callback only logs the result or shows a toast, so whether
                    // binding succeeds does not affect registration.
                    loginBind(loginAutoApi.getPhone_uid(), loginAutoApi.getSession_id());
                    EventBus.getDefault().post(new PindaoListEvent("pin_dao_refresh"));
                    EventBus.getDefault().post(new LoginStatusEvent());
                    finish();

                }
            }

            @Override
            public void onFailure(WHttpException ex, String error) {
                showCustomToast(error);
            }
        };
        http.send(WHttpRequest.WHttpMethod.POST, url, requestParams, ajaxCallBack);
    }
    /**
     * Links the third-party identity from the intent extras to the account given by uid. The uid
     * is sent under both "uid" and "s_udid", together with the session id.
     */
    public void loginBind (String uid, String session_id) {
        String url = UrlApi.getUrl(this, R.string.bind_login_url);
        WHttpUtils httpUtils = new WHttpUtils();
        WRequestParams requestParams = new WRequestParams();
        requestParams.addBodyParameter("uid", uid, "nick", nickname, "openid", openid, "token", token, "location", location, "touxiang", touxiang, "gender", gender, "bind_kind", bind_kind, "app_kind", app_kind, "s_id", session_id, "s_udid", uid);
        RequestCallBack<String> callBack = new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                LoginAutoApi loginApi = gson.fromJson(responseInfo.result, LoginAutoApi.class);

                Log.e("绑定成功", "" + loginApi.isRet());
            }

            @Override
            public void onFailure(WHttpException e, String s) {

                showCustomToast(s);
            }
        };
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, requestParams, callBack);
    }
    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }
}
