/*
 * Runs a background thread that broadcasts a "com.mkf.reqs" intent every 30 seconds from creation
 * until destruction. onBind returns null, so the service cannot be bound and is meant to be
 * started. isServiceRunning lets callers check by class name whether it is already running.
 */
package com.eltevio.seldefen.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class FriendService extends Service {

    private UploadingThread uploadingThread;

    @Override
    public void onCreate() {
        if (uploadingThread == null) {
            uploadingThread = new UploadingThread();
        }
        uploadingThread.start();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (uploadingThread != null) {
            // The argument is ignored and the flag is always cleared; the loop stops after its
            // current sleep, not at once.
            uploadingThread.shopThread(false);
            uploadingThread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class UploadingThread extends Thread {
        private boolean isRun = true;

        @Override
        public void run() {
            // The broadcast comes before the sleep, so the first intent goes out as soon as the
            // thread starts.
            while (isRun) {
                Intent mIntent = new Intent("com.mkf.reqs");
                sendBroadcast(mIntent);
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void shopThread(boolean isRun) {
            this.isRun = false;
        }
    }

    /**
     * @param mContext
     * @param className 判断服务是否开启
     * @return
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        // An empty running list cannot contain a match, so false is returned early.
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
}
