package selnotia.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import selnotia.basic.PeopleTestBase;
import selnotia.lbbs.LbbsUserHomeActivity;
import selnotia.seldefen.R;

/** Job 1: another user's page; add as net friend, then unfriend. */
@RunWith(RobolectricTestRunner.class)
public class BefriendTest extends PeopleTestBase {

    @Test
    public void befriendThenUnfriendOnTheUserPage() throws Exception {
        String a = newUser("13900001212", "sun", "sunpw123");
        String b = newUser("13900003434", "zhou", "zhoupw12");
        assertTrue(signIn("13900001212", "sunpw123"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LbbsUserHomeActivity.class)
                .putExtra("uid", b).putExtra("name", "zhou").putExtra("tx_id", "0");
        LbbsUserHomeActivity h = Robolectric.buildActivity(LbbsUserHomeActivity.class, i).setup().get();
        waitFor(() -> !store.find("visitors", r -> a.equals(r.get("uid"))).isEmpty());
        h.findViewById(R.id.add_friend).performClick();
        click(ShadowDialog.getLatestDialog(), "加为网友");
        waitFor(() -> store.first("friends", r -> a.equals(r.get("uid")) && b.equals(r.get("to_uid"))) != null);
        assertEquals(1, ((Number) store.first("friends", r -> a.equals(r.get("uid"))).get("flag")).intValue());

        LbbsUserHomeActivity again = Robolectric.buildActivity(LbbsUserHomeActivity.class, i).setup().get();
        waitFor(() -> text(again, R.id.friend_status).length() > 0);
        assertEquals(text(again, R.id.ret_info), "我们是网友", text(again, R.id.friend_status));
        again.findViewById(R.id.friend_status).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        waitFor(() -> store.first("friends", r -> a.equals(r.get("uid"))) == null);
        assertEquals(null, store.first("friends", r -> a.equals(r.get("uid"))));
    }

    private static void click(Dialog d, String label) {
        assertNotNull(d);
        View v = find(d.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, v);
        v.performClick();
    }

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
