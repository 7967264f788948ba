/*
 * Robolectric tests for the shop screens: delivery addresses, menus and orders, the order list,
 * binding and collecting shops, the logo viewer and shop chat. Each test seeds shops, services,
 * orders or messages straight into the shared store, signs a user in through PeopleTestBase, then
 * builds the screens with the intents they expect and checks lists, dialogs and store rows.
 * Several tests call activity fields and callbacks directly, such as plusView, buyServiceDialog,
 * onScroll and msgViewInfoList, where the normal click path is closed or hard to reach. Results
 * between screens are passed by hand with Robolectric's getNextStartedActivity and receiveResult,
 * so the order of these calls matters.
 */
package selnotia.basic;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import selnotia.adapter.ShopMsgInfo;
import selnotia.adapter.UserAddrInfo;
import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;
import selnotia.stub.Store;

/** Shops: delivery addresses (the form refuses a wrong phone, a saved address is listed); an order placed is the order listed. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest extends PeopleTestBase {

    @Test
    public void addressFormRefusesBadPhoneAndSavedOneIsListed() throws Exception {
        String uid = newUser("13900007777", "wang", "wangpw12");
        assertTrue(signIn("13900007777", "wangpw12"));
        // no position known yet: the form opens all the same
        UserAddrInfoActivity f = Robolectric.buildActivity(UserAddrInfoActivity.class).setup().get();
        type(f, R.id.chenghu, "王先生");
        // A five-digit phone is refused before anything is sent.
        type(f, R.id.phone, "12345");
        type(f, R.id.address, "人民路 8 号");
        f.findViewById(R.id.mod).performClick();
        assertEquals("错误的电话号码", ShadowToast.getTextOfLatestToast());
        // A refused form stays open so that the phone can be corrected on the same activity.
        assertFalse(f.isFinishing());

        type(f, R.id.phone, "13900007777");
        f.findViewById(R.id.mod).performClick();
        // The saved address is found by phone_uid, the signed-in user's uid, and the wait covers
        // the server round trip.
        waitFor(() -> !store.find("addrs", r -> uid.equals(r.get("phone_uid"))).isEmpty());
        assertEquals("人民路 8 号", store.find("addrs", r -> uid.equals(r.get("phone_uid"))).get(0).get("address"));

        UserAddrListActivity l = Robolectric.buildActivity(UserAddrListActivity.class).setup().get();
        ListView list = l.getListView();
        // The list fills after its own load, so the wait covers the request before the single row
        // is checked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        UserAddrInfo a = (UserAddrInfo) list.getAdapter().getItem(0);
        assertEquals("王先生", a.getName());
        assertEquals("人民路 8 号", a.getAddress());
    }

    /** The menu shows price/unit; the buy button says ordering is off, so the order dialog the screen keeps is driven directly. */
    @Test
    @SuppressWarnings("unchecked")
    public void orderPlacedIsTheOrderListed() throws Exception {
        String uid = newUser("13900011102", "zhaoliu", "zhaopw12");
        assertTrue(signIn("13900011102", "zhaopw12"));
        String shop = store.newId();
        // Shop row with the columns the menu screen and order list read.
        store.insert("shops", Store.row("shop_id", shop, "name", "老王面馆", "address", "人民路 1 号", "phone", "01088886666", "img_id", "0", "shop_notice", "营业中"));
        Calendar earlier = Calendar.getInstance();
        earlier.set(2024, Calendar.MARCH, 5, 12, 0, 0);
        // save_time is stored in seconds, so the milliseconds are divided by 1000. This earlier
        // order is the second row of the order list checked below.
        store.insert("orders", Store.row("order_id", store.newId(), "shop_id", shop, "phone_uid", uid, "user", "赵先生", "phone", "13900011102",
                "address", "人民路 9 号", "money", "12", "save_time", earlier.getTimeInMillis() / 1000, "reply", false, "refuse", false));
        String svc = store.newId();
        // A single menu item priced 12 per unit; the order for two of them later totals 24.
        store.insert("shop_services", Store.row("shop_id", shop, "service_id", svc, "name", "牛肉面", "price", "12", "unit", "碗", "info", "", "img_id", "0"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopServiceActivity.class).putExtra("shop_id", shop)
                .putExtra("shop_name", "老王面馆").putExtra("distiance", "1km").putExtra("img_id", "0")
                .putExtra("shop_notice", "营业中").putExtra("shop_phone", "01088886666").putExtra("shop_address", "人民路 1 号");
        ShopServiceActivity a = Robolectric.buildActivity(ShopServiceActivity.class, i).setup().get();
        ListView menu = a.findViewById(R.id.list);
        // More than one row is needed because the menu's last row is the loading row, as the last
        // test in this class shows, so a count above 1 means an item has loaded.
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 1);
        // getPrice returns the price joined with the currency sign and the unit.
        assertEquals("￥12/碗", ((ShopServiceInfo) menu.getAdapter().getItem(0)).getPrice());
        a.findViewById(R.id.buyIt).performClick();
        // The buy button only shows the alert whose title is checked here, so the order is placed
        // through the methods below.
        assertEquals("暂不支持订单功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Selecting position 0 makes the first service the current item; the two plusView clicks
        // then give the quantity 2 checked in the stored order.
        a.onItemClick(null, null, 0, 0);
        a.plusView.performClick();
        a.plusView.performClick();
        // The contact keys are written to the local database before shopBuyServiceInfo builds the
        // dialog; the order page later shows this address.
        SelnotiaDb db = new SelnotiaDb(a);
        db.forceSaveKeyValue("p-user-name", "赵先生", "");
        db.forceSaveKeyValue("p-user-phone", "13900011102", "");
        db.forceSaveKeyValue("p-user-address", "人民路 9 号", "");
        // Builds and shows buyServiceDialog; its positive button sends the order and closes the
        // screen.
        a.shopBuyServiceInfo();
        a.buyServiceDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        // The closing screen started the order page with order_id, which leads to the new order in
        // the store.
        Intent info = shadowOf(a).getNextStartedActivity();
        String orderId = info.getStringExtra("order_id");
        // The order's list holds one entry per service; entry 0's number must be the quantity 2.
        assertEquals(2, ((Number) ((List<Map<String, Object>>) store.first("orders", r -> orderId.equals(r.get("order_id"))).get("list")).get(0).get("number")).intValue());

        MyOrderActivity l = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        ListView list = l.findViewById(R.id.list);
        // More than one row means both the new order and the earlier seeded one are listed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        ShopOrderInfo o = (ShopOrderInfo) list.getAdapter().getItem(0);
        assertEquals(orderId, o.getOrderId());
        assertEquals("老王面馆", o.getShopName());
        // Row 0, the newest, shows a relative time label; row 1, saved on an earlier day, shows
        // its calendar date.
        assertEquals("刚刚", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.save_time)).getText().toString());
        assertEquals("2024-03-05", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.save_time)).getText().toString());
        MyOrderInfoActivity d = Robolectric.buildActivity(MyOrderInfoActivity.class, info).setup().get();
        waitFor(() -> text(d, R.id.money).length() > 0);
        // The total is price times quantity: 12 × 2 = 24.
        assertEquals("￥24", text(d, R.id.money));
        assertContains("人民路 9 号", text(d, R.id.user));
    }

    /** My orders: an order from another day shows its date and time once on the order's page. */
    @Test
    public void orderFromAnotherDayShowsItsDateAndTime() throws Exception {
        String uid = newUser("13900011116", "qianqi", "qianpw12");
        assertTrue(signIn("13900011116", "qianpw12"));
        String shop = store.newId();
        store.insert("shops", Store.row("shop_id", shop, "name", "老钱饺子", "phone", "01077778888", "img_id", "0"));
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 5, 12, 0, 0);
        String order = store.newId();
        // An order with reply_time 0, an empty goods list and a save_time from an earlier day,
        // stored in seconds.
        store.insert("orders", Store.row("order_id", order, "shop_id", shop, "phone_uid", uid, "user", "钱先生", "phone", "13900011116",
                "address", "人民路 7 号", "money", "15", "save_time", at.getTimeInMillis() / 1000, "reply_time", 0L,
                "reply", false, "refuse", false, "list", List.of()));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyOrderInfoActivity.class).putExtra("order_id", order);
        MyOrderInfoActivity d = Robolectric.buildActivity(MyOrderInfoActivity.class, i).setup().get();
        waitFor(() -> text(d, R.id.money).length() > 0);
        // A date and minute that appear once in order_time, for a save_time on another day.
        assertEquals("2024-03-05 12:00", text(d, R.id.order_time));
    }

    /** My orders: an order the shop refused after the list loaded shows as refused once its page is closed. */
    @Test
    public void orderRefusedAfterTheListLoadedShowsRefusedOnReturn() throws Exception {
        String uid = newUser("13900011118", "sunba", "sunpw123");
        assertTrue(signIn("13900011118", "sunpw123"));
        String shop = store.newId();
        store.insert("shops", Store.row("shop_id", shop, "name", "老孙包子", "phone", "01066667777", "img_id", "0"));
        // The row is kept in o and changed after the list has loaded, so the list holds the old
        // state until it reloads on return.
        Map<String, Object> o = store.insert("orders", Store.row("order_id", store.newId(), "shop_id", shop, "phone_uid", uid,
                "user", "孙先生", "phone", "13900011118", "address", "人民路 5 号", "money", "8",
                "save_time", System.currentTimeMillis() / 1000, "reply_time", 0L, "reply", false, "refuse", false, "list", List.of()));
        MyOrderActivity l = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        ListView list = l.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        o.put("reply", true);
        o.put("refuse", true);
        o.put("reply_time", System.currentTimeMillis() / 1000);
        // Clicking the row opens the order page for a result; the intent is taken from the
        // started-for-result record.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(l).getNextStartedActivityForResult().intent;
        MyOrderInfoActivity d = Robolectric.buildActivity(MyOrderInfoActivity.class, open).setup().get();
        waitFor(() -> text(d, R.id.status).length() > 0);
        d.findViewById(R.id.ret_btn).performClick();
        // The page's result is passed back by hand, since Robolectric does not deliver it between
        // these two controllers; the row must then read refused.
        shadowOf(l).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals("[已拒绝]", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status)).getText().toString());
    }

    /** My orders: the list refreshed while its next page is loading lists the newest orders once and in order. */
    @Test
    public void ordersRefreshedWhileTheNextPageLoadsListTheNewestOnceInOrder() throws Exception {
        String uid = newUser("13900011119", "zheng", "zhengpw1");
        assertTrue(signIn("13900011119", "zhengpw1"));
        String shop = store.newId();
        store.insert("shops", Store.row("shop_id", shop, "name", "郑记粥铺", "phone", "01011112222", "img_id", "0"));
        // 25 orders with one page of 20 means a second page of 5 exists, so a next-page load can
        // be under way when refresh is pressed.
        String[] ids = new String[25];
        for (int k = 0; k < 25; k++) {
            ids[k] = store.newId();
            store.insert("orders", Store.row("order_id", ids[k], "shop_id", shop, "phone_uid", uid, "user", "郑先生", "phone", "13900011119",
                    "address", "人民路 3 号", "money", "6", "save_time", System.currentTimeMillis() / 1000, "reply", false, "refuse", false));
        }
        MyOrderActivity l = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        ListView list = l.findViewById(R.id.list);
        // The first page holds exactly 20 rows; the adapter is kept to tell when the refresh has
        // replaced it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        ListAdapter first = list.getAdapter();
        // With first visible 0, 20 visible and 20 total, the last row is on screen, which makes
        // the screen ask for page 2.
        l.onScroll(list, 0, 20, 20); // the end of the list: the next page is asked for
        l.findViewById(R.id.refresh_list).performClick(); // refresh pressed before that page is shown
        // Waits for a different adapter, which is the refreshed list.
        waitFor(() -> list.getAdapter() != first && list.getAdapter().getCount() >= 20);
        // Exactly 20 rows means the late second page was not appended to the refreshed first page,
        // which would give 25 or repeated orders.
        assertEquals(20, list.getAdapter().getCount());
        for (int k = 0; k < 20; k++) {
            // The newest order is first: k = 0 expects ids[24], the last one inserted, down to
            // ids[5] at k = 19.
            assertEquals(ids[24 - k], ((ShopOrderInfo) list.getAdapter().getItem(k)).getOrderId());
        }
    }

    /** My orders and the shops' chats: a screen that was closed no longer listens for order notices. */
    @Test
    public void closedOrderAndChatScreensNoLongerListenForOrderNotices() throws Exception {
        newUser("13900011120", "feng", "fengpw12");
        assertTrue(signIn("13900011120", "fengpw12"));
        ActivityController<MyOrderActivity> orders = Robolectric.buildActivity(MyOrderActivity.class).setup();
        ActivityController<MsgShopActivity> chats = Robolectric.buildActivity(MsgShopActivity.class).setup();
        // Both screens go through the full teardown, which is when they should drop their
        // order-notice receivers.
        orders.pause().stop().destroy();
        chats.pause().stop().destroy();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric checks that no receiver for the order-notice action is still registered by
        // each destroyed activity.
        app.assertNoBroadcastListenersOfActionRegistered(orders.get(), "android.intent.action.shop-client-order-notice");
        app.assertNoBroadcastListenersOfActionRegistered(chats.get(), "android.intent.action.shop-client-order-notice");
    }

    /** Binding a shop: a shop is bound with its password only (the screen sends it hashed). */
    @Test
    public void shopBoundWithItsRightPasswordOnly() throws Exception {
        String uid = newUser("13900011105", "sun", "sunpw123");
        assertTrue(signIn("13900011105", "sunpw123"));
        // The shop is bound by its user field and password; a shop_id of 7801 is checked on the
        // user row afterwards.
        store.insert("shops", Store.row("shop_id", "7801", "user", "13700007801", "pwd", "shoppw88", "name", "孙记早点", "img_id", "0"));
        UserBindShopActivity b = Robolectric.buildActivity(UserBindShopActivity.class).setup().get();
        type(b, R.id.user, "13700007801");
        // A wrong password must leave the screen open with an error in ret_info.
        type(b, R.id.pwd, "shoppw99");
        b.findViewById(R.id.bind_btn).performClick();
        waitFor(() -> text(b, R.id.ret_info).length() > 0);
        assertContains("密码错误", text(b, R.id.ret_info));
        type(b, R.id.pwd, "shoppw88");
        b.findViewById(R.id.bind_btn).performClick();
        waitFor(b::isFinishing);
        // Binding writes the shop's id onto the signed-in user's users row.
        assertEquals("7801", store.first("users", r -> uid.equals(r.get("uid"))).get("shop_id"));
    }

    /** Shops: a shop collected on its page is listed among the user's shops. */
    @Test
    public void shopCollectedOnItsPageIsListedAsMine() throws Exception {
        String uid = newUser("13900011104", "sunba", "sunbpw12");
        assertTrue(signIn("13900011104", "sunbpw12"));
        String shop = store.newId();
        store.insert("shops", Store.row("shop_id", shop, "name", "老李茶馆", "address", "东街 3 号", "phone", "01055556666", "img_id", "0",
                "shop_notice", "新茶到了", "gps_lng", 116.40, "gps_lat", 39.90));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopInfoActivity.class).putExtra("shop_id", shop);
        ShopInfoActivity a = Robolectric.buildActivity(ShopInfoActivity.class, i).setup().get();
        waitFor(() -> "老李茶馆".equals(text(a, R.id.ShopName)));
        assertEquals("新茶到了", text(a, R.id.ShopNotice));
        a.findViewById(R.id.ilike_img).performClick();
        // Collecting asks for confirmation; the positive button sends it, and the collects row is
        // keyed by the user's uid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> store.first("collects", r -> uid.equals(r.get("phone_uid"))) != null);
        assertEquals(shop, store.first("collects", r -> uid.equals(r.get("phone_uid"))).get("shop_id"));

        SelnotiaApplication app = (SelnotiaApplication) RuntimeEnvironment.getApplication();
        // The same coordinates are placed in the application before the user-shop list opens.
        app.put("gps_lng", 116.40);
        app.put("gps_lat", 39.90);
        UserShopActivity l = Robolectric.buildActivity(UserShopActivity.class,
                new Intent(app, UserShopActivity.class).putExtra("user_start", true)).setup().get();
        ListView list = l.getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("老李茶馆", ((ShopItemInfo) list.getAdapter().getItem(0)).getName());
    }

    /** Shops: a shop's logo tapped on its page opens in the picture viewer, that shop's own picture. */
    @Test
    public void shopLogoTappedOnItsPageOpensInThePictureViewer() throws Exception {
        // two shops, each with its own logo: 120x90 and 180x120 (HttpImage decodes downloads at half size)
        String[] shops = new String[2];
        for (int k = 0; k < 2; k++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Image sizes grow with k: 120×90 for shop 0 and 180×120 for shop 1, so each shop's
            // logo has distinct dimensions.
            ImageIO.write(new BufferedImage(120 + 60 * k, 90 + 30 * k, BufferedImage.TYPE_INT_RGB), "png", png);
            // The id the store gave the image row becomes the shop's img_id.
            Object logo = store.insert("images", Store.row("bytes", png.toByteArray())).get("id");
            shops[k] = store.newId();
            store.insert("shops", Store.row("shop_id", shops[k], "name", "小店" + k, "address", "", "phone", "", "img_id", logo, "shop_notice", ""));
        }
        for (int k = 0; k < 2; k++) {
            ShopInfoActivity a = Robolectric.buildActivity(ShopInfoActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ShopInfoActivity.class).putExtra("shop_id", shops[k])).setup().get();
            String name = "小店" + k;
            waitFor(() -> name.equals(text(a, R.id.ShopName)));
            a.findViewById(R.id.ShopLogo).performClick();
            Dialog viewer = ShadowDialog.getLatestDialog();
            waitFor(() -> viewer.findViewById(R.id.img) != null);   // the pager adds its page on layout
            ImageView img = viewer.findViewById(R.id.img);
            // Half the stored size, per the comment above: k = 0 expects 60×45 and k = 1 expects
            // 90×60.
            int w = 60 + 30 * k, h = 45 + 15 * k;
            // Waiting for this shop's width means a bitmap of the other size, such as 60 wide for
            // shop 1, is not taken as the result.
            waitFor(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == w);
            assertTrue("viewer shown", viewer.isShowing() && img.isShown() && img.getWidth() > 0 && img.getHeight() > 0);
            assertEquals(w, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
            assertEquals(h, ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight());
        }
    }

    /** Shop chat: what the user sends a shop is what the chat reads back, with the shop's answer; the talk is listed. */
    @Test
    public void messageSentToAShopIsReadBackWithItsAnswer() throws Exception {
        String uid = newUser("13900011103", "qianqi", "qianpw12");
        assertTrue(signIn("13900011103", "qianpw12"));
        String shop = store.newId();
        store.insert("shops", Store.row("shop_id", shop, "name", "小李水站", "address", "", "phone", "01066667777", "img_id", "0", "shop_notice", ""));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HttpImActivity.class).putExtra("shop_id", shop)
                .putExtra("shop_name", "小李水站").putExtra("notice", "").putExtra("img_id", "0");
        HttpImActivity c = Robolectric.buildActivity(HttpImActivity.class, i).setup().get();
        type(c, R.id.editMsg, "送一桶水");
        c.findViewById(R.id.sendMsg).performClick();
        // The sent message joins msgViewInfoList after the send completes, so the wait covers it.
        waitFor(() -> c.msgViewInfoList != null && !c.msgViewInfoList.isEmpty());
        assertEquals("送一桶水", c.msgViewInfoList.getLast().getMsg());
        // The shop's answer is written straight into shop_msgs with from "shop" and readed false.
        store.insert("shop_msgs", Store.row("msg_id", store.newId(), "shop_id", shop, "phone_uid", uid, "from", "shop",
                "msg", "十分钟到", "save_time", System.currentTimeMillis() / 1000, "readed", false));

        MsgShopActivity m = Robolectric.buildActivity(MsgShopActivity.class).setup().get();
        ListView list = m.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The chat list shows one row per talk with its latest message, which is the shop's
        // answer.
        assertEquals("十分钟到", ((ShopMsgInfo) list.getAdapter().getItem(0)).getMsg());
        // Opening the row starts a chat screen whose intent is then taken from the recorded start.
        m.onItemClick(list, null, 0, 0);
        HttpImActivity c2 = Robolectric.buildActivity(HttpImActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // The reopened chat loads both the user's message and the shop's answer, in that order.
        waitFor(() -> c2.msgViewInfoList != null && c2.msgViewInfoList.size() == 2);
        assertEquals("送一桶水", c2.msgViewInfoList.get(0).getMsg());
        // getBUser is true for the user's own message and false for the shop's.
        assertTrue(c2.msgViewInfoList.get(0).getBUser());
        assertEquals("十分钟到", c2.msgViewInfoList.get(1).getMsg());
        assertFalse(c2.msgViewInfoList.get(1).getBUser());
    }

    /** Addresses: a user who signs in from the list's "not signed in" dialog comes back to the list with the saved addresses. */
    @Test
    public void addressListLoadsAfterSigningInFromItsDialog() throws Exception {
        String uid = newUser("13900011106", "zhou", "zhoupw12");
        // The address exists before sign-in, so the list can only show it after the login result
        // arrives.
        store.insert("addrs", Store.row("addr_id", store.newId(), "phone_uid", uid, "name", "周先生", "phone", "13900011106", "address", "西街 2 号"));
        com.eltevio.seldefen.util.sp.SharedPrefUtils.getInstance().putSUDID(store.newId()); // an id of this phone, nobody signed in
        UserAddrListActivity l = Robolectric.buildActivity(UserAddrListActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(l).peekNextStartedActivityForResult() != null);
        Intent toLogin = shadowOf(l).getNextStartedActivityForResult().intent;
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
        type(login, R.id.phone, "13900011106");
        type(login, R.id.pwd, "zhoupw12");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        // The login result is passed back to the list by hand, which makes it load the saved
        // addresses.
        shadowOf(l).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        ListView list = l.getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("西街 2 号", ((UserAddrInfo) list.getAdapter().getItem(0)).getAddress());
    }

    /** The menu: a tap on the loading row at the end of the list leaves the menu open, with no goods dialog. */
    @Test
    public void tapOnTheMenusLoadingRowLeavesTheMenuOpen() throws Exception {
        String shop = store.newId();
        store.insert("shops", Store.row("shop_id", shop, "name", "老刘包子", "address", "", "phone", "", "img_id", "0", "shop_notice", ""));
        store.insert("shop_services", Store.row("shop_id", shop, "service_id", store.newId(), "name", "肉包", "price", "2", "unit", "个", "info", "", "img_id", "0"));
        ShopServiceActivity a = Robolectric.buildActivity(ShopServiceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShopServiceActivity.class).putExtra("shop_id", shop).putExtra("shop_name", "老刘包子")).setup().get();
        ListView menu = a.findViewById(R.id.list);
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 1);
        // The last position is the menu's loading row; it is clicked with no view to check that it
        // is ignored.
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        assertFalse(a.isFinishing());
        // goodsDialog exists but must not be showing after the loading row is tapped.
        assertFalse(a.goodsDialog.isShowing());
    }

    /** Shop chat: a message sent in a new chat is shown once, also after the chat's timer has looked for new messages. */
    @Test
    public void messageSentInANewChatIsShownOnce() throws Exception {
        newUser("13900011107", "wu", "wupw1234");
        assertTrue(signIn("13900011107", "wupw1234"));
        String shop = store.newId();
        store.insert("shops", Store.row("shop_id", shop, "name", "吴记粮油", "address", "", "phone", "", "img_id", "0", "shop_notice", ""));
        HttpImActivity c = Robolectric.buildActivity(HttpImActivity.class, new Intent(RuntimeEnvironment.getApplication(), HttpImActivity.class)
                .putExtra("shop_id", shop).putExtra("shop_name", "吴记粮油").putExtra("notice", "").putExtra("img_id", "0")).setup().get();
        // Waits for the chat's initial load, so the send below is not mixed up with it.
        waitFor(() -> c.msgViewAdapter != null);
        type(c, R.id.editMsg, "要一袋米");
        c.findViewById(R.id.sendMsg).performClick();
        waitFor(() -> !c.msgViewInfoList.isEmpty());
        long end = System.currentTimeMillis() + 7000; // the chat's timer first looks after 5 s
        // Waits until a second message appears or 7 s pass, which covers the timer's first look.
        waitFor(() -> c.msgViewInfoList.size() > 1 || System.currentTimeMillis() >= end);
        // Only the sent message remains, so the timer's result did not add it again.
        assertEquals(1, c.msgViewInfoList.size());
    }
}
