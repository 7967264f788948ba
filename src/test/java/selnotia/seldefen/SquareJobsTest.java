/*
 * Exercises square and community screens by writing rows into the stub server's store and building
 * each screen from the intent its caller would send. The main looper is then run until a list or
 * text shows those rows. The base class is given two names in the constructor and supplies store,
 * board and uid to every test. find scans an adapter for a post by id. A click is judged by the
 * next started intent, which stays null when nothing is opened.
 */
package selnotia.seldefen;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import selnotia.lbbs.LBbsPostInfo;
import selnotia.lbbs.LbbsFriendsPostsActivity;
import selnotia.lbbs.LbbsHotPostsActivity;
import selnotia.sns.UserMsgActivity;
import selnotia.stub.Store;

/** Boards: the square's hot posts; communities: a community's page, those nearby, asking for a new one. */
@RunWith(RobolectricTestRunner.class)
public class SquareJobsTest extends BoardsTesting {

    /**
     * Hands the base class the two names it sets up the test board with. The post's kind below is
     * expected to be the first name followed by board.
     */
    public SquareJobsTest() {
        super("广场", "闲聊");
    }

    @Test
    public void theHotTabOfTheSquareListsAStoredPost() throws Exception {
        String postId = store.newId();
        // Times are stored in seconds since the epoch, hence the division by 1000.
        long now = System.currentTimeMillis() / 1000;
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", uid, "subject", "周末爬山",
                "content", "周六早上八点集合", "create_time", now, "edit_time", now));
        // the square's hot tab: the intent HuashuoMainPageActivity hands its LocalActivityManager
        // (which the test runtime can't launch into on SDK 35)
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsHotPostsActivity.class).putExtra("user_start", false);
        // user_start false matches what the square passes to its hot tab. The list then loads from
        // the store asynchronously.
        LbbsHotPostsActivity hot = Robolectric.buildActivity(LbbsHotPostsActivity.class, i).setup().get();
        ListView list = hot.findViewById(R.id.list);
        // Waits for this post, not just for an adapter, because the adapter can be set before the
        // post is in it.
        waitFor(() -> list.getAdapter() != null && find(list.getAdapter(), postId) != null);
        LBbsPostInfo p = find(list.getAdapter(), postId);
        assertEquals("周末爬山", p.subject);
        // kind joins "广场" with the board id, so a board id of 7 would give "广场7".
        assertEquals("广场" + board, p.kind);
    }

    @Test
    public void tappingTheLoadingRowUnderAFriendsPostsOpensNothing() throws Exception {
        String friend = store.newId();
        // A second user plus a friends row from the signed-in uid to that user with flag 1, so
        // that user's post belongs in the friends' posts list.
        store.insert("users", Store.row("uid", friend, "phone", "1390003" + friend, "name", "老李" + friend, "pwd", "x", "img_id", "0"));
        store.insert("friends", Store.row("uid", uid, "to_uid", friend, "flag", 1));
        String postId = store.newId();
        long now = System.currentTimeMillis() / 1000;
        store.insert("posts", Store.row("post_id", postId, "kind_id", board, "uid", friend, "subject", "晚上夜跑",
                "content", "湖边跑两圈", "create_time", now, "edit_time", now));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsFriendsPostsActivity.class);
        LbbsFriendsPostsActivity f = Robolectric.buildActivity(LbbsFriendsPostsActivity.class, i).setup().get();
        ListView list = f.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && find(list.getAdapter(), postId) != null);
        // The loading row sits after the headers and posts, at the last adapter position. Clicking
        // it must start no activity.
        int footer = list.getAdapter().getCount() - 1; // the loading row under the last post
        list.performItemClick(null, footer, footer);
        assertNull(shadowOf(f).getNextStartedActivity());
        // The first row after the headers is the post, and its click starts a screen carrying that
        // post_id.
        int row = list.getHeaderViewsCount();
        list.performItemClick(null, row, row);
        assertEquals(postId, shadowOf(f).getNextStartedActivity().getStringExtra("post_id"));
    }

    /**
     * Linear scan by post_id that returns null when the post is absent. Items that are not posts,
     * or null header data, fail the instanceof check and are skipped.
     */
    static LBbsPostInfo find(Adapter a, String postId) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof LBbsPostInfo && postId.equals(((LBbsPostInfo) o).post_id)) return (LBbsPostInfo) o;
        }
        return null;
    }

    @Test
    public void aCommunityPageShowsTheStoredCommunity() throws Exception {
        // The prefixed fresh id gives each run its own community key. The stored desc differs from
        // the empty desc extra, so the expected text can only come from the loaded row.
        String kind = "sq" + store.newId();
        store.insert("apps", Store.row("app_kind", kind, "name", "湖边社群", "desc", "湖边的邻居", "logo", "0",
                "app_url", "http://localhost/app", "creator", uid));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HuashuoShequnMainActivity.class);
        i.putExtra("app_kind", kind).putExtra("name", "湖边社群").putExtra("logo", "0").putExtra("desc", "");
        HuashuoShequnMainActivity s = Robolectric.buildActivity(HuashuoShequnMainActivity.class, i).setup().get();
        TextView desc = s.findViewById(R.id.desc);
        // Runs the looper until the description loaded from the store is shown.
        waitFor(() -> "湖边的邻居".equals(desc.getText().toString()));
        assertEquals("湖边的邻居", desc.getText().toString());
        // The name matches both the extra and the stored row, so it is checked without a wait.
        assertEquals("湖边社群", ((TextView) s.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void theNearbyCommunitiesListTheStoredOnesNearestFirstAndOpenTheirPage() throws Exception {
        // Two fresh keys, so the order check below sees only these two communities.
        String near = "sq" + store.newId(), far = "sq" + store.newId();
        // The far community is 0.1 degrees off in both longitude and latitude from where the user
        // will stand, roughly 15 km away.
        store.insert("apps", Store.row("app_kind", far, "name", "远处社群", "logo", "0", "gps_lng", 120.2, "gps_lat", 30.3));
        // The near one differs only by 0.0015 degrees of latitude: 0.0015 × about 111,000 m per
        // degree is about 167 m.
        store.insert("apps", Store.row("app_kind", near, "name", "楼下社群", "logo", "0", "gps_lng", 120.1, "gps_lat", 30.2015));
        // Places the device at the point the distances are measured from.
        NearbyJobsTest.standAt(120.1, 30.2);
        // as a portal link (页面 180) starts it
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HuashuoShequnNearbyActivity.class).putExtra("user_start", true);
        HuashuoShequnNearbyActivity n = Robolectric.buildActivity(HuashuoShequnNearbyActivity.class, i).setup().get();
        ListView list = n.findViewById(R.id.list);
        // Items start after the header rows. The wait needs at least two items past that point, so
        // both communities are in before the order is checked.
        int at = list.getHeaderViewsCount();
        waitFor(() -> list.getAdapter().getCount() > at + 1);
        SheQunInfo first = (SheQunInfo) list.getAdapter().getItem(at);
        assertEquals(near, first.app_kind);
        assertEquals("楼下社群", first.name);
        // The bounds 140 and 190 bracket the roughly 167 m worked out from the latitude gap.
        assertTrue("distance " + first.distance, first.distance > 140 && first.distance < 190);
        assertEquals(far, ((SheQunInfo) list.getAdapter().getItem(at + 1)).app_kind);
        // Clicking the near row opens its community page, passing app_kind and name as extras.
        list.performItemClick(null, at, at);
        Intent page = shadowOf(n).getNextStartedActivity();
        assertEquals(HuashuoShequnMainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(near, page.getStringExtra("app_kind"));
        assertEquals("楼下社群", page.getStringExtra("name"));
    }

    @Test
    public void askingForANewCommunityGoesToTheAdministratorsInbox() throws Exception {
        // A user with uid 10002 must exist, since the request message is expected to go to that
        // uid.
        store.insert("users", Store.row("uid", "10002", "phone", "13800010002", "name", "管理员", "pwd", "admin888", "img_id", "0"));
        String kind = "sq" + store.newId();
        store.insert("apps", Store.row("app_kind", kind, "name", "湖边社群", "desc", "湖边的邻居", "logo", "0", "creator", uid));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HuashuoShequnMainActivity.class)
                .putExtra("app_kind", kind).putExtra("name", "湖边社群").putExtra("logo", "0").putExtra("desc", "");
        HuashuoShequnMainActivity s = Robolectric.buildActivity(HuashuoShequnMainActivity.class, i).setup().get();
        // The create button leads to the creator screen, and its message button leads to a
        // conversation screen.
        s.findViewById(R.id.create_app_btn).performClick();
        Intent c = shadowOf(s).getNextStartedActivity();
        HuashuoShequnCreatorActivity creator = Robolectric.buildActivity(HuashuoShequnCreatorActivity.class, c).setup().get();
        creator.findViewById(R.id.msg_btn).performClick();
        Intent talk = shadowOf(creator).getNextStartedActivity();
        assertEquals(UserMsgActivity.class.getName(), talk.getComponent().getClassName());
        UserMsgActivity m = Robolectric.buildActivity(UserMsgActivity.class, talk).setup().get();
        ((TextView) m.findViewById(R.id.editMsg)).setText("请帮我创建社群：江边社群");
        // Sending writes a messages row. The test waits for one addressed to 10002, then checks
        // that the sender is the signed-in uid and the body is the typed text.
        m.findViewById(R.id.sendMsg).performClick();
        waitFor(() -> !store.find("messages", r -> "10002".equals(r.get("to_uid"))).isEmpty());
        Map<String, Object> sent = store.first("messages", r -> "10002".equals(r.get("to_uid")));
        assertEquals(uid, sent.get("uid"));
        assertEquals("请帮我创建社群：江边社群", sent.get("msg"));
    }
}
