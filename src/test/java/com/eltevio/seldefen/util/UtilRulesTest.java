/*
 * Checks the pure helpers of the util package with fixed inputs. One test parses update-info JSON,
 * bracketed commodity titles and commodity lists, including the replies that are not valid JSON.
 * The other checks that TimeTool writes a recent time as an age and an old time as a formatted
 * date.
 */
package com.eltevio.seldefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The rules of com.eltevio.seldefen.util that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * Covers a full update reply, an update flag of 0, and text that is not JSON, which makes
     * parseUpdateInfo return null instead of throwing.
     */
    @Test
    public void updateInfoAndCommodityRepliesAreParsed() {
        DataProcess.PackageUpdateInfo update = DataProcess.parseUpdateInfo("{\"isUpdate\":1,\"versionCode\":3,"
                + "\"versionName\":\"1.3\",\"title\":\"新版本\",\"content\":\"修复\",\"down_url\":\"http://h/a.apk\"}");
        // The flag 1 is read as true; the down_url key is read into the downurl field.
        assertTrue(update.isUpdate);
        assertEquals(3, update.versionCode);
        assertEquals("http://h/a.apk", update.downurl);
        assertFalse(DataProcess.parseUpdateInfo("{\"isUpdate\":0}").isUpdate);
        assertNull(DataProcess.parseUpdateInfo("not json"));

        // Spaces around the title are tolerated: " [123]好物 " still yields the id 123.
        assertEquals(123, DataProcess.getIdFromOriTitle(" [123]好物 "));
        assertEquals("好物", DataProcess.getTitleFromOriTitle("[123]好物"));
        // A title without a closing bracketed id yields -1 and is returned unchanged as its own
        // title.
        assertEquals(-1, DataProcess.getIdFromOriTitle("plain [title"));
        assertEquals("plain [title", DataProcess.getTitleFromOriTitle("plain [title"));

        // The second entry has only an id, so every other field of it must stay null and not cause
        // a failure.
        Map<Long, DataProcess.CommoditySimpleInfo> map = DataProcess.parseCommoditySimpleInfoMap("[{\"id\":5,\"price\":9.5,"
                + "\"originPrice\":12,\"store\":\"s\",\"coin_symbol\":\"¥\",\"cover\":\"c.png\",\"cates\":[\"a\",2]},{\"id\":6}]");
        assertEquals(2, map.size());
        assertEquals(9.5, map.get(5L).price, 0);
        // cates mixes a string and a number, and both end up in cateList, which prints as "[a,
        // 2]".
        assertEquals("[a, 2]", map.get(5L).cateList.toString());
        assertNull(map.get(6L).shopName);
        // A broken JSON array makes the whole map null, not an empty map.
        assertNull(DataProcess.parseCommoditySimpleInfoMap("{"));
    }

    /**
     * Times within a day read as ages (just now, minutes, hours), and older ones read as dates
     * formatted in the default time zone.
     */
    @Test
    public void timesReadAsAgesWithinADayElseAsDates() {
        long now = System.currentTimeMillis();
        // Ten seconds ago is still "刚刚"; each offset below subtracts an extra second so it lands
        // safely inside its unit.
        assertEquals("刚刚", TimeTool.getFriedlyTimeStr(now - 10_000));
        assertEquals("5分钟前", TimeTool.getFriedlyTimeStr(now - 5 * 60_000 - 1000));
        assertEquals("3小时前", TimeTool.getFriedlyTimeStr2(now - 3 * 3600_000 - 1000));
        // Forty days back is far past the relative range, so both formatters must fall back to
        // date patterns.
        long old = now - 40L * 24 * 3600_000;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(old)), TimeTool.getFriedlyTimeStr(old));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(old)), TimeTool.getSimpleTimeStr(old));
    }
}
