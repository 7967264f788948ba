/*
 * Signs a user in with account and password, or through the QQ helper, then opens the screen that
 * asked for the login. The intent's flag, page and pindao_info extras, read when the screen opens,
 * choose that target. login checks the input and posts it to the login URL. On success it stores
 * the returned profile and session in SharedPrefUtils, posts two EventBus events and finishes.
 * onActivityResult passes every result to the QQ helper and closes this screen when registration
 * reports success.
 */
package com.eltevio.seldefen.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.basic.BaseFragmentActivity;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.entity.api.LoginAutoApi;
import com.eltevio.seldefen.entity.event.LoginStatusEvent;
import com.eltevio.seldefen.entity.event.PindaoListEvent;
import com.eltevio.seldefen.tencent.TencentQQHelper;
import com.eltevio.seldefen.util.format.MyFormat;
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

public class LoginActivity extends BaseFragmentActivity {
    private static final String TAG = "LoginActivity";
    private CustomTitleLayout titleLayout;
    private EditText phone;
    private EditText password;

    private TextView loginBtn;
    private TextView findPwdBtn;

    private ImageButton qqLoginBtn;
    private TencentQQHelper helper;
    /**
     * Picks out RegisterActivity's result in onActivityResult; other request codes are only
     * handled by the QQ helper.
     */
    private final int REGISTER_REQUEST_CODE = 99;
    /**
     * True only when the stored bridge info is exactly "true"; then the account may also be a user
     * name and login skips the numeric check.
     */
    private boolean hasBridge = false;

