/*
 * Runs the phone sign-up screen. registUser2 reads the phone, name and two password fields and
 * validates them. It then posts them with device data, location and a timestamped signature
 * through HttpAsyn. The callback keeps the JSON in retJson and posts mUpdateResults to
 * updateUiHandler, so dealResult touches views on the UI thread. On success it stores the account
 * values in SelnotiaDb, sets the result extras, broadcasts three refresh actions and finishes; on
 * failure it shows the reason with a retry view. The bLoading flag stays set from request start
 * until the posted runnable clears it, and blocks overlapping requests.
 */
package selnotia.basic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.http.HttpPostJson;
import selnotia.pindao.PindaoInfoIniter;
import selnotia.util.Md5Tool;
import selnotia.util.MyFormat;
import selnotia.util.MyLog;
import com.eltevio.seldefen.util.format.PhoneUserFormat;
import selnotia.widget.TitleLayout;

import org.json.JSONObject;

public class UserRegistActivity extends SelnotiaBaseActivity 
{
    public static String tag = "PhoneUserLoginActivity-TAG";
    /**
     * Static, so it is shared by every instance in the process and survives a new activity
     * instance; getLocInfo sets it once a stored location with both coordinates present has been
     * used.
     */
    static boolean bCheckLocFlag=false;


    String phone, name, pwd1, pwd2;
    TextView phoneText, nameText, pwdText1, pwdText2;

    SelnotiaDb selnotiaDb = null;

    Intent intent = null;

    View registBtn = null;
    View cancelBtn = null;
    View userProtocolView = null;
    View loading = null;
    TextView  loadText = null;

    View loadResultView = null;
    TextView retText = null;
    View refreshView = null;


    PindaoInfoIniter pindaoIniter = null;

    TitleLayout titleLayout = null;

    String tmp_udid = null;
    String tmp_sessionid = null;
    String tmp_safemd5 = null;

    /**
     * Set when a request starts and cleared only by the posted result runnables; registUser2 and
     * getNewSessionId return early while it is true, so repeated taps send no second request.
     */
    boolean bLoading = false;
    /**
     * Written by the HTTP callback and read later by the runnable posted to updateUiHandler; null
     * means no response arrived.
     */
    JSONObject retSessionJson = null;
    JSONObject retJson = null;

