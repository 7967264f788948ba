package com.eltevio.seldefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eltevio.seldefen.entity.HttpCacheEntity;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.ixmerel.tools.db.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The rules of com.eltevio.seldefen.util that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    private static PindaoInfo channel(String id) {
        PindaoInfo p = new PindaoInfo();
        p.setId(id);
        p.setTitle("channel " + id);
        return p;
    }

    @Test
    public void eachUdidHasItsOwnChannelsAndASchemaBumpDropsOnlyThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String stamp = String.valueOf(System.nanoTime());
        DbUtils mine = DBManager.createDb(app, "a" + stamp);
        mine.saveOrUpdate(channel("7"));
        assertEquals("channel 7", mine.findById(PindaoInfo.class, "7").getTitle());
        assertNull(DBManager.createDb(app, "b" + stamp).findAll(PindaoInfo.class));

        DbUtils older = DbUtils.create(app, "c" + stamp, 29, null);
        older.saveOrUpdate(channel("8"));
        HttpCacheEntity cached = new HttpCacheEntity();
        cached.setUrl("k");
        cached.setResult("{}");
        older.saveOrUpdate(cached);
        DbUtils upgraded = DBManager.createDb(app, "c" + stamp);
        assertFalse(upgraded.tableIsExist(PindaoInfo.class));
        assertEquals("{}", upgraded.findById(HttpCacheEntity.class, "k").getResult());
    }

    @Test
    public void updateInfoAndCommodityRepliesAreParsed() {
        DataProcess.PackageUpdateInfo update = DataProcess.parseUpdateInfo("{\"isUpdate\":1,\"versionCode\":3,"
                + "\"versionName\":\"1.3\",\"title\":\"新版本\",\"content\":\"修复\",\"down_url\":\"http://h/a.apk\"}");
        assertTrue(update.isUpdate);
        assertEquals(3, update.versionCode);
        assertEquals("http://h/a.apk", update.downurl);
        assertFalse(DataProcess.parseUpdateInfo("{\"isUpdate\":0}").isUpdate);
        assertNull(DataProcess.parseUpdateInfo("not json"));

        assertEquals(123, DataProcess.getIdFromOriTitle(" [123]好物 "));
        assertEquals("好物", DataProcess.getTitleFromOriTitle("[123]好物"));
        assertEquals(-1, DataProcess.getIdFromOriTitle("plain [title"));
        assertEquals("plain [title", DataProcess.getTitleFromOriTitle("plain [title"));

        Map<Long, DataProcess.CommoditySimpleInfo> map = DataProcess.parseCommoditySimpleInfoMap("[{\"id\":5,\"price\":9.5,"
                + "\"originPrice\":12,\"store\":\"s\",\"coin_symbol\":\"¥\",\"cover\":\"c.png\",\"cates\":[\"a\",2]},{\"id\":6}]");
        assertEquals(2, map.size());
        assertEquals(9.5, map.get(5L).price, 0);
        assertEquals("[a, 2]", map.get(5L).cateList.toString());
        assertNull(map.get(6L).shopName);
        assertNull(DataProcess.parseCommoditySimpleInfoMap("{"));
    }

    @Test
    public void timesReadAsAgesWithinADayElseAsDates() {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", TimeTool.getFriedlyTimeStr(now - 10_000));
        assertEquals("5分钟前", TimeTool.getFriedlyTimeStr(now - 5 * 60_000 - 1000));
        assertEquals("3小时前", TimeTool.getFriedlyTimeStr2(now - 3 * 3600_000 - 1000));
        long old = now - 40L * 24 * 3600_000;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(old)), TimeTool.getFriedlyTimeStr(old));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(old)), TimeTool.getSimpleTimeStr(old));
    }
}
