/*
 * Offers and performs an app update from a started (not bound) service. onStartCommand shows a
 * system-alert dialog with the version and update text. Confirming sets up the target file and a
 * progress notification, then runs the download on a new thread. That thread rewrites the
 * notification roughly every ten percent and reports the outcome to a main-thread Handler. The
 * Handler turns the notification into an install prompt or a failure notice. The confirm click
 * must set updateFile, updateNotification and updateNotificationManager before the thread starts,
 * because the download and the Handler both use them.
 */
package com.eltevio.seldefen.push.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.util.FileIOUtils;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.seldefen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdateService extends Service {
    // 下载状态
    private static final int DOWNLOAD_COMPLETE = 0;
    /**
     * These are message codes for updateHandler, sent from the download thread.
     */
    private static final int DOWNLOAD_FAIL = 1;

    private Context context;

    private File updateDir = null;
    private File updateFile = null;

    /* 通知 */
    private NotificationManager updateNotificationManager = null;
    private Notification updateNotification = null;
    /* 通知栏跳转Intent */
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;

    /**
     * The Handler is built while the service is constructed, so its messages run on the main
     * thread even though the download thread sends them.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_COMPLETE:
                    // 点击安装PendingIntent
                    // 安装文件
                    Uri uri = Uri.fromFile(updateFile);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");

                    // Tapping the finished notification opens the package installer on the
                    // downloaded APK.
                    updatePendingIntent = PendingIntent.getActivity(AppUpdateService.this, 0, installIntent, 0);

                    updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
                    updateNotification.setLatestEventInfo(AppUpdateService.this, getResources().getString(R.string.app_name), "下载完成,点击安装。", updatePendingIntent);
                    // Every notify in this class uses id 0, so progress, completion and failure
                    // all replace one notification.
                    updateNotificationManager.notify(0, updateNotification);
                    break;
                case DOWNLOAD_FAIL:
                    // 下载失败
                    updateNotification.setLatestEventInfo(AppUpdateService.this, getResources().getString(R.string.app_name), "下载失败。", updatePendingIntent);
                    updateNotificationManager.notify(0, updateNotification);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service only works through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent shows no dialog and starts no download.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String appVer = intent.getStringExtra("appVer");
        // Callers must use this exact key; a missing value shows empty text.
        String updateInfo = intent.getStringExtra("updataInfo");
        if (null == updateInfo) {
            updateInfo = "";
        }

        android.app.Dialog dialog = getDialog(AppUpdateService.this, appVer, updateInfo);
        dialog.show();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * downloadUpdateFile 下载更新文件
     */
    @SuppressWarnings("resource")
    private long downloadUpdateFile(String downloadUrl, File saveFile) {
        LogUtils.e("下载地址：" + downloadUrl);
        int downloadCount = 0;
        int currentSize = 0;
        long totalSize = 0;
        int updateTotalSize = 0;
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            if (currentSize > 0) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
            }
            // Connecting times out after 10 s and each read after 20 s; a timeout throws and lands
            // in the failure path.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // The header's content length is the denominator for every progress percentage below.
            updateTotalSize = httpConnection.getContentLength();
            // A 404 is thrown explicitly. For other error codes, HttpURLConnection's
            // getInputStream throws instead, so both reach the catch block.
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // `false` truncates any earlier file instead of appending.
            fos = new FileOutputStream(saveFile, false);
            byte buffer[] = new byte[4096];
            int readsize = 0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                /*为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次*/
                if ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount) {
                    downloadCount += 10;

                    updateNotification.setLatestEventInfo(this, "正在下载", (int) totalSize * 100 / updateTotalSize + "%", updatePendingIntent);
                    /* 把Notification传出去 */
                    updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    updateNotificationManager.notify(0, updateNotification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the method returns 0, which keeps the runnable from also posting
            // DOWNLOAD_COMPLETE.
            totalSize = 0;
            updateHandler.sendMessage(updateHandler.obtainMessage(DOWNLOAD_FAIL));
        } finally {
            try {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is the number of bytes written, or 0 on failure or an empty body.
        return totalSize;
    }

    /**
     * updateRunnable 线程
     */
    class updateRunnable implements Runnable {
        @Override
        public void run() {
            try {

                // If the download directory does not exist, createNewFile throws and the catch
                // below posts a failure.
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }
                // 下载函数
                String downloadUrl = UrlApi.getUrl(AppUpdateService.this, R.string.app_download_url) + "?k=" + AppUpdateService.this.getString(R.string.ibg_kind);
                long downloadSize = downloadUpdateFile(downloadUrl, updateFile);
                // A zero size posts nothing here: a failed download has already posted
                // DOWNLOAD_FAIL, and an empty body posts no message at all.
                if (downloadSize > 0) {
                    // 下载成功
                    updateHandler.sendMessage(updateHandler.obtainMessage(DOWNLOAD_COMPLETE));
                }
            } catch (Exception e) {
                updateHandler.sendMessage(updateHandler.obtainMessage(DOWNLOAD_FAIL));
            }
        }
    }

    private Dialog getDialog(final Context context, String appVer, String content) {
        final Dialog dialog = new Dialog(context);
        // A system-alert window lets a Service, which has no activity window, show a dialog;
        // Android requires the overlay permission for this.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setTitle("升级提醒");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.app_update_notifier_dialog, null);

        TextView text1 = (TextView) view.findViewById(R.id.app_update_text1);
        text1.setText("欢迎升级" + context.getString(R.string.app_name) + "V" + appVer);

        TextView text2 = (TextView) view.findViewById(R.id.app_update_text2);
        text2.setText(content);

        TextView text4 = (TextView) view.findViewById(R.id.app_update_text4);
        text4.setText("版本：V" + appVer);

        Button btn1 = (Button) view.findViewById(R.id.app_update_btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The first button only closes the dialog.
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
        Button btn2 = (Button) view.findViewById(R.id.app_update_btn2);
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((dialog != null) && dialog.isShowing()) {
                    dialog.cancel();
                }

                // Both branches place the file as "<app_name>.apk" in FileIOUtils.downloadDir().
                if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
                    updateFile = new File(FileIOUtils.downloadDir(), context.getResources().getString(R.string.app_name) + ".apk");
                } else {
                    updateFile = new File(FileIOUtils.downloadDir(), context.getResources().getString(R.string.app_name) + ".apk");
                }

                // These must be set before the thread starts, since the download loop and the
                // Handler dereference them.
                updateNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                updateNotification = new Notification();

                // 设置通知栏显示内容
                updateNotification.icon = R.drawable.ic_launcher;
                updateNotification.tickerText = "开始下载";
                updateNotification.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), "0%", updatePendingIntent);
                // 发出通知
                updateNotificationManager.notify(0, updateNotification);
                // 开启一个新的线程下载，如果使用Service同步下载，会导致ANR问题，
                // Service本身也会阻塞
                new Thread(new updateRunnable()).start();// 这个是下载的重点，是下载的过程

            }
        });

        dialog.setContentView(view);
        // Back or an outside touch dismisses the dialog like the first button, without starting a
        // download.
        dialog.setCancelable(true);

        return dialog;
    }// end<getDialog>
}
