/*
 * Logs a user in either with a phone number and password or through QQ or WeChat authorization via
 * the Umeng social SDK. login() validates the two fields and calls ApiClient.login. The
 * third-party path runs authorizeThirdParty(); on a returned uid it continues through
 * checkThirdPartyRegister(), getPlatformUserInfo() and loginThirdParty(), which sends the gathered
 * profile to ApiClient.thirdPartyRegister. A successful server response on either path is parsed
 * into a User, stored with setLoginUser on the app context, and ends the activity. Finishing
 * registration in RegisterActivity with RESULT_OK also closes this screen.
 */
package com.seldefen.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldefen.app.AppConfig;
import com.seldefen.app.AppException;
import com.seldefen.app.api.ApiClient;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.ThirdPartyUser;
import com.seldefen.app.bean.User;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.event.LoginStatusEvent;
import com.seldefen.app.widget.LoadingDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

import java.util.Map;
import java.util.Set;

public class LoginActivity extends BaseActivity {

    /**
     * Request code for RegisterActivity; onActivityResult matches it to close login after a
     * successful registration.
     */
    private static final int START_REGISTER_CODE = 1;

    private EditText phone;
    private EditText password;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initViews() {
        // Each id passed to setTextViewFont must belong to a TextView, because the found view is
        // cast before styling.
        setTextViewFont(R.id.login_btn);
        setTextViewFont(R.id.login_forget_password_btn);
        setTextViewFont(R.id.login_register_btn);
        setTextViewFont(R.id.login_third_party_text);

        phone = (EditText) findViewById(R.id.phone);
        password = (EditText) findViewById(R.id.password);
        TextView loginBtn = (TextView) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // Every child of the third-party area is cast to ImageView and routed to
        // authorizeThirdParty(). A child that is not an ImageView would throw ClassCastException
        // here, and an image whose id is neither QQ nor WeChat is only logged.
        LinearLayout thirdParty = (LinearLayout) findViewById(R.id.login_third_party_area);
        int thirdPartyCount = thirdParty.getChildCount();
        for (int i = 0; i < thirdPartyCount; i++) {
            ImageView iv = (ImageView) thirdParty.getChildAt(i);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    authorizeThirdParty(v);
                }
            });
        }
        TextView findPwdBtn = (TextView) findViewById(R.id.login_forget_password_btn);
        findPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });

        TextView registerBtn = (TextView) findViewById(R.id.login_register_btn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, START_REGISTER_CODE);
            }
        });

        ImageView closeBtn = (ImageView) findViewById(R.id.login_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to the register request finishes this screen; cancelling
        // registration returns the user here.
        if (requestCode == START_REGISTER_CODE && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    private void setTextViewFont(int textViewId) {
        TextView tv = (TextView) findViewById(textViewId);
        AppConfig.getInstance().setYouyuanFont(tv);
    }

    @Override
    protected void initData() {
    }

    /**
     * Checks run in this order: an empty account, then a non-numeric account, then a password
     * shorter than 6 characters. Each failure shows a toast and stops. For example, phone
     * "13800000000" with password "abc12" passes the account checks and fails only on length (5 <
     * 6). Only when all checks pass is the request sent, with the phone set on an otherwise empty
     * User.
     */
    public void login() {
        final String userName = phone.getText().toString();
        final String pwd = password.getText().toString();
        if (userName != null && userName.length() > 0) {
            if (!StringUtils.isNumber(userName)) {
                showToast("账号格式不正确");
            } else if (pwd == null || pwd.length() < 6) {
                Toast.makeText(this, "密码长度不对，长度大于或等于6", Toast.LENGTH_SHORT).show();
            } else {
                HttpRequestCallBack<String> callBack = new HttpRequestCallBack<String>() {
                    // Each request gets its own dialog, shown in onStart and closed in both
                    // onSuccess and onFailure.
                    LoadingDialog dialog = new LoadingDialog(getmContext());

                    @Override
                    public void onStart() {
                        super.onStart();
                        dialog.showDlg("正在登录中...");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        super.onSuccess(responseInfo);
                        LogUtils.d(responseInfo.result);
                        try {
                            // Parsing may throw AppException. The trace is printed, no event is
                            // posted and the activity stays open, but the dialog is still closed
                            // below.
                            JsonResult loginRet = new JsonResult(responseInfo.result);
                            if (loginRet.isSuccess()) {
                                User user = User.parse(loginRet.getResultObject());
                                getAppContext().setLoginUser(user);
                                LogUtils.d("login success: " + user.getName() + " " + user.getId());
                                // Listeners on the default EventBus learn the outcome. A transport
                                // failure in onFailure posts no event, only a toast with the given
                                // message.
                                EventBus.getDefault().post(new LoginStatusEvent(LoginStatusEvent.Event.LOGIN_SUCCESS));
                                showToast("登录成功！");
                                LoginActivity.this.finish();
                            } else {
                                EventBus.getDefault().post(new LoginStatusEvent(LoginStatusEvent.Event.LOGIN_FAILED));
                                showToast("登录失败: " + loginRet.getMessage());
                            }
                        } catch (AppException e) {
                            e.printStackTrace();
                        }
                        dialog.closeDlg();
                    }

                    @Override
                    public void onFailure(WHttpException e, String s) {
                        showToast(s);
                        dialog.closeDlg();
                    }
                };
                User user = new User();
                user.setPhone(userName);
                ApiClient.login(getAppContext(), callBack, user, pwd);
            }
        } else {
            showToast("账号不能为空");
        }
    }

    /**
     * Only the QQ and WeChat views map to a platform. Any other id logs a warning and returns
     * before the SDK is touched.
     */
    private void authorizeThirdParty(View v) {
        SHARE_MEDIA platform;
        if (v.getId() == R.id.login_qq) {
            platform = SHARE_MEDIA.QQ;
        } else if (v.getId() == R.id.login_wechat) {
            platform = SHARE_MEDIA.WEIXIN;
        } else {
            LogUtils.w("No platform Selected!");
            return;
        }

        // The QQ and WeChat handlers are both registered with the SDK on every tap, whichever
        // platform was chosen, before authorization starts.
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();
        UMWXHandler wxHandler = new UMWXHandler(this,"YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET");
        wxHandler.addToSocialSDK();

        mController.doOauthVerify(getmContext(), platform, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                LogUtils.i("wxlogin:");
            }

            @Override
            public void onComplete(Bundle bundle, SHARE_MEDIA plat) {
                LogUtils.i("wxlogin:");
                // Authorization counts as successful only when the returned bundle has a non-empty
                // uid. A null bundle or a missing uid shows a failure toast.
                if (bundle != null && !TextUtils.isEmpty(bundle.getString("uid"))) {
                    checkThirdPartyRegister(mController, bundle, plat);
                } else {
                    showToast("授权失败！");
                }
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA share_media) {
                showToast("授权错误！");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                showToast("取消授权！");
            }
        });
    }

    /**
     * Copies access_token, openid and expires_in from the authorization bundle into a
     * ThirdPartyUser, then asks the platform for the profile. expires_in must be a decimal string,
     * since Long.parseLong throws NumberFormatException on null or other text.
     */
    private void checkThirdPartyRegister(final UMSocialService mController, Bundle bundle, SHARE_MEDIA platform) {
        ThirdPartyUser thirdPartyUser = new ThirdPartyUser();
        thirdPartyUser.accessToken = bundle.getString("access_token");
        thirdPartyUser.openId = bundle.getString("openid");
        thirdPartyUser.expiresIn = Long.parseLong(bundle.getString("expires_in"));
        thirdPartyUser.platform = platform;
        final ThirdPartyUser tpUser = thirdPartyUser;

        HttpRequestCallBack<String> httpRequestCallBack = new HttpRequestCallBack<String>() {
            LoadingDialog dialog = new LoadingDialog(getmContext());

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtils.d(responseInfo.result);
                try {
                    JsonResult loginRet = new JsonResult(responseInfo.result);
                    if (loginRet.isSuccess()) {
                        User user = User.parse(loginRet.getResultObject());
                        getAppContext().setLoginUser(user);
                        LogUtils.d("该用户已经注册" + user.getName() + " " + user.getId());
                        LoginActivity.this.finish();
                    } else {
                        showToast("该用户还没有注册" + loginRet.getMessage());
                        getPlatformUserInfo(mController, tpUser);
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                }
                dialog.closeDlg();
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                showToast(s);
                dialog.closeDlg();
            }
        };
        getPlatformUserInfo(mController, thirdPartyUser);
    }

    /**
     * Fetches the profile for tpUser.platform and passes it to loginThirdParty() only on status
     * 200 with a non-null map. Otherwise a toast reports the failure and the flow ends there.
     */
    private void getPlatformUserInfo(final UMSocialService mController, final ThirdPartyUser tpUser) {
        mController.getPlatformInfo(this, tpUser.platform, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                if (status == 200 && info != null) {
                    StringBuilder sb = new StringBuilder();
                    Set<String> keys = info.keySet();
                    // The key=value dump is only written to the log; loginThirdParty() reads the
                    // map directly.
                    for (String key : keys) {
                        sb.append(key + "=" + info.get(key).toString() + "\r\n");
                    }
                    LogUtils.i("getuserinfo" + sb.toString());
                    loginThirdParty(tpUser, info);
                } else {
                    LogUtils.d("getuserinfo error");
                    showToast("获取用户信息失败！");
                }
            }
        });
    }

    private void loginThirdParty(ThirdPartyUser tpUser, Map<String, Object> info) {
        // Field names differ by platform. WeChat gives sex as an Integer (1 is male, 2 is female,
        // anything else such as 0 is unknown), plus nickname and headimgurl. QQ gives gender as
        // text, plus screen_name and profile_image_url. For any other platform only province and
        // city are filled.
        switch (tpUser.platform) {
            case WEIXIN:
                int value = (Integer) info.get("sex");
                if (value == 1) {
                    tpUser.gender = "男";
                } else if (value == 2) {
                    tpUser.gender = "女";
                } else {
                    tpUser.gender = "未知";
                }
                tpUser.userName = (String) info.get("nickname");
                tpUser.profileImage = (String) info.get("headimgurl");
                break;
            case QQ:
                tpUser.gender = (String) info.get("gender");
                tpUser.userName = (String) info.get("screen_name");
                tpUser.profileImage = (String) info.get("profile_image_url");
                break;
        }
        tpUser.province = (String) info.get("province");
        tpUser.city = (String) info.get("city");

        // Works like login()'s callback but posts no LoginStatusEvent. On success the returned
        // User becomes the login user and the activity finishes.
        HttpRequestCallBack<String> httpRequestCallBack = new HttpRequestCallBack<String>() {
            LoadingDialog dialog = new LoadingDialog(getmContext());

            @Override
            public void onStart() {
                super.onStart();
                dialog.showDlg("正在登录中...");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtils.i(responseInfo.result);
                try {
                    JsonResult loginRet = new JsonResult(responseInfo.result);
                    if (loginRet.isSuccess()) {
                        User user = User.parse(loginRet.getResultObject());
                        getAppContext().setLoginUser(user);
                        LogUtils.d("登录成功！" + user.getName() + " " + user.getId());
                        LoginActivity.this.finish();
                    } else {
                        showToast("登录失败：" + loginRet.getMessage());
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                }
                dialog.closeDlg();
            }

            @Override
            public void onFailure(WHttpException e, String s) {
                showToast(s);
                dialog.closeDlg();
            }
        };
        // The profile goes to the register endpoint, and a successful answer from it is handled as
        // a completed login.
        ApiClient.thirdPartyRegister(getAppContext(), httpRequestCallBack, tpUser);
    }
}
