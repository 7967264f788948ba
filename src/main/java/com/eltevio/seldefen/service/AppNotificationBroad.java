/*
 * Listens for the "com.msg" broadcast that AppNotficationBindService sends after saving
 * notification counts. It copies the saved counts from SharedPrefUtils into an AppNotficationApi
 * and rebroadcasts that object as the "app_notifi" extra of a "com.dgc.notifi.broad" intent.
 * Because the values are read back from storage rather than from the incoming intent, listeners
 * get whatever was saved last.
 */
package com.eltevio.seldefen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eltevio.seldefen.entity.api.AppNotficationApi;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;

/**
 * 应用通知广播接收器
 */
public class AppNotificationBroad extends BroadcastReceiver {
    private final static String TAG = "应用通知  - 广播接收器";
    public AppNotificationBroad() {
        Log.e(TAG, TAG);
    }
   @Override
    public void onReceive(Context context, Intent intent) {
       Log.e(TAG, "onReceive");
       Bundle bundle = intent.getExtras();
       // Only "com.msg" (sent by AppNotficationBindService once it has stored the counts) is
       // handled; the bundle is passed along but not read.
       if (intent.getAction().equals("com.msg")) {
            processCustomMessage(context, bundle);
        }
    }
    /**
     * 将保存的通知状态作为广播发出
     *
     * @param context
     * @param bundle
     */
    private void processCustomMessage(Context context, Bundle bundle) {

        // The values are read at the moment of receipt, so each rebroadcast carries the most
        // recently saved strings.
        Intent intent = new Intent("com.dgc.notifi.broad");
        AppNotficationApi api = new AppNotficationApi();
        SharedPrefUtils instance = SharedPrefUtils.getInstance();
        api.setNf_cnt(instance.getNfCnt());
        api.setGf_cnt(instance.getGfCnt());
        api.setUf_cnt(instance.getUfCnt());
        api.setNf_new(instance.getNfNew());
        api.setGf_new(instance.getGfNew());
        api.setUmsg_new(instance.getUmsgNew());
        api.setFreq_cnt(instance.getFreqCnt());
        api.setCreq_cnt(instance.getCreqCnt());
        api.setCircle_cnt(instance.getCircleCnt());
        api.setApp_ver(instance.getNewAppVer());
        api.setPd_new(instance.getPdNew());
        // For this putExtra overload to compile, AppNotficationApi must be Serializable or
        // Parcelable.
        intent.putExtra("app_notifi",api);
        context.sendBroadcast(intent);
        Log.e("-------------------", "-------------------");
    }
}
