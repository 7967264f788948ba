/*
 * Robolectric tests for the screens that mostly use the phone's own stores: plans with their alarm
 * service, the portal history list, and the settings screen's update check and image-cache
 * clearing. The tests drive real activities and services through Robolectric controllers and start
 * the service a screen asked for by hand from the intent Robolectric recorded. Waits on
 * notifications and deleted files run on the wall clock, because the alarm and the clearing happen
 * on other threads. The update test removes its app_versions row in a finally block, because the
 * store it writes to is shared.
 */
package selnotia.basic;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import selnotia.dbop.Plan2Db;
import selnotia.emoji.CSHistoryInfo;
import selnotia.global.UpdateDownloadService;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.seldefen.HuashuoSettingActivity;
import selnotia.seldefen.R;
import selnotia.sns.UserCsHistoryActivity;
import selnotia.stub.Store;
import selnotia.util.TimeTool;

/** Plans, settings and the portal history: the screens that work on this phone's own stores. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest extends PeopleTestBase {

    /** A plan for a past minute is refused; one for the next minute is what PlanAlarmService's timer rings then. */
    @Test
    public void planSavedRingsAtItsTime() throws Exception {
        // The plan screen is opened with the unlock extra set to true.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class).putExtra("unlock", true);
        PlanActivity p = Robolectric.buildActivity(PlanActivity.class, open).setup().get();
        p.findViewById(R.id.new_plan).performClick();
        // The new-plan screen is built from the intent PlanActivity recorded, so it receives
        // whatever extras the plan screen put on it.
        NewPlanActivity n = Robolectric.buildActivity(NewPlanActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
        type(n, R.id.editText1, "给妈妈打电话");
        Calendar at = Calendar.getInstance();
        // One minute in the past, to hit the refusal first.
        at.add(Calendar.MINUTE, -1);
        setTime(n, at);
        n.findViewById(R.id.new_plan).performClick();
        assertEquals("创建日程失败，日程时间不能小于当前时间！", ShadowToast.getTextOfLatestToast());
        assertFalse(n.isFinishing());

        // From now minus one minute, adding 2 and zeroing the seconds gives the start of the next
        // minute. Now 10:20:30 gives 10:21:00, 30 s ahead. Near a minute's end, 10:20:57 would
        // give 10:21:00, only 3 s ahead, which could pass before the save; adding 3 gives
        // 10:22:00, 63 s ahead.
        at.add(Calendar.MINUTE, at.get(Calendar.SECOND) >= 55 ? 3 : 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        setTime(n, at);
        n.findViewById(R.id.new_plan).performClick();
        assertTrue(n.isFinishing());
        // Robolectric does not run started services by itself, so the intent the save recorded is
        // used to build and start PlanAlarmService here.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        PlanAlarmService s = Robolectric.buildService(PlanAlarmService.class, start).create().startCommand(0, 1).get();
        // Both times pass through the same TimeTool formatter, so the comparison uses the same
        // resolution on each side.
        assertEquals(TimeTool.dateToTimeStr(at.getTime()), TimeTool.dateToTimeStr(s.nextAlarmTime));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The loop waits on real time until a notification is posted or until 15 s after the plan
        // time, which is at most about 78 s from now given the 63 s case above.
        long end = at.getTimeInMillis() + 15000;
        while (shadowOf(nm).size() == 0 && System.currentTimeMillis() < end) Thread.sleep(200);
        // This fails if the notification came before the plan time. A timeout instead shows up as
        // an empty list in the get(0) below.
        assertTrue(System.currentTimeMillis() >= at.getTimeInMillis());
        Notification rung = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("日程提醒：给妈妈打电话", String.valueOf(rung.tickerText));
        assertEquals(null, new Plan2Db(n).getLastTime("0")); // rung once, not to repeat
    }

    /** Portal history: a user page opened is in the portal history; clearing the history empties it. */
    @Test
    public void openedUserPageIsInHistoryUntilCleared() throws Exception {
        // Two users: the first signs in and opens the second's portal page, which is what should
        // enter the history.
        newUser("13900011104", "sunba", "sunbapw1");
        String b = newUser("13900011105", "zhoujiu", "zhoupw12");
        assertTrue(signIn("13900011104", "sunbapw1"));
        Intent page = new Intent(RuntimeEnvironment.getApplication(), LbbsUserHomeActivity.class)
                .putExtra("uid", b).putExtra("name", "zhoujiu").putExtra("tx_id", "0");
        Robolectric.buildActivity(LbbsUserHomeActivity.class, page).setup();
        // Two seconds of main-looper time are run so that work the page posted with a delay
        // completes before the history screen reads its list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        UserCsHistoryActivity h = Robolectric.buildActivity(UserCsHistoryActivity.class).setup().get();
        ListView list = h.findViewById(R.id.list);
        // The adapter count includes header and footer views, so both are subtracted to count
        // history rows only.
        int head = list.getHeaderViewsCount();
        assertEquals(1, list.getAdapter().getCount() - head - list.getFooterViewsCount());
        assertTrue(((CSHistoryInfo) list.getAdapter().getItem(head)).cs.contains("zhoujiu"));
        h.findViewById(R.id.inner_refresh).performClick();
        // left_btn on the confirm dialog starts the clearing; the toast and the zero row count
        // check its effect.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount() - head - list.getFooterViewsCount());
    }

    /** Settings: the update check offers the newer version; its download starts UpdateDownloadService. */
    @Test
    public void settingsOfferNewerVersionAndStartItsDownload() throws Exception {
        // The row is kept in v so that the finally block can remove exactly this row by identity.
        Map<String, Object> v = store.insert("app_versions", Store.row("ibg_kind", "huashuo", "versionCode", 2010L,
                "versionName", "2.0.1", "content", "修复若干问题", "apk", new byte[]{1, 2, 3}));
        try {
            HuashuoSettingActivity s = Robolectric.buildActivity(HuashuoSettingActivity.class).setup().get();
            s.findViewById(R.id.check_update_area).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("修复若干问题", ((TextView) d.findViewById(R.id.update_info)).getText().toString());
            d.findViewById(R.id.left_btn).performClick();
            Intent down = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(UpdateDownloadService.class.getName(), down.getComponent().getClassName());
            assertEquals("huashuo201.0.apk", down.getStringExtra("apk"));
            assertContains("/app_download_url?k=huashuo", down.getStringExtra("url"));
        } finally {
            store.remove("app_versions", r -> r == v); // the store is shared: the start part reads this table too
        }
    }

    /** Settings: clear image cache, then 取消, keeps the compressed pictures; 确定 removes them. */
    @Test
    public void clearImageCacheDeletesOnlyWhenConfirmed() throws Exception {
        // A file is written into the compressed-picture directory so that the clearing has
        // something to keep or delete.
        java.io.File reduced = new java.io.File(com.eltevio.seldefen.util.FileIOUtils.createReduceDir(), "150111_user.jpg");
        java.nio.file.Files.write(reduced.toPath(), new byte[]{1, 2, 3});
        HuashuoSettingActivity s = Robolectric.buildActivity(HuashuoSettingActivity.class).setup().get();
        s.findViewById(R.id.clear_img_cache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick(); // 取消
        assertTrue("kept after cancel", reduced.exists());
        s.findViewById(R.id.clear_img_cache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick(); // 确定
        waitFor(() -> !reduced.exists()); // on the clearing thread
        assertFalse("removed after confirm", reduced.exists());
    }

    /**
     * Types the date and the hour:minute text into the plan form, building them with the same
     * TimeTool helpers the assertions use. Seconds are not typed, so the plan's time is on a whole
     * minute.
     */
    private static void setTime(NewPlanActivity n, Calendar at) {
        type(n, R.id.plan_date, TimeTool.date2Str(at.getTime()));
        type(n, R.id.plan_time, TimeTool.simpleInt(at.get(Calendar.HOUR_OF_DAY)) + ":" + TimeTool.simpleInt(at.get(Calendar.MINUTE)));
    }
}
