package selnotia.seldefen;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static selnotia.seldefen.BoardsTesting.sandboxCheckOff;
import static selnotia.seldefen.BoardsTesting.signIn;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selnotia.lbbs.LbbsPostViewActivity;
import selnotia.sns.UserFeedsActivity;
import selnotia.stub.Store;
import selnotia.stub.StubServer;

/** Boards: the activity feeds, DGCFeedActivity's tabs over UserFeedsActivity. */
@RunWith(RobolectricTestRunner.class)
public class FeedsJobsTest {

    @Test
    public void aFriendsPostShowsInTheFriendsTabOfTheFeeds() throws Exception {
        Store store = StubServer.start().store;
        String uid = signIn(store);

        // a friend, and a post the friend wrote
        String friend = store.newId();
        store.insert("users", Store.row("uid", friend, "phone", "1390000" + friend, "name", "老王" + friend, "pwd", "x", "img_id", "0"));
        store.insert("friends", Store.row("uid", uid, "to_uid", friend, "flag", 1));
        long now = System.currentTimeMillis() / 1000;
        String postId = store.newId();
        store.insert("posts", Store.row("post_id", postId, "kind_id", "0", "uid", friend, "subject", "周末钓鱼",
                "content", "水库边见", "time", now, "create_time", now));

        // The tabs start through LocalActivityManager -> ActivityThread, whose SDK 35 sandbox check asks
        // the package manager a question the test runtime can't answer; with that check off they start.
        sandboxCheckOff();
        // DGCFriendActivity's feed area starts DGCFeedActivity with a plain intent; then tap 朋友们
        DGCFeedActivity feeds = Robolectric.buildActivity(DGCFeedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DGCFeedActivity.class)).setup().get();
        feeds.tabLayout.getChildAt(1).performClick();
        UserFeedsActivity tab = (UserFeedsActivity) feeds.getLocalActivityManager().getCurrentActivity();
        assertEquals("friends' feeds", 2, tab.getIntent().getIntExtra("k", 0));
        ListView list = tab.findViewById(R.id.list);
        waitFor(() -> shownRow(list, "周末钓鱼") != null);
        View row = shownRow(list, "周末钓鱼");
        assertNotNull("the friend's post is a row of the feed", row);
        assertEquals("老王" + friend, ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("水库边见", ((TextView) row.findViewById(R.id.content)).getText().toString());
        // tapping the row opens the post through its portal link
        row.performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(LbbsPostViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(postId, open.getStringExtra("post_id"));
    }

    static View shownRow(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.title);
            if (t != null && t.isShown() && row.getHeight() > 0 && title.contentEquals(t.getText())) return row;
        }
        return null;
    }
}
