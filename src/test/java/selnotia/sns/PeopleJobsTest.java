package selnotia.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import selnotia.basic.PeopleTestBase;
import selnotia.seldefen.R;

/** Job 2: private messages; what one user sends is what the other reads. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest extends PeopleTestBase {

    @Test
    public void messageSentIsTheMessageRead() throws Exception {
        String a = newUser("13900005555", "tom", "tompass1");
        String b = newUser("13900006666", "amy", "amypass1");
        assertTrue(signIn("13900005555", "tompass1"));
        UserMsgActivity m = Robolectric.buildActivity(UserMsgActivity.class, talkWith(b, "amy")).setup().get();
        type(m, R.id.editMsg, "你好 amy");
        m.findViewById(R.id.sendMsg).performClick();
        waitFor(() -> !store.find("messages", r -> b.equals(r.get("to_uid"))).isEmpty());
        List<Map<String, Object>> sent = store.find("messages", r -> b.equals(r.get("to_uid")));
        assertEquals(1, sent.size());
        assertEquals(a, sent.get(0).get("uid"));
        assertEquals("你好 amy", sent.get(0).get("msg"));

        assertTrue(signIn("13900006666", "amypass1"));
        UserMsgActivity r = Robolectric.buildActivity(UserMsgActivity.class, talkWith(a, "tom")).setup().get();
        ListView list = r.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("你好 amy", ((UserMsgInfo) list.getAdapter().getItem(0)).msg);
        assertEquals(Boolean.TRUE, sent.get(0).get("readed"));
    }

    private static Intent talkWith(String uid, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), UserMsgActivity.class)
                .putExtra("uid", uid).putExtra("name", name).putExtra("tx_id", "0");
    }
}