    /**
     * Built during activity construction, so its posts run on the main thread, where the views may
     * be changed.
     */
    final Handler updateUiHandler = new Handler();
    final Runnable mUpdateSessionResults = new Runnable() {
        public void run() {
            dealSessionResult();
            // bLoading is cleared before registUser2 is called, because registUser2 returns at
            // once while it is still set.
            bLoading = false;
            loading.setVisibility(View.GONE);
            // Registration continues only when a numeric udid, a safe_md5 and a session id were
            // all obtained; if any is missing, the failure panel that dealSessionResult shows is
            // left as the outcome.
            if (MyFormat.isNumber( tmp_udid )
                && tmp_safemd5 != null && tmp_sessionid != null) {
                registUser2();
            }
        }
    };//end mUpdateSessionResults

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            dealResult();
            bLoading = false;
            loading.setVisibility(View.GONE);
        }
    };//end mUpdateResults

    /**
     * Start at 0.0, so a failed read in getLocInfo leaves a near-zero sum that selects the
     * stored-location fallback.
     */
    double gps_lng = 0.0, gps_lat = 0.0;
    String loc_addr = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.user_regist2);

        selnotiaDb = new SelnotiaDb(this);

        intent = getIntent();

        initWidget();
        initTitleArea();

        getAndroidDeviceId();
        getAndroidDeviceInfo();

        // Posted with a 100 ms delay, so the channel setup runs after onCreate has returned rather
        // than inside it.
        Handler tmpHandler = new Handler();
        tmpHandler.postDelayed(new Runnable() {
                public void run() {
                    pindaoIniter = new PindaoInfoIniter(UserRegistActivity.this);
                    pindaoIniter.forceGetNetTjPd(null);
                }
            }, 100);
    }

    void initTitleArea() {
        titleLayout = (TitleLayout) findViewById(R.id.title_area);
        titleLayout.setTitle("注册");
        // The title-bar refresh action repeats the whole registration; the bLoading guard in
        // registUser2 still applies.
        titleLayout.setRefreshListener( new OnClickListener(){
                public void onClick(View v){
                    registUser2();
                }
            });
        titleLayout.setVisiable(true, false, true);
    }

    void initWidget() {

        phoneText = (TextView) findViewById(R.id.phone);
        nameText = (TextView) findViewById(R.id.name);
        pwdText1 = (TextView) findViewById(R.id.pwd1);
        pwdText2 = (TextView) findViewById(R.id.pwd2);

        registBtn = findViewById(R.id.regist_btn);
        registBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    registUser2();
                }
            });

        loading = (View) findViewById(R.id.loading);
        loadText = (TextView)findViewById(R.id.loadText);

        loadResultView = (View) findViewById(R.id.load_result);
        retText = (TextView) findViewById(R.id.ret_info);
        refreshView = (View) findViewById(R.id.refresh);
        // The retry view sits inside the failure panel and sends the registration again with the
        // current field values.
        refreshView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    registUser2();
                }
            });
    }

    /**
     * Checks the phone, then the name, then the format of both passwords, then that they match,
     * and stops at the first failure with one toast. For example, with a valid phone and name and
     * passwords "abc123" and "abc124" that both pass checkPwd, only the mismatch toast shows and
     * false is returned. A null phone gives the phone-format toast.
     */
    boolean checkInput() {
        boolean bRet = false;
        if (phone != null && PhoneUserFormat.checkPhone(phone)) {
            if (!PhoneUserFormat.checkName(name)) {
                Toast.makeText(this, "名称格式错误！", Toast.LENGTH_SHORT).show();
            } else if ( PhoneUserFormat.checkPwd(pwd1) && PhoneUserFormat.checkPwd(pwd2) ) {
                if (!pwd1.equals(pwd2)) {
                    Toast.makeText(this, "两次密码输入不一致！", Toast.LENGTH_SHORT).show();
                } else {
                    bRet = true;
                }
            } else {
                Toast.makeText(this, "密码格式错误！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
        }
        return bRet;
    }

    /**
     * Does nothing for a null response. Any exception, such as getString failing when "session_id"
     * is absent, is only logged, and the writes made before it stay saved.
     */
    void saveLoginInfo(JSONObject json) {
        if (json == null) return;
        try {
            selnotiaDb.forceSaveKeyValue("user-name", name, "");
            selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
            selnotiaDb.forceSaveKeyValue("user-pwd", pwd1, "");
            selnotiaDb.forceSaveKeyValue("login_phone", ibg_udid, "");

            selnotiaDb.forceSaveKeyValue("ibg_udid", tmp_udid, "");
            selnotiaDb.forceSaveKeyValue("safe_md5", tmp_safemd5, "");

            selnotiaDb.forceSaveKeyValue("session_id", json.getString("session_id"), "");

        } catch (Exception ex) {
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
    }

    /**
     * Blocks until HttpPostJson.getJson returns. Both values are cleared first, so a failed or
     * rejected call leaves them null and the check in mUpdateSessionResults then stops
     * registration.
     */
    void getUdid() {
        tmp_safemd5 = null;
        tmp_udid = null;

        JSONObject json = null;

        String url = httpUtil.getUrl(R.string.phone_user_udid_url);
        json = HttpPostJson.getJson( url, "imei", imei,
                        "imsi", imsi, "serial_num", serialNum, "mac", mac,
                        "android_id", androidId, "ibg_kind", ibg_kind, "ibg_ver", ibg_ver,
                        "m", manufacturer, "model", deviceModel, "sdk_ver", sdk_ver, 
                        "module", module
                    );

        if (json != null) {
            try {
                // If "udid" is present but "safe_md5" is missing, tmp_udid is already set when
                // getString throws, and tmp_safemd5 stays null.
                if (json.getBoolean("ret")) {
                    tmp_udid = json.getString("udid");
                    tmp_safemd5 = json.getString("safe_md5");
                }
            } catch (Exception ex) {
                MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
            }
        }
    }//end getUdid

    /**
     * Asynchronous: the callback only stores the JSON and posts mUpdateSessionResults. That
     * runnable clears bLoading and the loading view, and can then chain into registUser2.
     */
    void getNewSessionId() {
        if (bLoading) {
            return;
        } else {
            bLoading = true;
        }

        loading.setVisibility(View.VISIBLE);
        loadResultView.setVisibility(View.GONE);
        tmp_sessionid = null;

        String url = httpUtil.getUrl(R.string.get_sessionid_url);
        HttpAsyn asyn =  new HttpAsyn(db_handler);
        asyn.getJsonByPostFunc( url, new HttpAsynCallback(){
                public void dealWithData(JSONObject json) {
                    retSessionJson = json;
                    updateUiHandler.post(mUpdateSessionResults);
                }
            }
            , new Object[]{ "udid", tmp_udid, "safe_md5", tmp_safemd5 } );
    }//end getNewSessionId

    /**
     * A "ret" of true yields the session id. A missing or false "ret", a null response or a JSON
     * exception all show the same failure text with the retry panel.
     */
    void dealSessionResult() {
        JSONObject json = retSessionJson;

        try {
            if (json != null && json.getBoolean("ret")) {
                tmp_sessionid = json.getString("session_id");

                loadResultView.setVisibility(View.GONE);
            } else {
                retText.setText("注册失败！原因：生成用户ID失败");
                loadResultView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            retText.setText("注册失败！原因：生成用户ID失败");
            loadResultView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same input handling as registUser2, but it first gets a udid synchronously and then a
     * session id. Registration then goes on from mUpdateSessionResults rather than here.
     */
    void registUser() {
        phone = phoneText.getText().toString();
        name = nameText.getText().toString();
        pwd1 = pwdText1.getText().toString();
        pwd2 = pwdText2.getText().toString();

        // Only phone and name are trimmed; spaces in the passwords are kept and count toward the
        // match check.
        phone = (phone != null) ? phone.trim() : phone;
        name = (name != null) ? name.trim() : name;

        if (checkInput()) {
            getUdid();
            getNewSessionId();
        }
    }

    void registUser2() {
        phone = phoneText.getText().toString();
        name = nameText.getText().toString();
        pwd1 = pwdText1.getText().toString();
        pwd2 = pwdText2.getText().toString();

        phone = (phone != null) ? phone.trim() : phone;
        name = (name != null) ? name.trim() : name;

        // Validation runs before the busy check, so a format error still shows its toast while a
        // request is pending.
        if ( !checkInput() || bLoading) {
            return;
        } else {
            bLoading = true;
        }

        loading.setVisibility(View.VISIBLE);
        loadResultView.setVisibility(View.GONE);

        // Must run before the parameter array is built, since the array captures the gps and
        // address values at that moment.
        getLocInfo();

        String url = httpUtil.getUrl(R.string.regist_auto_url);

        // request signature: md5 of the client key plus the current timestamp
        String key_ts = System.currentTimeMillis()+"";
        String key_md5v1 = Md5Tool.md5_32bits( getString(R.string.cb_key) + key_ts );

        HttpAsyn asyn =  new HttpAsyn(db_handler);
        // Parameters are alternating key and value entries. bLoading stays true until
        // mUpdateResults runs dealResult on the UI thread.
        asyn.getJsonByPostFunc( url, new HttpAsynCallback(){
                public void dealWithData(JSONObject json) {
                    retJson = json;
                    updateUiHandler.post(mUpdateResults);
                }
            }
            , new Object[]{ "phone", phone, "user_name", name, "pwd", pwd1, "action", "regist_huaxo", "cb_key1", key_md5v1, "cb_key2", key_ts, "from", getString(R.string.cb_from),
                "gps_lng", gps_lng, "gps_lat", gps_lat, "addr", loc_addr, "imei", imei, "imsi", imsi, "serial_num", serialNum, "mac", mac,
                "android_id", androidId, "ibg_kind", ibg_kind, "ibg_ver", ibg_ver,
                "m", manufacturer, "model", deviceModel, "sdk_ver", sdk_ver, 
                "module", module
            } );


    }

    /**
     * On success saveLoginInfo writes first. Then "ibg_udid" and "login_phone" are rewritten with
     * the server's "phone_uid", replacing the values saveLoginInfo stored. setResult comes before
     * finish so the caller receives both extras.
     */
    void dealResult() {
        JSONObject json = retJson;

        try {
            if (json != null && json.getBoolean("ret")) {
                saveLoginInfo( json );
                Intent intent = new Intent();

                intent.putExtra("login_success", true);
                intent.putExtra("regist_success", true);
                this.setResult(0, intent);

                selnotiaDb.forceSaveKeyValue("user-name", name, "");
                boolean bRet1 = true;
                boolean bRet2 = true;
                boolean bRet3 = true;
                // retry each save once if the first attempt fails
                if( !selnotiaDb.forceSaveKeyValue("user-phone", phone, "") ) {
                    bRet1 = selnotiaDb.forceSaveKeyValue("user-phone", phone, "");
                }
                // The old record is deleted before "0" is saved, so the image id starts at "0" for
                // the new account.
                selnotiaDb.deleteRecord("user-img-id");
                selnotiaDb.forceSaveKeyValue("user-img-id", "0", "");
                // If "phone_uid" is missing, getString throws into the outer catch. The toast,
                // broadcasts and finish are then skipped, and the screen stays open with no
                // failure panel.
                if( !selnotiaDb.forceSaveKeyValue("ibg_udid", json.getString("phone_uid"), "") ) {
                    bRet2 = selnotiaDb.forceSaveKeyValue("ibg_udid", json.getString("phone_uid"), "");
                }
                selnotiaDb.forceSaveKeyValue("session_id", json.getString("session_id"), "");
                if( !selnotiaDb.forceSaveKeyValue("login_phone", json.getString("phone_uid"), "") ) {
                    bRet3 = selnotiaDb.forceSaveKeyValue("login_phone", json.getString("phone_uid"), "");
                }

                Toast.makeText(this, "注册成功！", Toast.LENGTH_LONG).show();
                MyLog.e( tag, "save login-status,bRet1:"+bRet1+" , bRet2="+bRet2+" , bRet3"+bRet3
                    +" ibg_udid:"+db_handler.queryOnlyValue("ibg_udid")
                    +" result-uid:"+json.getString("phone_uid")
                    +" binded:"+(json.has("binded")?json.getBoolean("binded"):"null") );

                // Has its own catch, so a failure while adding to the cached user JSON does not
                // stop the broadcasts and finish below.
                try {
                    json.put("name", name);
                    json.put("phone", phone);
                    json.put("img_id", "0");

                    selnotiaDb.forceSaveKeyValue("user_home_user_info_json", json.toString(),"");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Three broadcasts, with action names taken from string resources, ask the channel
                // list, the login status listeners and the friends view to refresh.
                String PINDAO_ACTION = getString(R.string.pindao_list_need_refresh);
                Intent intent_ = new Intent(PINDAO_ACTION);
                intent_.putExtra("op", "refresh");
                sendBroadcast(intent_);

                String LOGIN_ACTION = getString(R.string.user_login_status_action);
                Intent intent2 = new Intent(LOGIN_ACTION);
                sendBroadcast(intent2);

                String FRIEND_ACTION = getString(R.string.user_friends_view_action);
                Intent intent3 = new Intent(FRIEND_ACTION);
                intent3.putExtra("op", "refresh");
                sendBroadcast(intent3);

                this.finish();

            } else {
                // Uses the server's "msg" when a response exists and a "system busy" reason when
                // it is null. If "msg" is absent, getString throws and the panel is not shown.
                String errMsg = (json != null)?("原因："+json.getString("msg")):"原因：系统繁忙";
                retText.setText("注册失败！"+errMsg);
                loadResultView.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Each value is read in its own try. A missing entry fails the cast or unboxing and leaves the
     * previous field value in place, which is 0.0 for the coordinates on a first call.
     */
    void getLocInfo() {
        SelnotiaApplication app = (SelnotiaApplication)getApplication();

        try {
            gps_lng = (Double)app.get("gps_lng");
        } catch ( Exception ex ) {
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
        try {
        gps_lat = (Double)app.get("gps_lat");
        } catch ( Exception ex ) {
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }
        try {
        loc_addr = (String)app.get("loc_addr");
        } catch ( Exception ex ) {
            MyLog.d(tag, "" + (ex != null ? ex.getLocalizedMessage() : "null"));
        }

        // fall back to the last saved location when the current one is near zero
        double min_gps_val = 0.1;
        // Example: lng 0.03 and lat 0.05 add up to 0.08, below 0.1, so the stored location is
        // used; 116.4 and 39.9 keep the current values.
        if ( (Math.abs(gps_lng)+Math.abs(gps_lat)) < min_gps_val) {
            MyLog.d(tag, "from the selnotiaDb  get last gps_info!");
            String str_lng = db_handler.queryOnlyValue("gps_lng");
            String str_lat = db_handler.queryOnlyValue("gps_lat");

            // A stored value that MyFormat.isDouble rejects becomes 0.0 instead of throwing in
            // parseDouble.
            double d_lng = MyFormat.isDouble(str_lng) ? Double.parseDouble(str_lng) : 0.0;
            double d_lat = MyFormat.isDouble(str_lat) ? Double.parseDouble(str_lat) : 0.0;

            loc_addr = db_handler.queryOnlyValue("loc_addr");

            // The coordinates are replaced only when both stored strings exist, but loc_addr above
            // has already been replaced by the stored address either way.
            if (str_lng != null && str_lat != null) {
                gps_lng = d_lng;
                gps_lat = d_lat;

                // An address is kept only if it is non-null, is not the text "null" and has at
                // least 3 characters; otherwise the "unknown place" text is used.
                loc_addr = (loc_addr != null && !loc_addr.equals("null") && loc_addr.length()>=3 )?loc_addr:"未知地点";
                String loc_info = loc_addr  + "("+MyFormat.getDoubleScaleVal(d_lng,2)
                    +","+MyFormat.getDoubleScaleVal(d_lat,2)+")";
                if(!bCheckLocFlag) {
                }
                bCheckLocFlag = true;
            }
        }

        // Applies the same address rule as the fallback branch, but formats the coordinates to 3
        // decimal places instead of 2.
        String loc_addr2 = (loc_addr != null && !loc_addr.equals("null") && loc_addr.length()>=3)?loc_addr:"未知地点";
        String loc_info2 = loc_addr2  + "("+MyFormat.getDoubleScaleVal(gps_lng,3)
            +","+MyFormat.getDoubleScaleVal(gps_lat,3)+")";

    }//end getLocInfo()

}//end class
