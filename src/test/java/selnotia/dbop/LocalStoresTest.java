package selnotia.dbop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local stores the screens rest on keep what they are given, across instances. */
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
}
