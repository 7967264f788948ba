/*
 * Exercises the SQLite ORM through DBManager with the app's channel and cache entities. One test
 * saves, replaces, queries with a filter and order, updates named columns and deletes rows, and
 * uses a subclass mapped to its own table. The other opens a database created at version 29
 * through DBManager and checks that the channel table is dropped while the HTTP cache rows
 * survive, and that opening it again drops nothing.
 */
package com.ixmerel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eltevio.seldefen.entity.HttpCacheEntity;
import com.eltevio.seldefen.entity.NativePindaoInfo;
import com.eltevio.seldefen.entity.PindaoInfo;
import com.eltevio.seldefen.util.DBManager;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.db.sqlite.Selector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The ORM on SQLite, through the app's DBManager and entities. */
@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

    /**
     * Robolectric gives each test a fresh application, so these database files do not carry over
     * between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * kind_id is set on every channel so the test can show that this field is never stored.
     */
    private static PindaoInfo pindao(String id, String desc, boolean canPost, int sort) {
        PindaoInfo p = new PindaoInfo();
        p.setId(id);
        p.setDesc(desc);
        p.setCan_post(canPost);
        p.setSort_id(sort);
        p.setKind_id("k" + id);
        return p;
    }

    /**
     * The rows saved are ids 1, 2 and 3; id 1 is saved again with a new desc, id 2 is updated and
     * then deleted.
     */
    @Test
    public void storesQueriesUpdatesAndDeletesRows() throws Exception {
        DbUtils db = DBManager.createDb(context, "channels.db");
        // Before any save there is no table, and findAll returns null rather than an empty list.
        assertNull("no table yet: null, as the callers expect", db.findAll(PindaoInfo.class));
        assertEquals(0, db.count(PindaoInfo.class));

        // The desc with quotes and an apostrophe checks that values are escaped when written.
        db.saveOrUpdateAll(java.util.Arrays.asList(pindao("1", "it's \"desc\"", true, 2),
                pindao("2", "b", false, 1), pindao("3", "c", true, 3)));
        // Same id "1": the row is replaced, so the count stays 3.
        db.saveOrUpdate(pindao("1", "again", true, 2));
        assertEquals(3, db.count(PindaoInfo.class));

        // Ids 1 (sort 2) and 3 (sort 3) can post; true orders by sort_id descending, so id 3 comes
        // first and the replaced id 1 second.
        List<PindaoInfo> postable = db.findAll(Selector.from(PindaoInfo.class).where("can_post", "=", true).orderBy("sort_id", true));
        assertEquals(2, postable.size());
        assertEquals("3", postable.get(0).getId());
        assertEquals("again", postable.get(1).getDesc());
        assertNull("transient fields are not stored", postable.get(1).getKind_id());

        PindaoInfo two = db.findById(PindaoInfo.class, "2");
        assertFalse(two.isCan_post());
        two.setDesc("new desc");
        two.setSort_id(9);
        // Only the named columns are written, so desc changes while sort_id stays at 1 and the 9
        // is lost.
        db.update(two, "desc", "title");
        PindaoInfo read = db.findById(PindaoInfo.class, "2");
        assertEquals("new desc", read.getDesc());
        assertEquals("only the named columns are written", 1, read.getSort_id());

        // After deleting id 2, ids 1 and 3 remain.
        db.delete(read);
        assertNull(db.findById(PindaoInfo.class, "2"));
        assertEquals(2, db.findAll(PindaoInfo.class).size());

        // a subclass with its own @Table is another table with the inherited columns
        NativePindaoInfo own = new NativePindaoInfo();
        // Saved to the NativePindaoInfo table; clearing that table below leaves the two channel
        // rows alone.
        own.setId("7");
        own.setDesc("native");
        db.saveOrUpdate(own);
        assertEquals("native", ((PindaoInfo) db.findFirst(NativePindaoInfo.class)).getDesc());
        db.deleteAll(NativePindaoInfo.class);
        assertEquals(0, db.count(NativePindaoInfo.class));
        assertEquals(2, db.count(PindaoInfo.class));
    }

    /**
     * Checks that opening a version-29 file through DBManager drops only the channel table.
     */
    @Test
    public void newSchemaVersionDropsTheChannelsOnly() throws Exception {
        // Version 29 with no upgrade listener stands as the earlier schema.
        DbUtils old = DbUtils.create(context, "upgrade.db", 29, null);
        old.saveOrUpdate(pindao("1", "a", true, 1));
        HttpCacheEntity cache = new HttpCacheEntity();
        cache.setUrl("http://x/list");
        cache.setResult("{\"ret\":true}");
        old.saveOrUpdate(cache);

        // DBManager opens the same file at its own version; the channel table is gone afterwards
        // but the cache row remains.
        DbUtils db = DBManager.createDb(context, "upgrade.db");
        assertFalse(db.tableIsExist(PindaoInfo.class));
        assertEquals("{\"ret\":true}", db.findById(HttpCacheEntity.class, "http://x/list").getResult());

        // Recreates the channel table, so the reopen below can show that it survives at an
        // unchanged version.
        db.saveOrUpdate(pindao("5", "e", true, 1));
        // the same version again drops nothing
        assertTrue(DBManager.createDb(context, "upgrade.db").tableIsExist(PindaoInfo.class));
    }
}
