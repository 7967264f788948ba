/*
 * Completes a third-party login user's details: the user enters a name and phone number, then asks
 * for SMS verification. The send button runs checkInput and passes the phone and code to
 * smsAdapter, which reports back through verifySuccess or verifyFail because this activity is its
 * SMSHandlerListener. verifySuccess leads to sendInformation, which prepares the login callback.
 * verifyFail stops the countdown and shows an error under the code field.
 */
package com.seldefen.app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;

import com.seldefen.app.AppException;
import com.seldefen.app.api.HttpRequestCallBack;
import com.seldefen.app.base.BaseActivity;
import com.seldefen.app.bean.JsonResult;
import com.seldefen.app.bean.ThirdPartyUser;
import com.seldefen.app.bean.User;
import com.seldefen.app.common.SMSAdapter;
import com.seldefen.app.common.StringUtils;
import com.seldefen.app.event.LoginStatusEvent;
import com.seldefen.app.widget.LoadingDialog;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.widget.CustomTitleLayout;

import de.greenrobot.event.EventBus;

import selnotia.seldefen.R;

public class UpdateUserInfoActivity extends BaseActivity implements SMSAdapter.SMSHandlerListener {

    SMSAdapter smsAdapter;
    // third-party login user.
    private ThirdPartyUser tpUser;
    private EventHandler handler;

    private EditText userName;
    private EditText userPhone;
    private EditText verifyCode;
    private TextView verifyTime;

    @Override
    protected void setContentView() {
        // Created here with this activity as its listener, before the layout is set, so smsAdapter
        // exists by the time initViews wires up the send button.
        smsAdapter = new SMSAdapter(this);
        setContentView(R.layout.activity_update_user_info);
    }

    @Override
    protected void initViews() {
        CustomTitleLayout titleLayout = (CustomTitleLayout)findViewById(R.id.update_user_info_title);
        titleLayout.setTitleText("个人信息补全");
        userName = (EditText)findViewById(R.id.update_user_info_name);
        userPhone = (EditText)findViewById(R.id.update_user_info_phone);
        verifyCode = (EditText)findViewById(R.id.update_user_info_verify_code);
        verifyTime = (TextView)findViewById(R.id.update_user_info_verify_time);

        TextView sendBtn = (TextView)findViewById(R.id.update_user_info_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSend();
            }
        });
    }

    @Override
    protected void initData() {
        // The third-party user comes from the Intent extra third_party_user and is null if the
        // caller left that extra out.
        tpUser = (ThirdPartyUser)getIntent().getSerializableExtra("third_party_user");
    }

    private void clickSend() {
        if (checkInput()) {
            String code = verifyCode.getText().toString();
            // Runs only when checkInput passes; the verification result arrives later through
            // verifySuccess or verifyFail.
            smsAdapter.submitCode(userPhone.getText().toString(), code);
        }
    }

    @Override
    public void verifySuccess() {
        sendInformation();
    }

    @Override
    public void verifyFail() {
        // The timer may never have started, so it can still be null here. Its count goes back to 0
        // so that a new code can be asked for.
        if (smsAdapter.countDownTimer != null) {
            smsAdapter.countDownTimer.cancel();
            smsAdapter.setCountTime(0);
        }
        verifyTime.setVisibility(View.VISIBLE);
        verifyTime.setText("验证码错误");
        verifyTime.setTextColor(getResources().getColor(R.color.sms_error_red));
    }

    /**
     * check user input
     */
    private boolean checkInput() {
        // Checks run in order and only the first failure is reported: phone null, then phone
        // rejected by smsAdapter.checkPhoneNum, then name rejected by StringUtils.checkName. valid
        // is true only when all three pass.
        boolean valid = false;
        String phoneNumber = userPhone.getText().toString();
        String name = userName.getText().toString();
        if (phoneNumber == null) {
            showToast("请输入手机号码！");
        } else if (!smsAdapter.checkPhoneNum(getmContext(), phoneNumber)) {
            showToast("手机号码有误，请重新输入");
        } else if(!StringUtils.checkName(name)) {
            Toast.makeText(this, "名称格式错误！", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    // Builds the login callback; no request is sent with it yet.
    private void sendInformation() {
        String phoneNumber = userPhone.getText().toString();
        HttpRequestCallBack<String> httpRequestCallBack = new HttpRequestCallBack<String>() {
            // Each callback has its own dialog, shown in onStart and closed in both onSuccess and
            // onFailure.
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
                    JsonResult loginRet = new JsonResult(responseInfo.result);
                    // A successful result stores the parsed User as the app's login user and posts
                    // LOGIN_SUCCESS on the default EventBus; otherwise LOGIN_FAILED is posted and
                    // the server's message is shown in a toast.
                    if (loginRet.isSuccess()) {
                        User user = User.parse(loginRet.getResultObject());
                        getAppContext().setLoginUser(user);
                        LogUtils.d("login success: "+user.getName() + " " + user.getId());
                        EventBus.getDefault().post(new LoginStatusEvent(LoginStatusEvent.Event.LOGIN_SUCCESS));
                        showToast("登录成功！");

                    } else {
                        EventBus.getDefault().post(new LoginStatusEvent(LoginStatusEvent.Event.LOGIN_FAILED));
                        showToast("登录失败: " + loginRet.getMessage());
                    }
                } catch (AppException e) {
                    // A parse error posts no event and shows no toast; the dialog is still closed
                    // below.
                    e.printStackTrace();
                }
                dialog.closeDlg();
            }


            @Override
            public void onFailure(WHttpException e, String msg) {
                showToast(msg);
                dialog.closeDlg();
            }
        };
    }
}
