/*
 * Robolectric tests for push handling. Each test calls PushService.onReceive directly with a
 * JPush-style intent whose extra is a JSON string, then checks the result. Depending on the case
 * that result is a notification read through the NotificationManager shadow, the next activity
 * started from the application, or the latest dialog. Id 1001 is used for both the update notice
 * and the chat notice; id 0 is the download notification. The update test goes further: it starts
 * AppUpdateService from the notice's intent, accepts the dialog, and waits until the downloaded
 * file and the finished-download notification match the seeded package bytes.
 */
package com.eltevio.seldefen.push;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eltevio.seldefen.MainActivity;
import com.eltevio.seldefen.StartTestBase;
import com.eltevio.seldefen.activity.FriendListActivity;
import com.eltevio.seldefen.activity.FriendNewMsgActivity;
import com.eltevio.seldefen.activity.InboxMeActivity;
import com.eltevio.seldefen.activity.PostedNewActivity;
import com.eltevio.seldefen.push.service.AppUpdateService;
import com.eltevio.seldefen.push.service.PushService;
import com.eltevio.seldefen.util.FileIOUtils;
import com.eltevio.seldefen.widget.DialogChar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.jpush.android.api.JPushInterface;
import selnotia.dfmh.MoreInfoWebViewActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.seldefen.R;
import selnotia.stub.Store;

/** A pushed update downloaded and offered, and pushed notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest extends StartTestBase {

    private void push(String action, String extra) {
        Intent i = new Intent(action);
        i.putExtra(JPushInterface.EXTRA_TITLE, "话说");
        i.putExtra(JPushInterface.EXTRA_MESSAGE, "你好");
        i.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        // A new receiver instance is used for each push. Idling the main looper afterwards runs
        // any work the receiver posted, before the test looks.
        new PushService().onReceive(app, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id has been posted.
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void aPushedUpdateIsDownloadedAndOfferedForInstall() throws Exception {
        byte[] apk = "the 2001 package".getBytes(StandardCharsets.UTF_8);
        store.insert("app_versions", Store.row("versionCode", 2001, "versionName", "2.0.1", "ibg_kind", "huashuo", "apk", apk));
        device();
        // The installed version is 2000, so a pushed 2001 counts as newer and raises the notice.
        prefs().putAppVer("2000");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"app_update\",\"app_ver\":\"2001\",\"update_info\":\"修复问题\"}");
        Notification n = notification(1001);
        assertNotNull("update notice", n);
        Intent service = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppUpdateService.class.getName(), service.getComponent().getClassName());

        // The service is created and sent one start command by hand, because Robolectric does not
        // run started services.
        Robolectric.buildService(AppUpdateService.class, service).create().startCommand(0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.app_update_btn2).performClick();
        // The download is saved in the download directory under the app name with ".apk", which is
        // the file compared byte for byte below.
        File file = new File(FileIOUtils.downloadDir(), app.getString(R.string.app_name) + ".apk");
        // Completion is polled on three signals: the file size matches the seeded package,
        // notification 0 exists, and it shows the finished text.
        waitFor(() -> file.length() == apk.length && notification(0) != null
                && "下载完成,点击安装。".equals(String.valueOf(notification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(notification(0).contentIntent).getSavedIntent();
        // The install intent carries the standard Android package MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void anOlderOrEqualPushedVersionRaisesNoNotice() {
        prefs().putAppVer("2001");
        // The pushed 2001 equals the installed version, so no notice is posted.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"app_update\",\"app_ver\":\"2001\",\"update_info\":\"\"}");
        assertNull(notification(1001));
    }

    @Test
    public void anOpenedNotificationOpensTheScreenItsTypeNames() {
        // Each case pairs a pushed extra with the activity its notification should open. An
        // unknown type such as "other" falls back to MainActivity.
        String[][] cases = {
                {"{\"type\":\"posted\"}", PostedNewActivity.class.getName()},
                {"{\"type\":\"topics\",\"post_id\":\"55\"}", LbbsPostViewActivity.class.getName()},
                {"{\"type\":\"app_update\"}", MoreInfoWebViewActivity.class.getName()},
                {"{\"type\":\"ActiveNotifications\"}", InboxMeActivity.class.getName()},
                {"{\"type\":\"app_chat\"}", FriendListActivity.class.getName()},
                {"{\"type\":\"other\"}", MainActivity.class.getName()},
        };
        for (String[] c : cases) {
            push(JPushInterface.ACTION_NOTIFICATION_OPENED, c[0]);
            // getNextStartedActivity removes the intent it returns, so each case sees only the
            // activity that its own push started.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getComponent().getClassName());
            // Activities started from a receiver's non-activity context need
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            if (c[0].contains("topics")) assertEquals("55", started.getStringExtra("post_id"));
        }
        // A "Link" push opens its link_url with ACTION_VIEW instead of an app screen.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"type\":\"Link\",\"link_url\":\"http://localhost/a\"}");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost/a", web.getDataString());
    }

    @Test
    public void aChatMessageNotifiesOrShowsOverTheLockScreen() {
        String chat = "{\"type\":\"app_chat\",\"uid\":\"77\",\"name\":\"小红\",\"tx_id\":\"0\"}";
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, chat);
        Intent open = shadowOf(notification(1001).contentIntent).getSavedIntent();
        assertEquals(FriendNewMsgActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("77", open.getStringExtra("uid"));
        assertEquals("小红", open.getStringExtra("name"));

        // Restricted input mode means the keyguard is up. The same chat push must then show a
        // DialogChar over the lock screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, chat);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof DialogChar && shown.isShowing());
    }
}
