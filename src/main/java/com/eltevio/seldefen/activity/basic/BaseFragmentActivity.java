/*
 * Base for fragment activities that, on creation, records the network status, obtains the udid,
 * safe_md5 and session id, and then runs the subclass's setContentView, initViews and initData in
 * that order. Stored identifiers come from SharedPrefUtils. When the udid or safe_md5 is missing,
 * getUdidWithOutReg posts device and app details, stores the returned pair and chains into
 * getSessionId, which posts that pair to get a session id. Both requests are asynchronous, so
 * subclass setup runs before they finish. It also adds slide animations to startActivity,
 * startActivityForResult and finish, and offers plain and custom toasts.
 */
package com.eltevio.seldefen.activity.basic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eltevio.seldefen.MainActivity;
import com.eltevio.seldefen.MainApplication;
import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.activity.SplashActivity;
import com.eltevio.seldefen.entity.api.SessionIdApi;
import com.eltevio.seldefen.entity.api.UDIDInfoApi;
import com.eltevio.seldefen.util.NetStatusUtil;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.core.task.Priority;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

public abstract class BaseFragmentActivity extends FragmentActivity {
    View layout;
    TextView tv;
    private Context mContext;
    /**
     * ibg_udid and safe_md5 are set either from preferences or from the udid reply. session_id is
     * set only from preferences, so a session id fetched over the network is stored in preferences
     * but not written into this field.
     */
    public String ibg_udid, safe_md5, session_id;
    protected String app_kind;
    protected String ibg_ver;
    protected String phoneNum, imei, imsi, serialNum, android_id, mac;
    protected String manufacturer, deviceModel, sdk_ver, module;
    private Toast toast;
    /**
     * Set once a failed session request has led to a new udid request, and cleared when a session
     * id is obtained. Each activity instance therefore falls back to the udid request at most once
     * between successes.
     */
    private boolean udidRefreshed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.setLogOff(false);
        LogUtils.d("[StartOrder] BaseFragmentActivity: onCreate" + getClass().toString());
        super.onCreate(savedInstanceState);
        // In the restart branch no window setup, identifier lookup or subclass init runs, so
        // subclass code must not expect its views or mContext to exist there.
        if (MainApplication.appState == -1) {
            LogUtils.d("[StartOrder] BaseFragmentActivity: restartApplication" + getClass().toString());
            restartApplication();
        } else {
            // requestWindowFeature must run before content is added, and the subclass's
            // setContentView comes a few lines later; Android throws if a feature is requested
            // after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // mContext is assigned before saveNetStatus and getUdid because they and the request
            // callbacks read it. getmContext returns null before this point and in the restart
            // branch.
            mContext = this;
            saveNetStatus();
            // Any requests started here are asynchronous, so setContentView, initViews and
            // initData run right away without their results.
            getUdid();
            setContentView();
            initViews();
            initData();
        }
    }

    public Context getmContext() {
        return this.mContext;
    }

    /**
     * 程序状态异常时重新启动
     */
    private void restartApplication() {
        LogUtils.d("[StartOrder] BaseFragmentActivity: restartApplication" + getClass().toString());
        // MainActivity goes back to the splash screen and finishes itself. Any other activity
        // brings MainActivity forward with CLEAR_TOP and the RESTART_APP extra, then finishes as
        // well. This goes through the overridden startActivity, so the slide animation plays here
        // too.
        if (this.getClass() == MainActivity.class) {
            /**主窗口：回到启动页*/
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("RESTART_APP", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 保存设备联网状态
     */
    private void saveNetStatus() {
        // The network status string is read and stored in preferences each time a subclass
        // activity is created normally.
        String status = NetStatusUtil.getNetStatus(mContext);
        SharedPrefUtils.getInstance().putNetStatus(status);
    }

    protected abstract void setContentView();

    protected abstract void initViews();

    protected abstract void initData();

    /**
     * 获取sudid
     */
    public void getUdid() {
        // Both stored values must be present. If either is null, a fresh pair is requested and
        // that reply then leads to the session request; if both are present, the fields are filled
        // and the session step runs directly.
        String udid = SharedPrefUtils.getInstance().getsUdid();
        String safeMd5 = SharedPrefUtils.getInstance().getSafeMd5();
        LogUtils.e("0__ibg_udid:" + udid + "safe_md5 exists:" + (safeMd5 != null));
        // 之前未获取,重新请求
        if (udid == null || safeMd5 == null) {
            getUdidWithOutReg();
        } else {
            ibg_udid = udid;
            safe_md5 = safeMd5;
            getSessionId();
        }
    }

    /**
     * 获取用户session id
     */
    private void getSessionId() {
        // A stored session id is reused as it is. The request is sent only when preferences hold
        // none, and it sends ibg_udid and safe_md5, which must already be set by getUdid or the
        // udid reply.
        session_id = SharedPrefUtils.getInstance().getsId();
        LogUtils.e("session_id exists:" + (session_id != null));
        if (session_id == null) {
            // 获取会话ID
            WHttpUtils httpUtils = new WHttpUtils();
            String urlS = UrlApi.getUrl(mContext, R.string.get_sessionid_url);
            WRequestParams params = new WRequestParams();
            params.setPriority(Priority.BG_TOP);
            params.addBodyParameter("udid", ibg_udid, "safe_md5", safe_md5);
            httpUtils.send(WHttpRequest.WHttpMethod.POST, urlS, params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    Gson gson = new Gson();
                    // Gson maps the JSON body onto SessionIdApi, and its ret flag decides between
                    // storing the session id and showing the server message.
                    SessionIdApi sessionId = gson.fromJson(responseInfo.result, SessionIdApi.class);
                    LogUtils.e("" + sessionId.isRet());
                    if (sessionId.isRet()) {
                        SharedPrefUtils.getInstance().putSId(sessionId.getSession_id());
                        // Clearing the flag lets a later session failure in this activity fall
                        // back to a new udid request once more.
                        udidRefreshed = false;
                    } else {
                        showToast("获取会话失败：" + sessionId.getMsg());
                    }

                }

                @Override
                public void onFailure(WHttpException error, String msg) {
                    // A failed session request asks for a new udid once, and a successful udid
                    // request retries the session request. A second failure shows a message.
                    if (!udidRefreshed) {
                        // The flag is set before the udid request, so a session failure after the
                        // new udid takes the toast branch instead of requesting again.
                        udidRefreshed = true;
                        getUdidWithOutReg();
                    } else {
                        showToast("获取会话失败：" + msg);
                    }
                }

            });// .end httpUtils.
        }// end if session_id
    }

    /**
     * 未注册时获取udid
     */
    private void getUdidWithOutReg() {
        // 获取初始化信息
        getDeviceInfo();
        // Both collectors fill the fields used in the request body below, so they must run before
        // the parameters are built. getAppInfo also stores the kind and version in preferences.
        getAppInfo();
        // 请求ibg_udid和safe_md5
        WHttpUtils httpUtils = new WHttpUtils();
        String url = UrlApi.getUrl(mContext, R.string.phone_user_udid_url);
        WRequestParams params = new WRequestParams();
        params.setPriority(Priority.BG_TOP);
        // Parameters are passed as name and value pairs in one call. model is sent from
        // deviceModel, which getDeviceInfo sets to an empty string, and module carries
        // Build.MODEL.
        params.addBodyParameter("ibg_kind", app_kind, "imei", imei, "imsi", imsi, "serial_num", serialNum,
                "android_id", android_id, "mac", mac, "ibg_ver", ibg_ver, "m", manufacturer, "model", deviceModel,
                "sdk_ver", sdk_ver, "module", module);
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.e("get udid with out reg");
                Gson gson = new Gson();
                UDIDInfoApi otherInfo = gson.fromJson(responseInfo.result, UDIDInfoApi.class);
                if (otherInfo.isRet()) {
                    // The new udid and safe_md5 go into the fields and into preferences before
                    // getSessionId runs, because that request reads the fields.
                    ibg_udid = otherInfo.getUdid();
                    safe_md5 = otherInfo.getSafe_md5();
                    SharedPrefUtils.getInstance().putTempUDID(ibg_udid);
                    SharedPrefUtils.getInstance().putSUDID(ibg_udid);
                    SharedPrefUtils.getInstance().putSafeMd5(safe_md5);
                    getSessionId();
                } else {
                    showToast("获取用户ID失败：" + otherInfo.getMsg());
                }
            }

            @Override
            public void onFailure(WHttpException error, String msg) {
                // Unlike the session request, a failed udid request is not retried; it only shows
                // the message.
                showToast("获取用户ID失败：" + msg);
            }

        });// end http
    }

    /**
     * 获取设备信息
     */
    protected void getDeviceInfo() {

        // Telephony, settings, Wi-Fi and build values are read into the fields. Some telephony
        // values can be null, for example when no SIM is present. phoneNum is read and logged but
        // is not part of the udid request.
        TelephonyManager telePhonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        imei = telePhonyManager.getDeviceId();// 获取IMEI码
        imsi = telePhonyManager.getSubscriberId();// 获取IMSI码
        serialNum = telePhonyManager.getSimSerialNumber();// 获取序列号
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        mac = info.getMacAddress();// 硬件mac地址
        manufacturer = Build.MANUFACTURER;
        deviceModel = "";
        sdk_ver = Build.VERSION.SDK;
        module = Build.MODEL;
        phoneNum = telePhonyManager.getLine1Number();
        LogUtils.w("imei:" + imei + "imsi:" + imsi + "serialNum:" + serialNum + "android_id:" + android_id + "mac:"
                + mac + "manufacturer" + manufacturer + "module:" + module + "sdk_ver:" + sdk_ver + "phoneNum:"
                + phoneNum);
    }

    /**
     * 获取APP信息,通过PackageManager获取AndroidManifest.xml定义的信息
     */
    @SuppressWarnings("deprecation")
    protected void getAppInfo() {
        // app_kind comes from a string resource, and ibg_ver is the manifest versionCode as text,
        // so versionCode 12 gives "12". If the package lookup fails, ibg_ver keeps its earlier
        // value, which is null on the first call, and that value is stored.
        app_kind = getString(R.string.ibg_kind);
        PackageManager manager = getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            ibg_ver = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e.getMessage(), e);
        }
        SharedPrefUtils.getInstance().putAppKind(app_kind);
        SharedPrefUtils.getInstance().putAppVer(ibg_ver);

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        // The transition is set right after the start call so that it applies to this start: the
        // new screen slides in from the right and the old one out to the left.
        overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        super.startActivityForResult(intent, requestCode);

        overridePendingTransition(R.anim.s_right_in, R.anim.s_left_out);
    }

    @Override
    public void finish() {
        // The call after super.finish() chooses the exit animation. MainActivity closes with none
        // (0, 0), and any other subclass slides back the opposite way from a start.
        super.finish();
        if (this.getClass() == MainActivity.class) {
            /**主窗口不使用过渡动画*/
            overridePendingTransition(0, 0);
        } else {
            overridePendingTransition(R.anim.e_left_in, R.anim.e_right_out);
        }
    }

    public void showToast(String msg) {
        // Uses mContext, so it depends on onCreate having taken the normal branch. Prefixing ""
        // turns a null message into the text "null".
        Toast.makeText(this.mContext, "" + msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 自定义toast
     */
    public void showCustomToast(String msg) {
        // The inflated layout and the Toast are created on first use and kept for the activity's
        // lifetime, so later calls only change the text. The TextView is kept as the layout's tag
        // and read back from there.
        if (layout == null) {
            LayoutInflater inflater = getLayoutInflater();
            layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_ll));
            tv = (TextView) layout.findViewById(R.id.custom_toast_tv);
            layout.setTag(tv);
        } else {
            tv = (TextView) layout.getTag();
        }
        tv.setText("" + msg);
        if (toast == null) {
            toast = new Toast(this.mContext);
            // Gravity.TOP with zero offsets puts the toast at the top edge instead of the default
            // bottom position.
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
        }
        toast.show();
    }
}