    /**
     * Target after a successful login: null or empty opens nothing, while "post_page",
     * "inbox_page" and "friend_page" each open one screen.
     */
    private String flag = null;
    /**
     * Only read when flag is "post_page"; "section_main" makes the post screen receive this value
     * and pindaoInfo.
     */
    private String page = null;
    private PindaoInfo pindaoInfo;
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_dgc_login);

        // Missing extras leave these fields null, which login treats as no target.
        flag = getIntent().getStringExtra("flag");
        page = getIntent().getStringExtra("page");
        pindaoInfo = (PindaoInfo)getIntent().getSerializableExtra("pindao_info");


    }
    @Override
    protected void initViews() {

        SharedPrefUtils sharedPrefUtils = SharedPrefUtils.getInstance();


        titleLayout = (CustomTitleLayout) findViewById(R.id.custom_title_layout);
        titleLayout.setTitleText("登录");
        titleLayout.getRightBtn().setVisibility(View.VISIBLE);
        titleLayout.getRightBtn().setText("注册");
        titleLayout.getRightBtn().setTextSize(17f);
        titleLayout.getRightBtn().setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, REGISTER_REQUEST_CODE);

            }
        });
        phone = (EditText) findViewById(R.id.phone);
        String isBridge = sharedPrefUtils.getBridgeInfo();
        // Any stored value other than "true", null included, limits the account to UID or phone.
        if(isBridge != null && isBridge.equals("true")){
            phone.setHint("UID/手机/用户名");
            hasBridge = true;
        }
        else{
            phone.setHint("UID/手机");
            hasBridge = false;
        }



        password = (EditText) findViewById(R.id.pwd);

        loginBtn = (TextView)findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        findPwdBtn = (TextView)findViewById(R.id.find_pwd);
        findPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ForgetPwdActivity.class);
                startActivity(intent);
            }
        });

        String weiboAppKey = getString(R.string.sina_app_key);
        String weiboRedirectUrl = getString(R.string.sina_redirect_url);
        String weiboScope = getString(R.string.sina_scope);


        helper = new TencentQQHelper(this);
        qqLoginBtn = (ImageButton)findViewById(R.id.qq_login_btn);

        qqLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.login();
            }
        });




    }
    public void login() {
        String userName = phone.getText().toString();
        String pwd = password.getText().toString();


        // Checks stop at the first failure: empty account, then format, then password length.
        // Example: without the bridge, "abc" with "123456" gets the format message, and "12345678"
        // with "12345" gets the length message.
        if (userName == null || userName.length() <= 0) {

            Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();

        } else if (!hasBridge && !MyFormat.isNumber(userName)) {
            Toast.makeText(this, "账号格式不正确", Toast.LENGTH_SHORT).show();

        } else if (pwd != null && pwd.length() >= 6) {

            // Only passwords of six or more characters reach here; account, password and the app
            // kind string are posted as they are.
            String url = UrlApi.getUrl(this, R.string.login_community_url);

            WHttpUtils wHttpUtils = new WHttpUtils();
            WRequestParams params = new WRequestParams();
            params.addBodyParameter("user", userName,
                    "pwd", pwd, "app_kind", getmContext()
                            .getString(R.string.ibg_kind));
            LogUtils.e(url);
            wHttpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {
                // A field of this callback, so each attempt gets its own dialog; onStart shows it
                // and both outcomes close it.
                LoadingDialog dialog = new LoadingDialog(getmContext());
                @Override
                public void onStart() {
                    super.onStart();
                    dialog.showDlg("正在登录中...");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // the response carries the session id, so it is not logged
                    LogUtils.e("[user-info] response received");
                    Gson gson = new Gson();


                    LoginAutoApi autoApi = gson.fromJson(responseInfo.result, LoginAutoApi.class);
                    dialog.closeDlg();
                    // A false ret keeps the screen open and shows the server's msg.
                    if (autoApi.isRet()) {

                        SharedPrefUtils sharedPrefUtils = SharedPrefUtils.getInstance();
                        sharedPrefUtils.putSUDID(autoApi.getPhone_uid());
                        sharedPrefUtils.putPhoneNum(autoApi.getPhone());
                        sharedPrefUtils.putPwd(pwd);
                        sharedPrefUtils.putUserName(autoApi.getUser_name());
                        sharedPrefUtils.putSId(autoApi.getSession_id());
                        sharedPrefUtils.putSafeMd5(autoApi.getSafe_md5());
                        // An empty or missing ibg_kind leaves the app kind stored earlier in
                        // place.
                        if(autoApi.getIbg_kind() != null && !autoApi.getIbg_kind().equals("")){
                            sharedPrefUtils.putAppKind(autoApi.getIbg_kind());
                        }
                        sharedPrefUtils.putUsrImgId(autoApi.getImg_id());
                        //刷新贴吧列表页面
                        EventBus.getDefault().post(new PindaoListEvent("pin_dao_refresh"));
                        EventBus.getDefault().post(new LoginStatusEvent());
                        showCustomToast("登录成功");
                        Intent intent = new Intent();
                        // An empty or missing flag opens nothing; finish below then just closes
                        // the login screen.
                        if(flag == null || flag.equals("")){

                        }
                        else if(flag.equals("post_page")){

                            // Only the section page passes its channel on; any other page opens
                            // PostedNewActivity with no extras.
                            if(page != null && page.equals("section_main")){
                                intent.putExtra("page",page);
                                intent.putExtra("pindao_info",pindaoInfo);
                            }

                            intent.setClass(getmContext(),PostedNewActivity.class);
                            startActivity(intent);
                        } else if(flag.equals("inbox_page")){
                            intent.setClass(getmContext(),InboxMeActivity.class);
                            startActivity(intent);
                        }else if(flag.equals("friend_page")){
                            intent.setClass(getmContext(),FriendListActivity.class);
                            startActivity(intent);
                        }
                        // Runs after every successful login, whether or not another screen was
                        // started.
                        finish();
                    } else {
                        showCustomToast(autoApi.getMsg());
                    }
                }

                @Override
                public void onFailure(WHttpException e, String s) {
                    dialog.closeDlg();
                    // Shows the library's failure text; the form stays open for another try.
                    showCustomToast(s);
                }

            });

        } else {
            Toast.makeText(this, "密码长度不对，长度大于或等于6", Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    protected void initData() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the register check, so the QQ login flow receives every result,
        // including the register one.
        helper.tencent.onActivityResult(requestCode, resultCode, data);
        // A registration ending in RESULT_OK closes this screen too; any other result leaves the
        // login form open.
        if(requestCode == REGISTER_REQUEST_CODE && resultCode == RESULT_OK ){
            finish();
        }
    }
}
