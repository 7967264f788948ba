package selnotia.dbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import selnotia.util.ResultMap;

/** Issue 5: the local stores the screens rest on keep what they are given, across instances. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {
    Context context = RuntimeEnvironment.getApplication();

    /** Board/post caches: a saved reply replaces the older one and is read back by a new instance. */
    @Test
    public void keyValueCacheReplacesAndKeepsReplies() {
        SdKeyValueDb db = new SdKeyValueDb(context);
        assertNull(db.queryOnlyValue("pindao_info_kv_5"));
        assertTrue(db.forceSaveKeyValue("pindao_info_kv_5", "{\"kind\":\"街坊\"}", ""));
        assertTrue(db.forceSaveKeyValue("pindao_info_kv_5", "{\"kind\":\"邻里's\"}", ""));
        db.close();
        assertEquals("{\"kind\":\"邻里's\"}", new SdKeyValueDb(context).queryOnlyValue("pindao_info_kv_5"));
    }

    /** Reminders: a due plan is found, a repeating one moves on, one that does not repeat rings once. */
    @Test
    public void duePlansRingAndMoveOn() {
        Plan2Db db = new Plan2Db(context);
        assertTrue(db.savePlanInfo("2024-05-01 08:00:00", 1, 0, "晨跑", ""));
        assertTrue(db.savePlanInfo("2024-05-01 09:00:00", 0, 0, "开会's", ""));
        assertTrue(db.savePlanInfo("2024-06-01 09:00:00", 0, 0, "以后", ""));

        Vector<ResultMap> due = db.getPlanListByTime("2024-05-01 09:30:00");
        assertEquals(2, due.size());
        assertEquals("晨跑", due.get(0).getString("content"));
        assertEquals(1, due.get(0).get("dup_style"));
        int run = (Integer) due.get(0).get("id"), meeting = (Integer) due.get(1).get("id");

        assertTrue(db.updateNextTime(run, "2024-05-02 08:00:00"));
        assertTrue(db.updateNextTime(meeting, "0"));
        assertEquals(0, db.getPlanListByTime("2024-05-01 09:30:00").size());
        assertEquals("2024-05-02 08:00:00", db.getLastTime("2024-05-01 09:30:00"));
        assertEquals(1, db.getPlanListBet("2024-05-02 00:00:00", "2024-05-31 00:00:00").size());
        assertEquals("开会's", db.getInfoById(meeting).getString("content"));
    }
}
