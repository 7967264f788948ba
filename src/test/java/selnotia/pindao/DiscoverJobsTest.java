/*
 * Drives the board screens under Robolectric: each test builds an activity from an intent, clicks
 * its views, then reads back the activity's public fields, its list adapter, the toasts and
 * dialogs the shadows record, or rows in the shared store. Fixtures are rows inserted into the
 * store before the activity is built, and store, uid and board come from BoardsTesting. Results
 * show up after the triggering call returns, so each check first waits on a condition through
 * waitFor, and some tests also idle the main looper so posted work runs. Ids from store.newId are
 * appended to names so that lookups match only the rows a test made.
 */
package selnotia.pindao;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.activity.PostedNewActivity;
import selnotia.fromzjtxpost.activity.SelectAddressActivity;
import selnotia.global.SelnotiaApplication;
import selnotia.lbbs.LbbsEditActivity;
import selnotia.lbbs.LbbsMainCardListActivity;
import selnotia.lbbs.LbbsMainMemSetManagerActivity;
import selnotia.lbbs.LbbsMainMemsActivity;
import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.seldefen.R;
import selnotia.seldefen.BoardsTesting;
import selnotia.stub.Store;

/** Boards: share a post, pick a nearby address, discover, search and join boards, manage a board and its members. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest extends BoardsTesting {

    /**
     * The search test expects the fixture board's title to be this first argument followed by the
     * board id.
     */
    public DiscoverJobsTest() {
        super("邻里", "邻里互助");
    }

    @Test
    public void aPostSharedReachesThePlatformWithItsTitleAndText() throws Exception {
        String postId = store.newId();
        LbbsPostViewActivity v = openPost(postId, "旧书交换", "周日在小区门口交换旧书");
        // A one-slot array lets the lambda store the view it finds, since a lambda may only
        // capture effectively final locals.
        TextView[] subject = new TextView[1];
        // The text check also waits for the post's content to load, not only for the view to
        // exist.
        waitFor(() -> (subject[0] = (TextView) PindaoJobsTest.field(v, "subjectText")) != null
                && subject[0].getText().toString().contains("旧书交换"));
        // The outcome is chosen before the click, so the share runs along its completion path.
        Platform.setOutcome(Platform.OUTCOME_COMPLETE);
        v.findViewById(R.id.share_button).performClick();
        ShadowAlertDialog panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The fourth item of the share panel.
        panel.clickOnItem(3); // QZone: the post's own title and text go as they are
        // The toast is awaited before the last share params are read, so they are read only after
        // the share has reported back.
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        Platform.ShareParams shared = Platform.getLastShared();
        assertNotNull(shared);
        assertEquals("QZone", Platform.getLastPlatform());
        assertEquals("旧书交换", shared.get("title"));
        assertTrue(String.valueOf(shared.get("text")).contains("周日在小区门口交换旧书"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNearestPlaceIsListedFirstAndChoosingItHandsItBack() throws Exception {
        // three places about 40 m, 120 m and 600 m north of the user (a lookup reaches 200 m)
        store.insert("places", Store.row("name", "井边茶馆" + uid, "address", "河坊街1号", "area", "上城区", "lat", 30.20036, "lng", 120.17));
        store.insert("places", Store.row("name", "桥头面馆" + uid, "address", "河坊街9号", "area", "上城区", "lat", 30.20108, "lng", 120.17));
        store.insert("places", Store.row("name", "远处书店" + uid, "address", "河坊街99号", "area", "上城区", "lat", 30.2054, "lng", 120.17));
        // The user's position is read from the application, so it must be set before the activity
        // is built.
        SelnotiaApplication app = (SelnotiaApplication) RuntimeEnvironment.getApplication();
        app.put("gps_lng", 120.17);
        app.put("gps_lat", 30.2);
        PostedNewActivity p = Robolectric.buildActivity(PostedNewActivity.class).setup().get();
        // The condition asks for more than one entry because index 0 is the fixed no-location
        // entry; more than that means the looked-up places have arrived.
        waitFor(() -> Variable.locaddresses != null && Variable.locaddresses.size() > 1);
        assertNotNull("places looked up", Variable.locaddresses);
        // The 600 m bookshop is out of reach and is left out.
        assertEquals(3, Variable.locaddresses.size()); // "not shown" and the two within reach
        assertEquals("不显示位置", Variable.locaddresses.get(0).title);
        assertEquals("井边茶馆" + uid, Variable.locaddresses.get(1).title);
        assertEquals("桥头面馆" + uid, Variable.locaddresses.get(2).title);

        p.findViewById(R.id.posted_loc_add).performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(SelectAddressActivity.class.getName(), next.getComponent().getClassName());
        SelectAddressActivity s = Robolectric.buildActivity(SelectAddressActivity.class, next).setup().get();
        ListView list = s.findViewById(R.id.select_address_list);
        // Items are populated first so the list has a child at position 1 to click.
        shadowOf(list).populateItems();
        // Position 1 is the nearest place, after the no-location entry.
        shadowOf(list).performItemClick(1);
        // Choosing an entry both finishes the picker and writes the choice into the posting screen
        // and Variable.selectAddress.
        assertTrue(s.isFinishing());
        assertEquals("井边茶馆" + uid, p.postedText.getText().toString());
        assertEquals("井边茶馆" + uid, Variable.selectAddress.get("selectAddress"));
    }

    @Test
    public void aHotBoardListedIsJoinedIntoTheUsersBoards() throws Exception {
        String hot = store.newId();
        store.insert("pindaos", Store.row("id", hot, "name", "跑步团" + hot, "desc", "早上六点湖边跑步", "img_id", "0", "creator", "1"));
        // Thirty member rows give the board a follow count of 30 for the ranking check.
        for (int k = 0; k < 30; k++) store.insert("pindao_users", Store.row("kind_id", hot, "uid", "m" + k));
        PindaoHotListActivity a = Robolectric.buildActivity(PindaoHotListActivity.class).setup().get();
        waitFor(() -> a.kindList != null && !a.kindList.isEmpty());
        int at = -1;
        for (int k = 0; k < a.kindList.size(); k++) {
            // Each entry must have at least as many members as the one after it, so the list is
            // ordered by follow count, most first.
            if (k > 0) assertTrue("most followed first", a.kindList.get(k - 1).jia_num >= a.kindList.get(k).jia_num);
            if (hot.equals(a.kindList.get(k).pindaoInfo.id)) at = k;
        }
        assertTrue("listed", at >= 0);
        assertEquals(30, a.kindList.get(at).jia_num);
        // List positions count header views before the data rows, so the header count is added to
        // the data index.
        a.listView.performItemClick(null, at + a.listView.getHeaderViewsCount(), 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LbbsMainCardListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(hot, next.getStringExtra("kind_id"));

        LbbsMainCardListActivity c = Robolectric.buildActivity(LbbsMainCardListActivity.class, next).setup().get();
        // The join click is made only once the board's cached data is present.
        waitFor(() -> PindaoJobsTest.field(c, "pindaoCache") != null);
        c.findViewById(R.id.join).performClick();
        // String.valueOf compares stored values whatever their type, and a missing value becomes
        // the text "null", which never equals an id.
        waitFor(() -> store.first("pindao_users", r -> hot.equals(String.valueOf(r.get("kind_id")))
                && uid.equals(String.valueOf(r.get("uid")))) != null);
        assertNotNull("in the user's boards", store.first("pindao_users",
                r -> hot.equals(String.valueOf(r.get("kind_id"))) && uid.equals(String.valueOf(r.get("uid")))));
    }

    @Test
    public void aBoardIsSearchedByItsNameOrItsIdAndAnEmptyKeyIsRefused() throws Exception {
        String other = store.newId();
        store.insert("pindaos", Store.row("id", other, "name", "钓鱼角" + other, "desc", "钓友交流钓点", "img_id", "0", "creator", "1"));
        PindaoJiaHuashuoActivity a = Robolectric.buildActivity(PindaoJiaHuashuoActivity.class).setup().get();
        TextView key = a.findViewById(R.id.key);
        // With an empty key the dialog is checked straight after the click, with no wait, so the
        // refusal happens within the click.
        key.setText("");
        a.findViewById(R.id.search_btn).performClick();
        assertEquals("请您输入正确的搜索关键词", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        key.setText("钓鱼角" + other);
        a.findViewById(R.id.search_btn).performClick();
        waitFor(() -> a.kindList != null && !a.kindList.isEmpty());
        // The id in the name makes this board the only match.
        assertEquals(1, a.kindList.size());
        assertEquals(other, a.kindList.get(0).pindaoInfo.id);
        assertEquals("钓鱼角" + other, a.kindList.get(0).title);

        // The board id is used as the key to show that a search by id finds the board too.
        key.setText(board); // "可以为频道名称或者频道ID"
        a.findViewById(R.id.search_btn).performClick();
        // The wait looks for the board itself, since kindList may still hold the previous search's
        // result until the new one arrives.
        waitFor(() -> a.kindList != null && a.kindList.stream().anyMatch(k -> board.equals(k.pindaoInfo.id)));
        assertTrue(a.kindList.stream().anyMatch(k -> board.equals(k.pindaoInfo.id) && ("邻里" + board).equals(k.title)));
    }

    /** Board search: a key that finds nothing lists no rows; a key that fills exactly one page stops asking for more after the empty next page. */
    @Test
    public void aSearchFindingNothingListsNoRowsAndAFullLastPageEndsPaging() throws Exception {
        DGCPindaoSearchActivity a = Robolectric.buildActivity(DGCPindaoSearchActivity.class).setup().get();
        TextView key = a.findViewById(R.id.key);
        key.setText("nomatch" + store.newId());
        a.findViewById(R.id.search_btn).performClick();
        // Loading ending alone is not enough: the main looper is idled so posted list updates run
        // before rows are counted.
        waitFor(() -> !a.bLoading);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ListView list = a.listView;
        // The adapter count includes header and footer views; subtracting them leaves the data
        // rows.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        String ten = "ten" + store.newId() + "x";
        for (int k = 0; k < 10; k++) {
            store.insert("pindaos", Store.row("id", store.newId(), "name", ten + k, "desc", "", "img_id", "0", "creator", "1"));
        }
        key.setText(ten);
        a.findViewById(R.id.search_btn).performClick();
        // Ten rows fill exactly one page, so the next page exists to be asked for and comes back
        // empty.
        waitFor(() -> !a.bLoading && a.kindList != null && a.kindList.size() == 10);
        int rows = list.getAdapter().getCount();
        // First visible 0 with visible and total both equal to rows puts the last row on screen,
        // which is the bottom.
        a.onScroll(list, 0, rows, rows); // the bottom is reached: the next page is asked for, and it is empty
        // The flag is set within the scroll call, before any load finishes.
        assertTrue(a.bLoading);
        waitFor(() -> !a.bLoading);
        // The empty page adds nothing to the ten rows.
        assertEquals(10, a.kindList.size());
        a.onScroll(list, 0, rows, rows);
        // After the empty page, the same bottom scroll no longer starts a load.
        assertTrue("no page asked for past the end", !a.bLoading);
    }

    /** Hot boards: a pull to refresh while the next page is loading lists the first page again, not the late next page. */
    @Test
    public void aRefreshWhileTheNextPageLoadsListsTheFirstPage() throws Exception {
        // Eleven boards fill the first page of ten and leave a next page to load.
        for (int k = 0; k < 11; k++) {
            String id = store.newId();
            store.insert("pindaos", Store.row("id", id, "name", "球队" + id, "desc", "周末踢球", "img_id", "0", "creator", "1"));
        }
        PindaoHotListActivity a = Robolectric.buildActivity(PindaoHotListActivity.class).setup().get();
        waitFor(() -> !a.bLoading && a.kindList != null && a.kindList.size() == 10);
        // The first page's top entry is kept to compare against after the refresh.
        String first = a.kindList.get(0).pindaoInfo.id;
        // Starting the next page and refreshing right after it puts both loads in flight together.
        a.loadingStatus.findViewById(R.id.read_more_btn).performClick();
        a.listView.onRefresh();
        waitFor(() -> !a.bLoading && a.kindList != null && !a.kindList.isEmpty());
        // The extra idle gives the late next page time to land, so the checks see whether it
        // replaced the refreshed list.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(10, a.kindList.size());
        assertEquals(first, a.kindList.get(0).pindaoInfo.id);
    }

    @Test
    public void aBoardsMembersAreListedWithItsCreatorMarked() throws Exception {
        String fan = store.newId();
        store.insert("users", Store.row("uid", fan, "phone", "1370001" + fan, "name", "f" + fan, "pwd", "x", "img_id", "0"));
        // The user's row is earlier than the fan's; both are members of the fixture board.
        store.insert("pindao_users", Store.row("kind_id", board, "uid", uid, "time", 1700000000L));
        store.insert("pindao_users", Store.row("kind_id", board, "uid", fan, "time", 1700000100L));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PindaoMemsActivity.class);
        i.putExtra("id", board).putExtra("kind", "huashuo_pd"); // as the board's post list opens it
        PindaoMemsActivity m = Robolectric.buildActivity(PindaoMemsActivity.class, i).setup().get();
        ListView list = m.findViewById(R.id.list);
        // Keyed by uid, so repeated polls over the adapter do not count a member twice.
        java.util.Map<String, PindaoMemInfo> shown = new java.util.HashMap<>();
        waitFor(() -> {
            if (list.getAdapter() == null) return false;
            for (int k = 0; k < list.getAdapter().getCount(); k++) {
                // Only member items are collected; other adapter items are skipped.
                if (list.getAdapter().getItem(k) instanceof PindaoMemInfo) {
                    PindaoMemInfo p = (PindaoMemInfo) list.getAdapter().getItem(k);
                    shown.put(p.uid, p);
                }
            }
            return shown.size() == 2;
        });
        assertEquals(2, shown.size());
        assertTrue("creator", shown.get(uid).bCreator);
        assertEquals("f" + fan, shown.get(fan).name);
        assertTrue("a member only", !shown.get(fan).bCreator);
    }

    @Test
    public void theCreatorMakesAMemberAManagerAndTheManagerIsListed() throws Exception {
        String fan = store.newId();
        store.insert("users", Store.row("uid", fan, "phone", "1370002" + fan, "name", "m" + fan, "pwd", "x", "img_id", "0"));
        store.insert("pindao_users", Store.row("kind_id", board, "uid", fan, "time", 1700000100L));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsMainMemsActivity.class);
        i.putExtra("kind", "邻里").putExtra("kind_id", board).putExtra("label", 0).putExtra("pindao", ""); // as DGCLbbsMainActivity opens it
        LbbsMainMemsActivity m = Robolectric.buildActivity(LbbsMainMemsActivity.class, i).setup().get();
        GridView managers = m.findViewById(R.id.m_gridview);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60)); // it asks 50 ms after it starts
        // Before any change only the creator is in the managers grid.
        waitFor(() -> managers.getAdapter() != null && managers.getAdapter().getCount() == 1);
        assertEquals("the creator only", 1, managers.getAdapter().getCount());
        m.findViewById(R.id.add_manager).performClick();
        // The manager picker is opened for a result, so it is taken from the started-for-result
        // intent.
        LbbsMainMemSetManagerActivity set = Robolectric.buildActivity(LbbsMainMemSetManagerActivity.class,
                shadowOf(m).getNextStartedActivityForResult().intent).setup().get();
        ((TextView) set.findViewById(R.id.key)).setText("m" + fan);
        set.findViewById(R.id.search_btn).performClick();
        ListView found = set.findViewById(R.id.list);
        // The wait is for a data row beyond the headers, which means the search has answered.
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > found.getHeaderViewsCount());
        int row = found.getHeaderViewsCount();
        assertEquals("found", row + 1, found.getAdapter().getCount());
        // A real row view from the adapter is passed so the click handler gets the row it would
        // get on screen.
        found.performItemClick(found.getAdapter().getView(row, null, found), row, row);
        // The left button of the confirm dialog accepts the change.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        waitFor(set::isFinishing);
        assertTrue("set", set.isFinishing());

        // A fresh screen built from the same intent reads the managers again from the store.
        LbbsMainMemsActivity again = Robolectric.buildActivity(LbbsMainMemsActivity.class, i).setup().get();
        GridView listed = again.findViewById(R.id.m_gridview);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
        waitFor(() -> listed.getAdapter() != null && listed.getAdapter().getCount() == 2);
        PindaoMemInfo named = (PindaoMemInfo) listed.getAdapter().getItem(1);
        assertEquals(fan, named.uid);
        // The promoted member is expected at position 1 with pm 2, after the creator at position
        // 0.
        assertEquals(2, named.pm);
        assertTrue(((PindaoMemInfo) listed.getAdapter().getItem(0)).bCreator);
    }

    @Test
    public void theManagerChangesHisBoardsDescriptionAndItIsReadBack() throws Exception {
        String icon = store.newId();
        // The board's image id points at this image row.
        store.insert("images", Store.row("id", icon, "bytes", new byte[] {1, 2, 3}));
        String mine = store.newId();
        // The user is made this board's creator.
        store.insert("pindaos", Store.row("id", mine, "name", "花友会" + mine, "desc", "养花的朋友来这里", "img_id", icon, "creator", uid));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsEditActivity.class);
        i.putExtra("kind_id", mine);
        i.putExtra("pm", 0); // as the board page opens it for its manager
        LbbsEditActivity e = Robolectric.buildActivity(LbbsEditActivity.class, i).setup().get();
        TextView desc = e.findViewById(R.id.desc);
        // The stored description is awaited before editing, so the new text is set over the loaded
        // one.
        waitFor(() -> desc.getText().toString().equals("养花的朋友来这里"));
        assertEquals("花友会" + mine, ((TextView) e.findViewById(R.id.name)).getText().toString());
        desc.setText("养花的朋友来这里，每月交换一次花苗");
        e.findViewById(R.id.edit).performClick();
        waitFor(e::isFinishing);
        assertTrue(e.isFinishing());
        // The saved description is also handed back in the result intent.
        assertEquals("养花的朋友来这里，每月交换一次花苗", shadowOf(e).getResultIntent().getStringExtra("desc"));

        // A second screen reads the description back from the store, showing the save persisted
        // beyond the first screen.
        LbbsEditActivity again = Robolectric.buildActivity(LbbsEditActivity.class, i).setup().get();
        TextView desc2 = again.findViewById(R.id.desc);
        waitFor(() -> desc2.getText().toString().contains("花苗"));
        assertEquals("养花的朋友来这里，每月交换一次花苗", desc2.getText().toString());
    }
}
