/*
 * Checks friend flows against the stub store: befriending then unfriending from a user's page, a
 * friend request that cannot be accepted until its receiver has a card, paging through requests,
 * and the hub's search. PeopleTestBase creates the users and switches between them by signing in.
 * Screens are built with Robolectric and dialogs are driven by finding a shown TextView with a
 * given label. Each step waits on the main looper until the store or a view changes. The friends
 * screen's tabs need the sandbox check flag off, and that test restores the flag in a finally
 * block.
 */
package selnotia.sns;

import static selnotia.seldefen.TestLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selnotia.seldefen.BoardsTesting.sandboxCheckOff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import selnotia.basic.PeopleTestBase;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.seldefen.R;
import selnotia.stub.Store;
import selnotia.widget.TabColorLayout;

/** Befriending and unfriending on a user page; a friend request accepted by its receiver; a friend found by the hub's search. */
@RunWith(RobolectricTestRunner.class)
public class BefriendTest extends PeopleTestBase {

    /**
     * Befriending writes a friends row from a to b with flag 1. A second instance of the page then
     * shows the friendship and ends it through the status dialog.
     */
    @Test
    public void befriendThenUnfriendOnTheUserPage() throws Exception {
        String a = newUser("13900001212", "sun", "sunpw123");
        String b = newUser("13900003434", "zhou", "zhoupw12");
        assertTrue(signIn("13900001212", "sunpw123"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsUserHomeActivity.class)
                .putExtra("uid", b).putExtra("name", "zhou").putExtra("tx_id", "0");
        LbbsUserHomeActivity h = Robolectric.buildActivity(LbbsUserHomeActivity.class, i).setup().get();
        // The page stores a visitors row when it loads. Waiting for that row means the page has
        // talked to the server before the add button is pressed.
        waitFor(() -> !store.find("visitors", r -> a.equals(r.get("uid"))).isEmpty());
        h.findViewById(R.id.add_friend).performClick();
        // Picks the "加为网友" entry in the dialog that the add button opens.
        click(ShadowDialog.getLatestDialog(), "加为网友");
        waitFor(() -> store.first("friends", r -> a.equals(r.get("uid")) && b.equals(r.get("to_uid"))) != null);
        // This kind of friendship is stored with flag 1.
        assertEquals(1, ((Number) store.first("friends", r -> a.equals(r.get("uid"))).get("flag")).intValue());

        // A new instance from the same intent, so its status text comes from the stored friendship
        // and not from the first page's state.
        LbbsUserHomeActivity h2 = Robolectric.buildActivity(LbbsUserHomeActivity.class, i).setup().get();
        TextView status = h2.findViewById(R.id.friend_status);
        waitFor(() -> "我们是网友".contentEquals(status.getText()));
        status.performClick();
        // The dialog's left button ends the friendship: the status text changes back and the
        // friends row is gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        waitFor(() -> "我们是陌生人".contentEquals(status.getText()));
        assertEquals("我们是陌生人", status.getText().toString());
        assertEquals(null, store.first("friends", r -> a.equals(r.get("uid")) && b.equals(r.get("to_uid"))));
    }

    /** Friends: a friend request (朋友) reaches the other user, who accepts it once he has a card. */
    @Test
    public void friendRequestAcceptedNeedsACard() throws Exception {
        String a = newUser("13900005656", "wu", "wupass12");
        String b = newUser("13900007878", "zheng", "zhengpw1");
        // Only a has a card at this point; b gets one further down.
        store.insert("cards", Store.row("uid", a, "name", "吴", "phone", "13900005656", "qq", "", "email", "", "home_addr", "", "desc", "", "short_num", ""));
        assertTrue(signIn("13900005656", "wupass12"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsUserHomeActivity.class)
                .putExtra("uid", b).putExtra("name", "zheng").putExtra("tx_id", "0");
        LbbsUserHomeActivity h = Robolectric.buildActivity(LbbsUserHomeActivity.class, i).setup().get();
        h.findViewById(R.id.add_friend).performClick();
        // This entry stores a friend request addressed to b instead of a friends row.
        click(ShadowDialog.getLatestDialog(), "加为朋友");
        waitFor(() -> store.first("friend_reqs", r -> b.equals(r.get("to_uid"))) != null);

        // Signing in as b switches the current user for every screen built after this.
        assertTrue(signIn("13900007878", "zhengpw1"));
        // his friends screen badges 管理 (the request) and 云通讯录 (wu waits to join zheng's circle)
        store.insert("circles", Store.row("cid", "7701", "name", "郑家", "kind", "家人", "desc", "", "create_uid", b, "img_id", "0", "create_time", 1L));
        store.insert("circle_users", Store.row("cid", "7701", "uid", b, "flag", 0));
        store.insert("circle_users", Store.row("cid", "7701", "uid", a, "flag", 3));
        // The friends screen hosts its tabs through an activity group, which needs the sandbox
        // check off. The finally block puts the flags back even when an assert fails.
        FeatureFlags flags = sandboxCheckOff();
        try {
            TabColorLayout tabs = Robolectric.buildActivity(UserFriendsViewActivity.class).setup().get().findViewById(R.id.tab);
            // The request badge is the unread view in the last tab child, and the circles badge is
            // the one in the tab before it.
            View requests = tabs.getChildAt(tabs.getChildCount() - 1).findViewById(R.id.unread);
            View circles = tabs.getChildAt(tabs.getChildCount() - 2).findViewById(R.id.unread);
            waitFor(() -> requests.getVisibility() == View.VISIBLE && circles.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, requests.getVisibility());
            assertEquals(View.VISIBLE, circles.getVisibility());
        } finally {
            ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        }
        UserFriendReqListActivity l = Robolectric.buildActivity(UserFriendReqListActivity.class).setup().get();
        ListView list = l.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Clicking position 1 opens a dialog whose positive button accepts the request.
        list.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without a card the accept does not go through: the latest dialog's positive button reads
        // "设置" and no friends row is written.
        waitFor(() -> "设置".contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        assertEquals(null, store.first("friends", r -> a.equals(r.get("uid"))));

        // Once b has a card, the same accept writes a friends row with flag 2 and deletes the
        // request.
        store.insert("cards", Store.row("uid", b, "name", "郑", "phone", "13900007878", "qq", "", "email", "", "home_addr", "", "desc", "", "short_num", ""));
        list.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> store.first("friends", r -> a.equals(r.get("uid"))) != null);
        assertEquals(2, ((Number) store.first("friends", r -> a.equals(r.get("uid"))).get("flag")).intValue());
        assertEquals(null, store.first("friend_reqs", r -> b.equals(r.get("to_uid"))));
    }

    /** Friend requests: scrolling to the end of a full first page lists the requests after it. */
    @Test
    public void friendRequestsNextPageListed() throws Exception {
        String b = newUser("13900003434", "sun", "sunpw123");
        // Twelve requests to b, each from a new user with its own time. That is more than the
        // first page of ten.
        for (int k = 0; k < 12; k++) {
            String a = newUser("139000035" + (10 + k), "ask" + k, "askpw" + k + "12");
            store.insert("friend_reqs", Store.row("mf_id", store.newId(), "uid", a, "to_uid", b, "flag", 1, "time", 1700000000L + k));
        }
        assertTrue(signIn("13900003434", "sunpw123"));
        UserFriendReqListActivity l = Robolectric.buildActivity(UserFriendReqListActivity.class).setup().get();
        ListView list = l.findViewById(R.id.list);
        // frame counts the header and footer rows, so the checks below count requests only.
        int frame = list.getHeaderViewsCount() + list.getFooterViewsCount();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == frame + 10);
        int n = list.getAdapter().getCount();
        // Calling onScroll with first visible 0 and visible equal to total reports the end of the
        // list, which asks for the next page.
        l.onScroll(list, 0, n, n);
        waitFor(() -> list.getAdapter().getCount() >= frame + 12);
        // The second page adds exactly the remaining two requests.
        assertEquals(frame + 12, list.getAdapter().getCount());
    }

    /** A search on the friends hub's search page lists the friend searched for. */
    @Test
    public void friendSearchFromTheHubListsTheFriend() throws Exception {
        String a = newUser("13900002323", "qian", "qianpw12");
        String b = newUser("13900004545", "li", "lipw1234");
        // A friends row from a to b with flag 1, so b is one of a's friends for the search.
        store.insert("friends", Store.row("uid", a, "to_uid", b, "flag", 1, "time", 1700000000L));
        assertTrue(signIn("13900002323", "qianpw12"));
        DGCFriendActivity hub = Robolectric.buildActivity(DGCFriendActivity.class).setup().get();
        // Types b's uid as the key. The search button then starts the search screen, read back
        // through the hub's shadow.
        type(hub, R.id.key, b);
        hub.findViewById(R.id.search_btn).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        View page = Robolectric.buildActivity(UserFriendsSearchActivity.class, next).setup().get().getWindow().getDecorView();
        // The result counts as listed when b's name is shown anywhere in the page's view tree.
        waitFor(() -> find(page, "li") != null);
        assertNotNull(find(page, "li"));
    }

    /**
     * Fails with the label in its message when no shown TextView in the dialog carries it;
     * otherwise clicks that view.
     */
    private static void click(Dialog d, String label) {
        assertNotNull(d);
        View v = find(d.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, v);
        v.performClick();
    }

    /**
     * Depth-first search for a shown TextView whose text equals label, returning the first match
     * in child order or null. isShown is false when the view or any of its ancestors is not
     * visible, so hidden copies are passed over.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = find(((ViewGroup) v).getChildAt(k), label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
