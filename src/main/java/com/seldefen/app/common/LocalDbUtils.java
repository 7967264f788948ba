/*
 * Wraps a single, lazily created DbUtils for shop_app.db. The helper methods catch DbException,
 * print it, and return an empty list or do nothing, whereas findAll(Selector) passes errors on to
 * the caller.
 */
package com.seldefen.app.common;

import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.db.sqlite.Selector;
import com.ixmerel.tools.exception.DbException;
import com.seldefen.app.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The shopping screens' local database (cache, search history, viewed goods, tabs); errors are
 * logged and read as empty.
 */
public class LocalDbUtils {
    private static final String DB_NAME = "shop_app.db";
    private static LocalDbUtils instance;

    /**
     * This public field lets callers use DbUtils directly, in which case they handle DbException
     * themselves.
     */
    public final DbUtils dbUtils;

    private LocalDbUtils(DbUtils dbUtils) {
        this.dbUtils = dbUtils;
    }

    /** Needs AppContext set up first (its context). */
    public static synchronized LocalDbUtils getInstance() {
        // The synchronized method creates only one instance across threads;
        // AppContext.getInstance() must already return a usable context.
        if (instance == null) {
            instance = new LocalDbUtils(DbUtils.create(AppContext.getInstance(), DB_NAME));
        }
        return instance;
    }

    public <T> List<T> getObjectList(Class<T> type) {
        try {
            List<T> list = dbUtils.findAll(type);
            // A null result is turned into an empty list so callers can iterate without a check.
            return list == null ? new ArrayList<T>() : list;
        } catch (DbException e) {
            e.printStackTrace();
            return new ArrayList<T>();
        }
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        return dbUtils.findAll(selector);
    }

    public <T> void addObject(T object, Class<T> type) {
        try {
            // A save-or-update call, so a row whose key already exists is updated rather than
            // duplicated; the history rows keyed by goods_id rely on this.
            dbUtils.saveOrUpdate(object);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public <T> void addObjectList(List<T> list, Class<T> type) {
        try {
            dbUtils.saveOrUpdateAll(list);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void removeAllObject(Class<?> type) {
        try {
            dbUtils.deleteAll(type);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
