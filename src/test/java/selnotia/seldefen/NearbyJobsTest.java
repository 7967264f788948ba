package selnotia.seldefen;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selnotia.seldefen.BoardsTesting.signIn;

import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import selnotia.global.SelnotiaApplication;
import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsMainMemDTListInfo;
import selnotia.lbbs.LbbsNewsActivity;
import selnotia.lbbs.LbsBbsActivity;
import selnotia.sns.NearbyUsersActivity;
import selnotia.sns.UserFeedInfo;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Boards: what is near the user's position: posts, boards, communities, feeds. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {

    /** The position the app holds for the user. */
    static void standAt(double lng, double lat) {
        SelnotiaApplication app = (SelnotiaApplication) RuntimeEnvironment.getApplication();
        app.put("gps_lng", lng);
        app.put("gps_lat", lat);
        app.put("loc_addr", "上城区");
    }

    @Test
    public void theNearbyPageListsBoardsAndCommunitiesNearTheUserAndItsFeedsOpenFromIt() throws Exception {
        Store store = StubServer.start().store;
        String uid = signIn(store);
        // a board about 100 m east, a community about 220 m north, a post on the board 110 m north
        String board = store.newId();
        store.insert("pindaos", Store.row("id", board, "name", "江边" + board, "desc", "江边的频道", "img_id", "0",
                "creator", uid, "gps_lng", 120.181, "gps_lat", 30.3));
        String kind = "sq" + store.newId();
        store.insert("apps", Store.row("app_kind", kind, "name", "江边社群", "logo", "0", "creator", uid,
                "gps_lng", 120.18, "gps_lat", 30.302));
        String postId = store.newId();
        long now = System.currentTimeMillis() / 1000;
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", uid, "subject", "江边看潮",
                "content", "今晚八点涨潮", "create_time", now, "edit_time", now, "gps_lng", 120.18, "gps_lat", 30.301));
        standAt(120.18, 30.3);
        HuashuoNearbyActivity n = Robolectric.buildActivity(HuashuoNearbyActivity.class).setup().get();
        GridView pds = n.findViewById(R.id.pd_gridview);
        GridView sqs = n.findViewById(R.id.circle_gridview);
        waitFor(() -> sqs.getAdapter() != null && sqs.getAdapter().getCount() > 0);
        LbbsNewsActivity.BbsNewsInfo pd = (LbbsNewsActivity.BbsNewsInfo) pds.getAdapter().getItem(0);
        assertEquals(board, pd.id);
        assertEquals("江边" + board, pd.kind);
        SheQunInfo sq = (SheQunInfo) sqs.getAdapter().getItem(0);
        assertEquals(kind, sq.app_kind);
        assertEquals("江边社群", sq.name);
        assertTrue("distance " + sq.distance, sq.distance > 180 && sq.distance < 260);

        // 更多动态: the nearby feeds screen as the page starts it
        n.findViewById(R.id.feed_more).performClick();
        Intent next = shadowOf(n).getNextStartedActivity();
        assertEquals(HuashuoNearbyFeedsActivity.class.getName(), next.getComponent().getClassName());
        HuashuoNearbyFeedsActivity f = Robolectric.buildActivity(HuashuoNearbyFeedsActivity.class, next).setup().get();
        ListView list = f.findViewById(R.id.list);
        waitFor(() -> feed(list.getAdapter(), postId) != null);
        UserFeedInfo feed = feed(list.getAdapter(), postId);
        assertNotNull("nearby feed listed", feed);
        assertEquals("江边看潮", feed.title);
        assertEquals("江边" + board, feed.bbsKind);
    }

    @Test
    public void scrollingToTheEndOfTheNearbyFeedsAddsTheNextPageOnce() throws Exception {
        Store store = StubServer.start().store;
        String uid = signIn(store);
        String board = store.newId();
        store.insert("pindaos", Store.row("id", board, "name", "江边" + board, "desc", "江边的频道", "img_id", "0", "creator", uid));
        long now = System.currentTimeMillis() / 1000;
        List<String> mine = new ArrayList<>();
        for (int k = 0; k < 12; k++) {   // a full first page of 10 and 2 more
            mine.add(store.newId());
            store.insert("posts", Store.row("post_id", mine.get(k), "kind_id", board, "uid", uid, "subject", "江边" + k,
                    "content", "涨潮", "create_time", now - k, "edit_time", now - k, "gps_lng", 120.18, "gps_lat", 30.3 + k * 0.001));
        }
        standAt(120.18, 30.3);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HuashuoNearbyFeedsActivity.class).putExtra("user_start", true);
        HuashuoNearbyFeedsActivity f = Robolectric.buildActivity(HuashuoNearbyFeedsActivity.class, i).setup().get();
        ListView list = f.findViewById(R.id.list);
        waitFor(() -> feeds(list.getAdapter()).size() == 10);
        // the list reports its end on every scroll step while the next page is on its way
        int total = list.getAdapter().getCount();
        f.onScroll(list, 0, total, total);
        f.onScroll(list, 0, total, total);
        waitFor(() -> feeds(list.getAdapter()).containsAll(mine));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> ids = feeds(list.getAdapter());
        assertTrue(ids.containsAll(mine));
        assertEquals("rows " + ids, new HashSet<>(ids).size(), ids.size());
    }

    @Test
    public void tappingADistanceBandOfNearbyUsersOpensNoProfile() throws Exception {
        Store store = StubServer.start().store;
        signIn(store);
        // one user about 110 m north, one about 2.2 km north: two bands
        store.insert("users", Store.row("uid", store.newId(), "name", "近邻", "img_id", "0", "gps_lng", 120.18, "gps_lat", 30.301));
        store.insert("users", Store.row("uid", store.newId(), "name", "远邻", "img_id", "0", "gps_lng", 120.18, "gps_lat", 30.32));
        standAt(120.18, 30.3);
        HuashuoNearbyActivity n = Robolectric.buildActivity(HuashuoNearbyActivity.class).setup().get();
        n.findViewById(R.id.user_more).performClick();
        Intent next = shadowOf(n).getNextStartedActivity();
        NearbyUsersActivity u = Robolectric.buildActivity(NearbyUsersActivity.class, next).setup().get();
        ListView list = u.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItem(1) instanceof LbbsMainMemDTListInfo);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(u).getNextStartedActivity());
    }

    static List<String> feeds(Adapter a) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof UserFeedInfo) ids.add(((UserFeedInfo) o).feed_id);
        }
        return ids;
    }

    static UserFeedInfo feed(Adapter a, String feedId) {
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof UserFeedInfo && feedId.equals(((UserFeedInfo) o).feed_id)) return (UserFeedInfo) o;
        }
        return null;
    }

    @Test
    public void theNearbyTabListsAStoredPostNearTheUser() throws Exception {
        Store store = StubServer.start().store;
        String uid = signIn(store);
        String board = store.newId();
        store.insert("pindaos", Store.row("id", board, "name", "湖滨" + board, "desc", "湖边", "img_id", "0", "creator", uid));

        // a post about 110 m north of the user
        String postId = store.newId();
        long now = System.currentTimeMillis() / 1000;
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", uid, "subject", "湖边散步",
                "content", "傍晚一起走走", "create_time", now, "edit_time", now, "gps_lng", 120.17, "gps_lat", 30.201));
        standAt(120.17, 30.2);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbsBbsActivity.class).putExtra("user_start", false);
        LbsBbsActivity nearby = Robolectric.buildActivity(LbsBbsActivity.class, i).setup().get();
        ListView list = nearby.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && SquareJobsTest.find(list.getAdapter(), postId) != null);
        LBbsPostInfo p = SquareJobsTest.find(list.getAdapter(), postId);
        assertNotNull("nearby post listed", p);
        assertEquals("湖边散步", p.subject);
        assertEquals("湖滨" + board, p.kind);
        assertTrue("distance " + p.distance, p.distance > 80 && p.distance < 140);
    }
}
