/*
 * Polls the server for notification counts every 30 seconds while the service exists, saves the
 * answer in SharedPrefUtils and then broadcasts "com.msg" so AppNotificationBroad can republish
 * the saved values. onCreate starts an UploadingThread whose loop calls requestNofic and then
 * sleeps, and onDestroy clears that thread's run flag so the loop ends. requestNofic only sends
 * the request; parsing, saving and the broadcast all happen inside the HTTP callback. Bound
 * clients receive MyBinder, which hands back this same service instance.
 */
package com.eltevio.seldefen.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.util.http.OCHttpUtils;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定式Service，定时请求应用通知状态
 */
public class AppNotficationBindService extends Service {

    private static final String TAG = "AppNotficationBindService";
    /**
     * Created and started once in onCreate; onDestroy stops it only through its flag, never by
     * interrupting it.
     */
    private UploadingThread uploadingThread = null;
    /**
     * One binder returned to every bind, so all clients reach the same service object.
     */
    private MyBinder myBinder = new MyBinder();

    public void MyMethod() {
        Log.e(TAG, "AppNotficationBindService-->MyMethod()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d("AppNotficationBindService-->onBind()");
        return myBinder;
    }

    @Override
    public void onCreate() {
        LogUtils.d("AppNotficationBindService-->onCreate()");
        if (uploadingThread == null) {
            uploadingThread = new UploadingThread();
        }
        // onCreate runs whether the service was started or bound, so polling begins either way.
        uploadingThread.start();
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtils.d("AppNotficationBindService-->onStart()");
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.d("AppNotficationBindService-->onDestroy()");
        if (uploadingThread != null) {
            // Clears the loop flag without interrupting the sleep, so the thread ends at its next
            // check, up to 30 seconds after destruction.
            uploadingThread.shopThread();
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.d("AppNotficationBindService-->onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * app通知相关接收
     */
    private void requestNofic() {
        String url = UrlApi.getUrl(getApplication(),
                R.string.user_status_all_url);
        OCHttpUtils httpUtils = new OCHttpUtils();
        WRequestParams param = new WRequestParams();
        SharedPrefUtils mActInstance = SharedPrefUtils.getInstance();
        // The request body carries the saved uid and the app kind string from resources.
        param.addBodyParameter("uid", mActInstance.getsUdid(),
                "app", getString(R.string.ibg_kind));
        httpUtils.send(WHttpRequest.WHttpMethod.POST, url, param,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(WHttpException error, String msg) {
                        LogUtils.e("动态通知数据请求失败，原因：" + msg);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        SharedPrefUtils mActInstance = SharedPrefUtils.getInstance();
                        try {
                            JSONObject info = new JSONObject(responseInfo.result);
                            LogUtils.d("应用通知信息：" + info);
                            if (info != null) {
                                // The nine count and flag fields are saved only when "ret" is
                                // true; a missing key in either branch throws JSONException, which
                                // skips everything after it, including the broadcast.
                                if (info.getBoolean("ret")) {
                                    mActInstance.putGfNew(info.getString("gf_new"));
                                    mActInstance.putGfCnt(info.getString("gf_cnt"));
                                    mActInstance.putUmsgNew(info.getString("umsg_new"));
                                    mActInstance.putNfCnt(info.getString("nf_cnt"));
                                    mActInstance.putUfCnt(info.getString("uf_cnt"));
                                    mActInstance.putNfNew(info.getString("nf_new"));
                                    mActInstance.putFreqCnt(info.getString("freq_cnt"));
                                    mActInstance.putCreqCnt(info.getString("creq_cnt"));
                                    mActInstance.putCircleCnt(info.getString("circle_cnt"));
                                }
                                LogUtils.e("应用通知信息2：" + info);
                            /* 关注动态 */
                                String sFeedCnt = mActInstance.getFeedCnt();
                                // feed_cnt is added to the saved total rather than replacing it: a
                                // saved "3" plus a response feed_cnt of 2 saves "5"; with nothing
                                // saved the total starts at 0.
                                int feedCnt = 0;
                                if (sFeedCnt != null) {
                                    feedCnt = Integer.parseInt(sFeedCnt);
                                }
                                mActInstance.putFeedCnt(feedCnt + info.getInt("feed_cnt") + "");
                                // pd_new and app_ver are saved even when "ret" is false, each
                                // converted from int to string.
                                mActInstance.putPdNew(info.getInt("pd_new") + "");
                            /* 新版Vercode */
                                mActInstance.putNewAppVer(info.getInt("app_ver") + "");
                            }
                            LogUtils.e("应用通知信息3：" + info);
                            // Sent only after the values are saved, so the receiver reads the new
                            // counts.
                            Intent mIntent = new Intent("com.msg");
                            sendBroadcast(mIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * @param mContext
     * @param className 判断服务是否开启
     * @return
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        // Looks for a running service whose component class name equals className exactly, for
        // example AppNotficationBindService.class.getName(); returns false when the running list
        // is empty or nothing matches.
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    class UploadingThread extends Thread {

        /**
         * Checked on every pass of the loop; shopThread sets it to false and nothing sets it back.
         */
        private boolean isRun = true;

        @Override
        public void run() {
            /**
             * 每30秒请求一次通知状态
             */
            while (isRun) {
                LogUtils.d("-----2014-11-29 AppNotficationBindService-----");
                // Each pass fires one request and then sleeps 30000 ms, so requests go out about
                // every 30 seconds while isRun holds.
                requestNofic();
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop carries on, so stopping depends on
                    // isRun alone.
                    e.printStackTrace();
                }
            }
        }

        public void shopThread() {
            isRun = false;
        }

    }

    // 定义一个集成自Bind的内部类，并添加相应的业务方法
    public class MyBinder extends Binder {
        public AppNotficationBindService getService1() {
            // Returns the outer service so a client in the same process can call its methods
            // directly.
            return AppNotficationBindService.this;
        }
    }
}
