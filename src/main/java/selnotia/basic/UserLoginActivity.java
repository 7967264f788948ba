/*
 * Runs a sign-in screen that checks the typed account and password, posts them to the login URL
 * and then updates the app from the server's JSON reply. The login button, the refresh view and
 * the title bar's refresh action all call checkAndLoginPhoneUser and then loginUser. The HTTP
 * callback stores the reply in retJson and posts mUpdateResults to updateUiHandler, which runs
 * dealResult and then clears bLoading. On success the reply is saved to SelnotiaDb and
 * SharedPrefUtils, three broadcasts are sent and the activity finishes with a result; on failure
 * the reason is shown in loadResultView.
 */
package selnotia.basic;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.seldefen.util.sp.SharedPrefUtils;

import selnotia.dbop.SelnotiaDb;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.Md5Tool;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import selnotia.widget.LoadingDialog;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class UserLoginActivity extends SelnotiaBaseActivity {
  static boolean bCheckLocFlag = false;

  View findPwdArea = null;
  SelnotiaDb selnotiaDb = null;
  TextView phoneText;
  TextView pwdText;
  View loginBtn;
  View registBtn;

  String phone;
  String pwd;

  LoadingDialog loadDialog = null;

  LinearLayout loading = null;
  TextView loadText = null;
  View loadResultView = null;

  TextView retText = null;

  View refreshView = null;

  double gps_lng = 0, gps_lat = 0;
  String loc_addr = null;

  TitleLayout titleLayout = null;

  /**
   * Set when a request starts and cleared only in mUpdateResults, so further taps while a reply is
   * pending are ignored by loginUser.
   */
  boolean bLoading = false;
  /**
   * Passes the server reply from the HTTP callback to dealResult; a null value is handled as a
   * failed login.
   */
  JSONObject retJson = null;

  /**
   * Created during field initialisation, so it is bound to the thread that builds the activity,
   * and posted runnables run there.
   */
  final android.os.Handler updateUiHandler = new android.os.Handler();
  /**
   * Calls dealResult before resetting bLoading and hiding the spinner, so both happen even when
   * dealResult has already called finish.
   */
  final Runnable mUpdateResults = new Runnable() {
    public void run() {
      dealResult();
      bLoading = false;
      loading.setVisibility(View.GONE);
    }
  };

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this order is required.
    requestWindowFeature(Window.FEATURE_NO_TITLE);        //没有标题栏
    setContentView(R.layout.user_login3);
    selnotiaDb = new SelnotiaDb(this);

    getLoginViewWidget();
    initTitleArea();
  }

  void initTitleArea() {
    titleLayout = (TitleLayout) findViewById(R.id.title_area);
    titleLayout.setTitle("登录");
    titleLayout.setRefreshListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (checkAndLoginPhoneUser())
          loginUser();
      }
    });

    titleLayout.setVisiable(true, false, true);
  }

  void getLoginViewWidget() {
    phoneText = (TextView) findViewById(R.id.phone);
    pwdText = (TextView) findViewById(R.id.pwd);
    loginBtn = findViewById(R.id.login_btn);
    registBtn = findViewById(R.id.regist_btn);

    findPwdArea = findViewById(R.id.find_pwd);
    loadDialog = LoadingDialog.getInstance(UserLoginActivity.this);
    loading = (LinearLayout) findViewById(R.id.loading);
    loadText = (TextView) findViewById(R.id.loadText);
    loadResultView = findViewById(R.id.load_result);
    retText = (TextView) findViewById(R.id.ret_info);
    refreshView = findViewById(R.id.refresh);

    // Retry after a failure uses the same check-then-login path as the login button.
    refreshView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (checkAndLoginPhoneUser())
          loginUser();
      }
    });

    loginBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        if (checkAndLoginPhoneUser())
          loginUser();
      }
    });
    registBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        // The login screen finishes before registration opens, so pressing back from registration
        // does not return here.
        Intent intent = new Intent(UserLoginActivity.this, UserRegistActivity.class);
        UserLoginActivity.this.finish();
        startActivity(intent);
      }
    });

    findPwdArea.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike registration, the login screen stays in the back stack under the find-password
        // screen.
        Intent i = new Intent(UserLoginActivity.this, UserFindPwdActivity.class);
        startActivity(i);
      }
    });
  }

  /**
   * Copies both inputs into the phone and pwd fields that loginUser and saveLoginInfo read later.
   * Only the first failing check shows a dialog and returns false. Any account of one or more
   * characters passes, for example "a", while the password must satisfy PhoneUserFormat.checkPwd.
   */
  boolean checkAndLoginPhoneUser() {
    boolean ret = true;
    phone = phoneText.getText().toString();
    pwd = pwdText.getText().toString();

    if (phone == null || phone.length() < 1) {
      (new AlertDialog.Builder(this)).setMessage(
              "输入的帐号格式不正确，须为1位以上的字符！").
              setPositiveButton("确定", null).
              create().show();
      ret = false;
    } else if (pwd == null || !PhoneUserFormat.checkPwd(pwd)) {
      (new AlertDialog.Builder(this)).setMessage(
              "密码格式不正确！").
              setPositiveButton("确定", null).
              create().show();
      ret = false;
    }
    return ret;

  }

  /**
   * Stricter than checkAndLoginPhoneUser: the account must pass MyFormat.isNumber, so "a" is
   * rejected here. It reads the fields without refreshing them from the inputs.
   */
  boolean checkInput() {
    boolean checkOK = false;

    if (phone == null || !MyFormat.isNumber(phone)) {
      (new AlertDialog.Builder(this)).setMessage(
              "输入的帐号格式不正确，请输入数字帐号（用户ID/手机号码）！").
              setPositiveButton("确定", null).
              create().show();
    } else if (!PhoneUserFormat.checkPwd(pwd)) {
      (new AlertDialog.Builder(this)).setMessage(
              "密码格式不正确！").
              setPositiveButton("确定", null).
              create().show();
    } else {
      checkOK = true;
    }

    return checkOK;

  }

  /**
   * Keys from the reply are written one by one. A missing key makes getString throw, and the outer
   * catch only logs it, so values written before that key stay saved and later ones are skipped.
   * The password comes from the pwd field, not from the reply.
   */
  void saveLoginInfo(JSONObject json) {
    if (json != null) {
      try {
        selnotiaDb.forceSaveKeyValue("user-phone", json.getString("phone"), "");
        selnotiaDb.forceSaveKeyValue("user-name", json.getString("user_name"), "");
        selnotiaDb.forceSaveKeyValue("user-pwd", pwd, "");
        selnotiaDb.forceSaveKeyValue("session_id", json.getString("session_id"), "");
        selnotiaDb.forceSaveKeyValue("user-img-id", json.getString("img_id"), "");

        String udid = json.getString("phone_uid");
        Log.e("udidudidudidudidudidudidudid", "" + udid);
        SharedPrefUtils.getInstance().putSUDID(udid);
        SharedPrefUtils.getInstance().putSafeMd5(json.getString("safe_md5"));
        SharedPrefUtils.getInstance().putSId(json.getString("session_id"));
        SharedPrefUtils.getInstance().putPwd(pwd);
        SharedPrefUtils.getInstance().putUsrImgId(json.getString("img_id"));
        SharedPrefUtils.getInstance().putPhoneNum(json.getString("phone"));
        SharedPrefUtils.getInstance().putUserName(json.getString("user_name"));

        String ibg_udid0 = selnotiaDb.queryOnlyValue("ibg_udid");
        // ibg_udid and safe_md5 are rewritten when nothing is stored or the stored id differs from
        // the new phone_uid. For example, stored "A" and reply "B" leads to "B" being saved, while
        // stored "B" and reply "B" leaves both unchanged.
        if (ibg_udid0 == null || (ibg_udid0 != null && !ibg_udid0.equals(udid) && json.getString("safe_md5") != null)) {
          //关联 phone-uid and ibg_udid
          selnotiaDb.forceSaveKeyValue("ibg_udid", udid, "");
          selnotiaDb.forceSaveKeyValue("safe_md5", json.getString("safe_md5"), "");

          MyLog.d(tag, "associate new phone_uid:" + udid + " and old ibg_udid0:" + ibg_udid0);
        }

        // Written on every successful save, unlike ibg_udid above.
        selnotiaDb.forceSaveKeyValue("login_phone", udid, "");

        // Merges name, phone and img_id into the cached user-info JSON only when one exists. Its
        // own catch keeps a parse error from skipping the rest of the save.
        String jsonStr = selnotiaDb.queryOnlyValue("user_home_user_info_json");
        if (jsonStr != null) {
          try {
            JSONObject tmp = new JSONObject(jsonStr);
            tmp.put("name", json.getString("user_name"));
            tmp.put("phone", json.getString("phone"));
            tmp.put("img_id", json.getString("img_id"));

            selnotiaDb.forceSaveKeyValue("user_home_user_info_json", tmp.toString(), "");
            MyLog.d(tag, "tmp-json:" + tmp);
          } catch (Exception ex) {
            ex.printStackTrace();
          }

        }

      } catch (Exception ex) {
        MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
      }
    }

  }

  /**
   * Shows the spinner and hides any earlier failure text before sending. The callback does no UI
   * work itself; it hands the reply to updateUiHandler.
   */
  void loginUser() {
    if (!bLoading) {
      bLoading = true;
      loading.setVisibility(View.VISIBLE);
      loadResultView.setVisibility(View.GONE);

      getLocInfo();
      String url = httpUtil.getUrl(R.string.login_auto_url);
      String key2 = System.currentTimeMillis() + "";
      Md5Tool.md5_32bits(getString(R.string.cb_key) + key2);

      HttpAsyn asyn = new HttpAsyn(db_handler);
      asyn.getJsonByPostFunc(url, new HttpAsynCallback() {

                                @Override
                                public void dealWithData(JSONObject json) {
                                  retJson = json;
                                  updateUiHandler.post(mUpdateResults);
                                }

                              }, "user", phone,
              "pwd", pwd);
    }
  }

  void dealResult() {
    JSONObject json = retJson;
    try {
      // Success needs a non-null reply whose "ret" is true. If "ret" is missing, the exception is
      // only printed, so no failure text appears.
      if (json != null && json.getBoolean("ret")) {
        Toast.makeText(UserLoginActivity.this, "登录成功！", Toast.LENGTH_LONG).show();

        saveLoginInfo(json);

        loading.setVisibility(View.GONE);


        //刷新主列表
        final String PINDAO_ACTION = getString(R.string.pindao_list_need_refresh);

        Intent intent = new Intent(PINDAO_ACTION);
        intent.putExtra("op", "refresh");

        // Asks the main list to refresh, using an action string from resources.
        sendBroadcast(intent);

        //广播，通知我界面刷新
        final String LOGIN_ACTION = getString(R.string.user_login_status_action);

        Intent intent2 = new Intent(LOGIN_ACTION);
        // Tells screens that listen for login status to refresh.
        sendBroadcast(intent2);

        final String FRIEND_ACTION = getString(R.string.user_friends_view_action);
        Intent intent3 = new Intent(FRIEND_ACTION);
        intent3.putExtra("op", "refresh");
        sendBroadcast(intent3);

        Intent i = new Intent();
        i.putExtra("login_success", true);
        // A caller that used startActivityForResult gets result code 0 with login_success set to
        // true.
        setResult(0, i);

        finish();

      } else {
        // With a null reply the message has no reason part; otherwise the server's "msg" is
        // appended.
        String s = json != null ? "原因:" + json.getString("msg") : "";
        retText.setText("登录失败！" + s);
        loadResultView.setVisibility(View.VISIBLE);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads the stored coordinates and address from SharedPrefUtils. Empty or null strings leave
   * gps_lng and gps_lat at their previous values, which start at 0.
   */
  void getLocInfo() {

    String lng = SharedPrefUtils.getInstance().getLongitude();
    String lat = SharedPrefUtils.getInstance().getLatitude();
    if (lng != null && !lng.equals("")) {
      gps_lng = Double.parseDouble(lng);
    }
    if (lat != null && !lat.equals("")) {
      gps_lat = Double.parseDouble(lat);
    }

    loc_addr = SharedPrefUtils.getInstance().getAddress();

    // Falls back to a fixed label when the address is null, the literal "null" or shorter than
    // three characters. For example, "AB" uses the label, while "ABC" is kept.
    String s = loc_addr != null && !loc_addr.equals("null") && loc_addr.length() >= 3 ?
            loc_addr : "未知地点";
    // Appends both coordinates scaled to three decimals by MyFormat.getDoubleScaleVal, for example
    // "(0.0,0.0)" style when no location was stored.
    s += "(" + MyFormat.getDoubleScaleVal(gps_lng, 3) + "," +
            MyFormat.getDoubleScaleVal(gps_lat, 3) + ")";

  }
}
