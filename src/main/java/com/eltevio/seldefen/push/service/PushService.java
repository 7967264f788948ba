/*
 * Turns push broadcasts from JPushInterface into notifications, dialogs and screen launches.
 * onReceive branches on the intent action. Custom messages go to customMessage, which either posts
 * an app-update notification through showNotification or delivers a chat message, as a lock-screen
 * DialogChar or as a status-bar notice from setMsgNotification. Tapped notifications open an
 * activity chosen by the "type" field of the JSON extra. Both notification builders post under id
 * 1001, so an update notice and a chat notice replace each other.
 */
package com.eltevio.seldefen.push.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.eltevio.seldefen.MainActivity;
import com.eltevio.seldefen.activity.FriendListActivity;
import com.eltevio.seldefen.activity.FriendNewMsgActivity;
import com.eltevio.seldefen.activity.InboxMeActivity;
import com.eltevio.seldefen.activity.PostedNewActivity;
import com.eltevio.seldefen.entity.ChartUser;
import com.eltevio.seldefen.util.sp.SharedPrefUtils;
import com.eltevio.seldefen.widget.DialogChar;
import com.ixmerel.tools.utils.LogUtils;

import selnotia.dfmh.MoreInfoWebViewActivity;
import selnotia.seldefen.R;
import selnotia.lbbs.LbbsPostViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends BroadcastReceiver {

    private static final String TAG = "PushService";
    /**
     * Fetched on the first onReceive and kept for this receiver instance; the notification helpers
     * look up their own manager instead of using it.
     */
    private NotificationManager nm;

    private String f_id;
    private String f_name;
    private String f_head;

    private String m_uid;
    private String m_name;
    private String m_sid;
    private String m_head;
    /**
     * Created on the first lock-screen chat message from the application context, not the
     * broadcast context, and reused if the same receiver instance handles later messages.
     */
    private DialogChar dialogChar;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == nm) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle bundle = intent.getExtras();
        // Each action is compared by calling equals on the constant, so a null action matches no
        // branch and reaches the final else, where it is only logged.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

            customMessage(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // A notification that was merely displayed is only logged; navigation happens when
            // ACTION_NOTIFICATION_OPENED arrives after the user taps it.
            LogUtils.e("通知标题：" + bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
            LogUtils.e("通知内容：" + bundle.getString(JPushInterface.EXTRA_ALERT));
            LogUtils.e("附加信息（JSON）：" + bundle.getString(JPushInterface.EXTRA_EXTRA));

            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            LogUtils.e("推送下来的通知----注册成功！ID为：" + regId);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            try {
                // The extra must be a JSON object with a "type" string; malformed JSON or a
                // missing "type" throws JSONException, which is caught below, so no activity
                // opens.
                JSONObject object = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                if (object != null) {
                    LogUtils.e("跳转" + object);
                    Intent intent2 = new Intent();
                    // All push extras are copied so the target activity can read them. NEW_TASK is
                    // required to start an activity from a receiver context, and CLEAR_TOP brings
                    // an existing instance of the target forward, closing the activities above it.
                    intent2.putExtras(bundle);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (object.getString("type").equals("posted")) {
                        intent2.setClass(context, PostedNewActivity.class);
                        context.startActivity(intent2);
                    } else if (object.getString("type").equals("topics")) {
                        // For example, the extra {"type":"topics","post_id":"42"} opens
                        // LbbsPostViewActivity with the extra post_id set to "42"; a missing
                        // post_id throws and nothing opens.
                        String post_id = object.getString("post_id");
                        intent2.setClass(context, LbbsPostViewActivity.class);
                        intent2.putExtra("post_id", post_id);
                        context.startActivity(intent2);
                    } else if (object.getString("type").equals("app_update")) {
                        intent2.setClass(context, MoreInfoWebViewActivity.class);
                        context.startActivity(intent2);
                    } else if (object.getString("type").equals("ActiveNotifications")) {
                        intent2.setClass(context, InboxMeActivity.class);
                        context.startActivity(intent2);
                    } else if (object.getString("type").equals("Link")){
                        // A "Link" type opens link_url through an implicit ACTION_VIEW intent, so
                        // the system picks whichever app handles that URI.
                        String urls = object.getString("link_url");
                        Intent webIntent = getWebIntent(urls);
                        webIntent.setAction(Intent.ACTION_VIEW);
                        webIntent.putExtras(bundle);
                        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(webIntent);
                    }else if (object.getString("type").equals("app_chat")) {
                        intent2.setClass(context, FriendListActivity.class);
                        context.startActivity(intent2);
                    } else {
                        // Any type not matched above, including an empty string, falls back to
                        // MainActivity.
                        intent2.setClass(context, MainActivity.class);
                        context.startActivity(intent2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            LogUtils.e("未经处理 intent:" + intent.getAction());

        }
    }

    /**
     * Handles a custom message, which JPush does not display by itself. Only the types
     * "app_update" and "app_chat" lead to any action; other types are parsed and logged but change
     * nothing.
     */
    private void customMessage(Context context, Bundle bundle) {
        String title = bundle.getString(JPushInterface.EXTRA_TITLE);
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extre = bundle.getString(JPushInterface.EXTRA_EXTRA);
        LogUtils.e("消息标题：" + title);
        LogUtils.e("消息内容：" + message);
        LogUtils.e("附加信息（JSON）：" + extre);
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            JSONObject object = new JSONObject(extre);
            LogUtils.e("消息内容  object：" + object);

            if (object != null) {
                String type = "";
                // getString throws JSONException when "type" is absent, so a message without a
                // type ends in the catch block before any branch runs.
                if (object.getString("type") != null) {
                    type = object.getString("type");

                }
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                LogUtils.e("消息类型  type：" + type);
                if (type.equals("app_update")) {
                    // Both the stored local version and app_ver are parsed as plain integers. For
                    // example, local "12" and app_ver "13" give 12 < 13 and post the update
                    // notice, while app_ver "12" or lower posts nothing. A non-numeric value
                    // throws NumberFormatException, which the JSONException handler below does not
                    // catch.
                    String locVersions = SharedPrefUtils.getInstance()
                            .getsIbgVer();
                    String serviceVersions = object.getString("app_ver");
                    String updataInfo = object.getString("update_info");
                    if (locVersions != null && locVersions != null && Integer.parseInt(locVersions) < Integer.parseInt(serviceVersions)) {
                        showNotification(context, title, message, serviceVersions, updataInfo);
                    }

                } else if (type.equals("app_chat")) {
                    // uid, name and tx_id must all be present; if any is missing, getString throws
                    // and neither a dialog nor a notification appears.
                    String uid = object.getString("uid");
                    String uname = object.getString("name");
                    String txId = object.getString("tx_id");

                    // While the keyguard restricts input, the message is shown as a system-alert
                    // window over the lock screen instead of as a status-bar notification.
                    if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                        LogUtils.e("手机处于锁屏");
                        if (dialogChar == null) {
                            dialogChar = new DialogChar(context.getApplicationContext());
                        /*更改dialog窗体的type*/
                            dialogChar.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                            dialogChar.setCharUser(null);
                        }
                        if (dialogChar != null && !dialogChar.isShowing()) {
                            dialogChar.show();
                        }
                        List<ChartUser> users = new ArrayList<>();
                        for (int i = 0; i < 20; i++) {
                            ChartUser user = new ChartUser();
                            users.add(user);
                        }
                        if (dialogChar != null) {
                            dialogChar.setCharUser(users);
                        }

                    } else {
                        LogUtils.e("消息通知栏提醒");
                        //更新消息通知栏
                        setMsgNotification(context, uid, uname, txId, message);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the running app processes for one whose name equals packageName exactly; returns true
     * at the first match and false if none matches.
     */
    public static boolean isRunning(Context context, String packageName) {
        boolean isRun = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo rapi : infos) {
            if (rapi.processName.equals(packageName)) {
                isRun = true;
                break;
            }
        }
        return isRun;
    }


    /**
     * Builds an implicit ACTION_VIEW intent whose data is the parsed url; Uri.parse does not
     * validate, so a bad url only fails when the intent is started.
     */
    public static Intent getWebIntent(String url) {

        Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);
        Uri webUri = Uri.parse(url);
        viewWebIntent.setData(webUri);
        return viewWebIntent;
    }

    /**
     * Finds this app's own process entry and returns true only when its importance is exactly
     * IMPORTANCE_BACKGROUND; any other importance, or no entry for the package, returns false.
     */
    public static boolean isBackground(final Context context) {
        boolean flag = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    LogUtils.e("后台" + appProcess.processName);
                    flag = true;
                } else {
                    LogUtils.e("前台" + appProcess.processName);

                }
                break;
            }
        }
        return flag;
    }


    @SuppressWarnings("deprecation")
    private void showNotification(Context context, String title, String content, String serviceVersions, String update_info) {
        Intent intent = new Intent();
        intent.setClass(context, AppUpdateService.class);
        intent.putExtra("updataInfo", update_info);
        intent.putExtra("appVer", serviceVersions);
        Notification n = new Notification(R.drawable.ic_launcher, "",
                System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.defaults = Notification.DEFAULT_SOUND;
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher);
        contentView.setImageViewBitmap(R.id.notifi_head, bd.getBitmap());
        // For example, serviceVersions "13" gives the app name followed by "应用V13更新".
        contentView.setTextViewText(R.id.notify_name, context.getResources().getString(R.string.app_name) + "应用V" + serviceVersions + "更新");
        contentView.setTextViewText(R.id.notify_msg, content);
        contentView.setTextViewText(R.id.notify_time, new SimpleDateFormat("HH:mm").format(new Date()));
        n.contentView = contentView;

        // Request code 0 with FLAG_UPDATE_CURRENT makes a later update push overwrite the extras
        // of the pending intent from an earlier one.
        PendingIntent contentIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = contentIntent;
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1000 + 1, n);

    }

    /**
     * Posts a chat notice marked FLAG_ONGOING_EVENT, which the user cannot swipe away; it goes
     * away only when another notice is posted under the same id.
     */
    private void setMsgNotification(Context context, String u_id, String u_name, String img_id, String content) {
        int icon = R.drawable.head;
        CharSequence tickerText = "";
        long when = System.currentTimeMillis();

        Notification mNotification = new Notification(icon, tickerText, when);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(context.NOTIFICATION_SERVICE);

        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setTextViewText(R.id.notify_name, u_name);
        contentView.setTextViewText(R.id.notify_msg, content);
        contentView.setTextViewText(R.id.notify_time, new SimpleDateFormat("HH:mm").format(new Date()));
        mNotification.contentView = contentView;
        Intent intent;
        // A null uid opens the friend list. Otherwise FriendNewMsgActivity receives uid, name and
        // the img_id argument under the key tx_id.
        if (u_id == null) {
            intent = new Intent(context, FriendListActivity.class);
        } else {
            intent = new Intent(context, FriendNewMsgActivity.class);
            intent.putExtra("uid", u_id);
            intent.putExtra("name", u_name);
            intent.putExtra("tx_id", img_id);
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each new chat message replaces the extras
        // of the previous pending intent, so a tap opens the latest sender.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.contentIntent = contentIntent;
        mNotificationManager.notify(1000 + 1, mNotification);
    }


    /*设置标签、别名*/
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        // Only code 0 counts as success. Code 6002 (timeout) is logged at info level, and every
        // other code is logged as an error.
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }

        }

    };

    /**
     * Holds a friend's id, name and head; as a non-static inner class, it can only be created
     * through a PushService instance.
     */
    public class FInfo {
        private String f_id;
        private String f_name;
        private String f_head;

        public FInfo() {
        }

        public FInfo(String f_id, String f_name, String f_head) {

            this.f_id = f_id;
            this.f_name = f_name;
            this.f_head = f_head;
        }

        public String getF_id() {
            return f_id;
        }

        public void setF_id(String f_id) {
            this.f_id = f_id;
        }

        public String getF_name() {
            return f_name;
        }

        public void setF_name(String f_name) {
            this.f_name = f_name;
        }

        public String getF_head() {
            return f_head;
        }

        public void setF_head(String f_head) {
            this.f_head = f_head;
        }


    }

    ;


}
