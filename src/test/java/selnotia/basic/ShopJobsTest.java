package selnotia.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.RuntimeEnvironment;

import selnotia.adapter.UserAddrInfo;
import selnotia.global.SelnotiaApplication;
import selnotia.seldefen.R;

/** Job 12: delivery addresses; the form refuses a wrong phone, a saved address is listed. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest extends PeopleTestBase {

    @Test
    public void addressFormRefusesBadPhoneAndSavedOneIsListed() throws Exception {
        String uid = newUser("13900007777", "wang", "wangpw12");
        assertTrue(signIn("13900007777", "wangpw12"));
        // the position as SetMyPosActivity keeps it (the form reads it unchecked)
        SelnotiaApplication app = (SelnotiaApplication) RuntimeEnvironment.getApplication();
        app.put("gps_lng", 116.40);
        app.put("gps_lat", 39.90);
        UserAddrInfoActivity f = Robolectric.buildActivity(UserAddrInfoActivity.class).setup().get();
        type(f, R.id.chenghu, "王先生");
        type(f, R.id.phone, "12345");
        type(f, R.id.address, "人民路 8 号");
        f.findViewById(R.id.mod).performClick();
        assertEquals("错误的电话号码", ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());

        type(f, R.id.phone, "13900007777");
        f.findViewById(R.id.mod).performClick();
        waitFor(() -> !store.find("addrs", r -> uid.equals(r.get("phone_uid"))).isEmpty());
        assertEquals("人民路 8 号", store.find("addrs", r -> uid.equals(r.get("phone_uid"))).get(0).get("address"));

        UserAddrListActivity l = Robolectric.buildActivity(UserAddrListActivity.class).setup().get();
        ListView list = l.getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        UserAddrInfo a = (UserAddrInfo) list.getAdapter().getItem(0);
        assertEquals("王先生", a.getName());
        assertEquals("人民路 8 号", a.getAddress());
    }
}
