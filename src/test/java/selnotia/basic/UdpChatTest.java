/*
 * Robolectric tests drive the shop chat screens and the two message services against the store and
 * helpers of PeopleTestBase, with no network. Each test first seeds a user, a shop and a waiting
 * shop message, then opens a screen or service and uses waitFor to poll until the answer appears
 * in the screen's content or as a notification. Robolectric records startService calls without
 * running them. The tests therefore take each recorded intent from the application shadow and pass
 * it to a ServiceController they build themselves. A screen has to start before its service
 * intents can be taken.
 */
package selnotia.basic;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import selnotia.seldefen.R;
import selnotia.stub.Store;

/** People: chat with a shop over the message service's UDP and TCP peer; the message centre's notices. */
@RunWith(RobolectricTestRunner.class)
public class UdpChatTest extends PeopleTestBase {

    @Test
    public void aMessageSentOverUdpReachesThePeerAndTheShopsAnswerShows() throws Exception {
        // newUser returns the uid that later rows and assertions must match.
        String uid = newUser("13800005678", "小周", "pw5678");
        store.insert("shops", Store.row("shop_id", "s21", "name", "花店", "img_id", "0"));
        // The shop's answer is stored before the screen opens, unread and stamped in seconds
        // (milliseconds / 1000), so the first fetch the chat makes can bring it.
        store.insert("shop_msgs", Store.row("msg_id", store.newId(), "shop_id", "s21", "phone_uid", uid, "from", "shop",
                "msg", "有玫瑰", "save_time", System.currentTimeMillis() / 1000, "readed", false));
        UdpImActivity a = Robolectric.buildActivity(UdpImActivity.class,
                new android.content.Intent().putExtra("shop_id", "s21")).setup().get();
        // no saved account: the sign-in dialog asks for one
        ((TextView) a.loginView.findViewById(R.id.phone)).setText("13800005678");
        ((TextView) a.loginView.findViewById(R.id.pwd)).setText("pw5678");
        // With no saved account, signing in through the dialog is what sets phone_uid; the next
        // line checks it took the new user's uid.
        a.loginView.findViewById(R.id.login_btn).performClick();
        assertEquals(uid, a.phone_uid);

        type(a, R.id.editMsg, "有花吗");
        a.findViewById(R.id.sendMsg).performClick();
        // The shop's reply shows only after the send has gone through the UDP path, so waiting for
        // it also covers the send; the stored row is checked afterwards.
        waitFor(() -> a.content.contains("有玫瑰"));
        // The user's own message has to be stored as a row marked from "user", tied to both this
        // shop and this uid.
        Map<String, Object> sent = store.first("shop_msgs", r -> "user".equals(r.get("from")) && "有花吗".equals(r.get("msg")));
        assertNotNull(sent);
        assertEquals("s21", sent.get("shop_id"));
        assertEquals(uid, sent.get("phone_uid"));
        assertContains("有花吗", a.content);
        assertContains("有玫瑰", a.content);
    }

    @Test
    public void theShopChatScreenSendsThroughTheMessageServiceAndShowsTheAnswer() throws Exception {
        String uid = newUser("13800006789", "小吴", "pw6789");
        // A uid and md5 value put in shared preferences act as a saved account, so ImActivity
        // takes phone_uid from them with no sign-in dialog.
        com.eltevio.seldefen.util.sp.SharedPrefUtils.getInstance().putSUDID(uid);
        com.eltevio.seldefen.util.sp.SharedPrefUtils.getInstance().putSafeMd5("m" + uid);
        store.insert("shops", Store.row("shop_id", "22", "name", "面包店", "img_id", "0"));
        store.insert("shop_msgs", Store.row("msg_id", store.newId(), "shop_id", "22", "phone_uid", uid, "from", "shop",
                "msg", "刚出炉", "save_time", System.currentTimeMillis() / 1000, "readed", false));
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ImActivity a = Robolectric.buildActivity(ImActivity.class,
                new android.content.Intent(app, ImActivity.class).putExtra("shop_id", "22")).setup().get();
        assertEquals(uid, a.phone_uid);
        type(a, R.id.editMsg, "还有吐司吗");
        a.findViewById(R.id.sendMsg).performClick();
        // The service is created only after the click, so the start intents the screen issued are
        // already queued for the loop below.
        org.robolectric.android.controller.ServiceController<selnotia.tcp.SelnotiaMsgService> svc =
                Robolectric.buildService(selnotia.tcp.SelnotiaMsgService.class).create();
        // Drains every queued start intent into onStartCommand, each with flags 0 and startId 1,
        // until getNextStartedService returns null.
        for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            svc.withIntent(i).startCommand(0, 1);
        }
        waitFor(() -> a.content.contains("刚出炉"));
        assertNotNull(store.first("shop_msgs", r -> "user".equals(r.get("from")) && "还有吐司吗".equals(r.get("msg"))
                && uid.equals(r.get("phone_uid"))));
        assertContains("还有吐司吗", a.content);
        assertContains("刚出炉", a.content);
    }

    /** A shop's answer arriving while the user types leaves the unsent text in the box. */
    @Test
    public void aShopsAnswerArrivingWhileTypingKeepsTheDraft() throws Exception {
        String uid = newUser("13800009012", "小孙", "pw9012");
        com.eltevio.seldefen.util.sp.SharedPrefUtils.getInstance().putSUDID(uid);
        com.eltevio.seldefen.util.sp.SharedPrefUtils.getInstance().putSafeMd5("m" + uid);
        store.insert("shops", Store.row("shop_id", "25", "name", "蛋糕店", "img_id", "0"));
        store.insert("shop_msgs", Store.row("msg_id", store.newId(), "shop_id", "25", "phone_uid", uid, "from", "shop",
                "msg", "蛋糕好了", "save_time", System.currentTimeMillis() / 1000, "readed", false));
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ImActivity a = Robolectric.buildActivity(ImActivity.class,
                new android.content.Intent(app, ImActivity.class).putExtra("shop_id", "25")).setup().get();
        // The draft is typed before the service runs, so the incoming answer redraws the chat
        // while unsent text is in the box.
        type(a, R.id.editMsg, "要两个");
        org.robolectric.android.controller.ServiceController<selnotia.tcp.SelnotiaMsgService> svc =
                Robolectric.buildService(selnotia.tcp.SelnotiaMsgService.class).create();
        try {
            // Only the first start intent the screen issued is delivered here.
            svc.withIntent(org.robolectric.Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 1);
            waitFor(() -> a.content.contains("蛋糕好了"));
            assertContains("蛋糕好了", a.content);
            // The draft has to survive the content update unchanged.
            assertEquals("要两个", text(a, R.id.editMsg));
        } finally {
            // Destroying in finally stops the service even when waitFor or an assertion throws.
            svc.destroy();
        }
    }

    /** The chat service, told the user only after it has connected (as ImActivity starts it), still brings the shop's waiting answer as a notice. */
    @Test
    public void theMessageServiceToldTheUserAfterConnectingStillBringsTheShopsAnswer() throws Exception {
        String uid = newUser("13800008901", "小钱", "pw8901");
        store.insert("shops", Store.row("shop_id", "24", "name", "茶叶店", "img_id", "0"));
        store.insert("shop_msgs", Store.row("msg_id", store.newId(), "shop_id", "24", "phone_uid", uid, "from", "shop",
                "msg", "新茶到了", "save_time", System.currentTimeMillis() / 1000, "readed", false));
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ServiceController<selnotia.tcp.SelnotiaMsgService> svc =
                Robolectric.buildService(selnotia.tcp.SelnotiaMsgService.class).create();
        // bInitSuccess is private, so it is read by reflection; waiting for it to be true makes
        // the start intent arrive only after the service has connected.
        java.lang.reflect.Field connected = selnotia.tcp.SelnotiaMsgService.class.getDeclaredField("bInitSuccess");
        connected.setAccessible(true);
        waitFor(() -> {
            try {
                // The lambda cannot throw a checked exception, so an access failure is rethrown as
                // an AssertionError and fails the test.
                return connected.getBoolean(svc.get());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The start intent carries only phone_uid, as the service gets it from ImActivity.
        svc.withIntent(new android.content.Intent(app, selnotia.tcp.SelnotiaMsgService.class).putExtra("phone_uid", uid)).startCommand(0, 1);
        org.robolectric.shadows.ShadowNotificationManager nm = org.robolectric.Shadows.shadowOf(
                (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        try {
            // Exactly one notification is expected for the single waiting message, and its
            // EXTRA_TEXT must hold the shop's words.
            waitFor(() -> nm.size() > 0);
            assertEquals(1, nm.size());
            assertContains("新茶到了", String.valueOf(nm.getAllNotifications().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        } finally {
            svc.destroy();
        }
    }

    @Test
    public void theShopMessageListStartsTheMessageCentreWhichNotifiesTheShopsAnswerAndTheOrderReply() throws Exception {
        String uid = newUser("13800007890", "小郑", "pw7890");
        // MsgShopActivity needs a signed-in user, so the sign-in must succeed before the screen
        // opens.
        org.junit.Assert.assertTrue(signIn("13800007890", "pw7890"));
        store.insert("shops", Store.row("shop_id", "23", "name", "水果店", "img_id", "0"));
        store.insert("shop_msgs", Store.row("msg_id", store.newId(), "shop_id", "23", "phone_uid", uid, "from", "shop",
                "msg", "橙子到了", "save_time", System.currentTimeMillis() / 1000, "readed", false));
        // An order that was replied to with refuse set and money "18" should become the second
        // notification, whose text names the shop and the ¥18 amount.
        store.insert("orders", Store.row("order_id", store.newId(), "shop_id", "23", "phone_uid", uid, "user", "小郑",
                "money", "18", "reply", true, "refuse", true, "reply_time", System.currentTimeMillis() / 1000));
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Opening the shop message list should start MsgCenterService, and that must be the next
        // recorded start intent.
        Robolectric.buildActivity(MsgShopActivity.class).setup();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertEquals(selnotia.global.MsgCenterService.class.getName(), started.getComponent().getClassName());
        // A thread snapshot taken before the service exists lets the polling thread it starts be
        // told apart from threads already running.
        java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        org.robolectric.android.controller.ServiceController<selnotia.global.MsgCenterService> svc =
                Robolectric.buildService(selnotia.global.MsgCenterService.class, started).create().startCommand(0, 1);
        org.robolectric.shadows.ShadowNotificationManager nm = org.robolectric.Shadows.shadowOf(
                (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // Two notifications are expected: the shop's answer and the order reply.
        // getNotification(2) fetches the reply by notification id 2.
        waitFor(() -> nm.size() == 2);
        assertEquals(2, nm.size());
        android.app.Notification n = nm.getNotification(2);
        assertContains("水果店”拒绝了您的￥18订单", String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        assertEquals(MyOrderInfoActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // the first notification (the shop's answer) opens the chat with that shop
        android.content.Intent chat = org.robolectric.Shadows.shadowOf(android.app.PendingIntent.getActivity(app, 1,
                new android.content.Intent(app, HttpImActivity.class), android.app.PendingIntent.FLAG_NO_CREATE)).getSavedIntent();
        // FLAG_NO_CREATE only looks up an existing PendingIntent matching request code 1 and
        // HttpImActivity. Extras play no part in the match, so the saved intent carries the extras
        // the service put on it.
        assertEquals("23", chat.getStringExtra("shop_id"));
        assertEquals("橙子到了", chat.getStringExtra("msg"));
        // once the message centre is stopped, its polling thread ends
        svc.destroy();
        java.util.function.BooleanSupplier polling = () -> Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                !earlier.contains(t) && t.getClass().getName().equals("selnotia.global.MsgCenterService$ShopNoticeRecvThread"));
        // The polling thread should end after destroy, so the test waits until no thread outside
        // the snapshot has the ShopNoticeRecvThread class.
        waitFor(() -> !polling.getAsBoolean());
        org.junit.Assert.assertFalse(polling.getAsBoolean());
    }
}
