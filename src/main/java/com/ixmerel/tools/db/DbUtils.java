/*
 * TableInfo reads each entity class once, by reflection, into a table name, a key column and the
 * other columns, each with a converter between field and SQLite values, and keeps the result in a
 * static map. Writes build parameterized SQL from that mapping. saveOrUpdate creates the table if
 * needed, then INSERTs when the key is auto-increment and unset, copying the new rowid back into
 * the entity, and REPLACEs otherwise. Reads check sqlite_master for the table first, run a query
 * and fill new instances from the cursor by column name. Instances are shared per database path,
 * and errors in execSql, longOf and query surface as DbException.
 */
package com.ixmerel.tools.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmerel.tools.db.annotation.Column;
import com.ixmerel.tools.db.annotation.Id;
import com.ixmerel.tools.db.annotation.Table;
import com.ixmerel.tools.db.annotation.Transient;
import com.ixmerel.tools.db.converter.ColumnConverter;
import com.ixmerel.tools.db.converter.ColumnConverterFactory;
import com.ixmerel.tools.db.sqlite.Selector;
import com.ixmerel.tools.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small ORM on Android's SQLite: each entity class is a table (see the annotations), each
 * storable field a column. Tables are made on the first save. Reads of a table that does not
 * exist give null (findAll too) or 0 (count).
 */
public class DbUtils {

    /**
     * Called from create when the stored version is not 0 and differs from the requested one.
     * Without a listener, every table is dropped instead.
     */
    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final String DEFAULT_DB_NAME = "ixmerel.db";
    /**
     * Keyed by absolute database path, and read and written only inside the synchronized create.
     */
    private static final Map<String, DbUtils> daoMap = new HashMap<String, DbUtils>();
    /**
     * Shared by all instances and filled only inside the synchronized TableInfo.get.
     */
    private static final Map<Class<?>, TableInfo> tableMap = new HashMap<Class<?>, TableInfo>();

    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context) {
        return create(context, DEFAULT_DB_NAME);
    }

    public static DbUtils create(Context context, String dbName) {
        return create(context, dbName, 1, null);
    }

    /**
     * Opens (once per database file) dbName; when its stored version differs from dbVersion the
     * listener is told, or without one every table is dropped.
     */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        String path = context.getDatabasePath(dbName).getAbsolutePath();
        DbUtils dao = daoMap.get(path);
        // A cached instance whose database was closed is replaced by a newly opened one.
        if (dao == null || !dao.database.isOpen()) {
            dao = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            daoMap.put(path, dao);
        }
        int oldVersion = dao.database.getVersion();
        if (oldVersion != dbVersion) {
            // Version 0 marks a new file, which only receives dbVersion. For example, the first
            // run with 1 sets 1, and a later create with 2 sees 1, upgrades or drops, then stores
            // 2.
            if (oldVersion != 0) {
                if (listener != null) {
                    listener.onUpgrade(dao, oldVersion, dbVersion);
                } else {
                    dao.dropDb();
                }
            }
            dao.database.setVersion(dbVersion);
        }
        return dao;
    }

    // ---------------- write ----------------

    public void saveOrUpdate(Object entity) throws DbException {
        try {
            // If the write throws, endTransaction runs without setTransactionSuccessful and the
            // change is rolled back.
            database.beginTransaction();
            saveOrUpdateWithoutTransaction(entity);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        // A null or empty list does nothing and opens no transaction.
        if (entities == null || entities.isEmpty()) return;
        try {
            database.beginTransaction();
            for (Object entity : entities) {
                saveOrUpdateWithoutTransaction(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void saveOrUpdateWithoutTransaction(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        createTableIfNotExist(table);
        Object id = table.id.getValue(entity);
        // Only an int or long key (boxed or not) that holds null or 0 counts as unset. An entity
        // with id 0 is INSERTed without its key, while one with id 5 is REPLACEd with key 5,
        // overwriting any stored row 5.
        boolean auto = table.id.autoIncrement && (id == null || ((Number) id).longValue() == 0);
        List<ColumnInfo> cols = new ArrayList<ColumnInfo>(table.columns);
        // For REPLACE the key goes first, so SQLite can match an existing row by primary key.
        if (!auto) cols.add(0, table.id);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] args = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) {
                names.append(',');
                marks.append(',');
            }
            names.append(Selector.quote(cols.get(i).name));
            marks.append('?');
            // Each value passes through its column's converter, and null fields bind as NULL.
            args[i] = cols.get(i).getColumnValue(entity);
        }
        String verb = auto ? "INSERT INTO " : "REPLACE INTO ";
        execSql(verb + Selector.quote(table.name) + " (" + names + ") VALUES (" + marks + ")", args);
        if (auto) {
            // last_insert_rowid on this connection is the key just assigned. Writing it back lets
            // later update and delete calls find the row.
            long rowId = longOf("SELECT last_insert_rowid()", null);
            table.id.setValue(entity, rowId);
        }
    }

    /**
     * Writes only the named columns of the stored row with entity's id; unknown names are skipped.
     */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        if (!tableIsExist(table)) return;
        // Null or no names mean every non-key column. Names are matched against column names,
        // which may come from annotations, not field names.
        List<String> wanted = updateColumnNames == null || updateColumnNames.length == 0 ? null : Arrays.asList(updateColumnNames);
        StringBuilder set = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (ColumnInfo col : table.columns) {
            // The key is never among table.columns, so it is never changed by update.
            if (wanted != null && !wanted.contains(col.name)) continue;
            if (set.length() > 0) set.append(',');
            set.append(Selector.quote(col.name)).append("=?");
            args.add(col.getColumnValue(entity));
        }
        // With no matching column, no statement is run.
        if (set.length() == 0) return;
        // The key is added last to match the final placeholder in the WHERE clause.
        args.add(table.id.getColumnValue(entity));
        execSql("UPDATE " + Selector.quote(table.name) + " SET " + set + " WHERE " + Selector.quote(table.id.name) + "=?", args.toArray());
    }

    public void delete(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        if (!tableIsExist(table)) return;
        // Rows are matched only by the key value, and the entity's other fields are ignored.
        execSql("DELETE FROM " + Selector.quote(table.name) + " WHERE " + Selector.quote(table.id.name) + "=?",
                new Object[]{table.id.getColumnValue(entity)});
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!tableIsExist(table)) return;
        execSql("DELETE FROM " + Selector.quote(table.name), null);
    }

    public void dropTable(Class<?> entityType) throws DbException {
        // IF EXISTS makes this a no-op for a table that was never created.
        execSql("DROP TABLE IF EXISTS " + Selector.quote(TableInfo.get(entityType).name), null);
    }

    /**
     * Drops every table of this database.
     */
    public void dropDb() {
        // sqlite_sequence and android_metadata are left out of the names to drop. All names are
        // read and the cursor closed before any table is dropped.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'sqlite_sequence' AND name<>'android_metadata'", null);
        List<String> names = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        } finally {
            cursor.close();
        }
        for (String name : names) {
            // These statements bypass execSql, so failures surface as SQLite's own exceptions
            // rather than DbException.
            database.execSQL("DROP TABLE IF EXISTS " + Selector.quote(name));
        }
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        createTableIfNotExist(TableInfo.get(entityType));
    }

    private void createTableIfNotExist(TableInfo table) throws DbException {
        if (tableIsExist(table)) return;
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(Selector.quote(table.name)).append(" ( ");
        sql.append(Selector.quote(table.id.name)).append(' ');
        // An auto-increment key becomes INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns the
        // keys. Any other key takes its converter's column type.
        sql.append(table.id.autoIncrement ? "INTEGER PRIMARY KEY AUTOINCREMENT" : table.id.converter.getColumnDbType() + " PRIMARY KEY");
        for (ColumnInfo col : table.columns) {
            sql.append(", ").append(Selector.quote(col.name)).append(' ').append(col.converter.getColumnDbType());
        }
        sql.append(" )");
        execSql(sql.toString(), null);
    }

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        return tableIsExist(TableInfo.get(entityType));
    }

    private boolean tableIsExist(TableInfo table) throws DbException {
        // The name is bound as a parameter, and a count above 0 means the table exists.
        return longOf("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{table.name}) > 0;
    }

    // ---------------- read ----------------

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!tableIsExist(table)) return null;
        // rawQuery takes only string arguments, so the key goes through the converter and then
        // String.valueOf.
        Object id = ColumnConverterFactory.toColumnValue(idValue);
        List<T> list = query(entityType, table, "SELECT * FROM " + Selector.quote(table.name) + " WHERE "
                + Selector.quote(table.id.name) + "=? LIMIT 1", new String[]{id == null ? null : String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        // Goes through findAll, so a missing table gives null here as well.
        List<T> list = findAll(selector.limit(1));
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> entityType = (Class<T>) selector.getEntityType();
        TableInfo table = TableInfo.get(entityType);
        if (!tableIsExist(table)) return null;
        List<String> args = new ArrayList<String>();
        // toSql receives the table name and the list that becomes the query's bind arguments.
        String sql = selector.toSql(table.name, args);
        return query(entityType, table, sql, args.toArray(new String[0]));
    }

    public long count(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!tableIsExist(table)) return 0;
        return longOf("SELECT COUNT(*) FROM " + Selector.quote(table.name), null);
    }

    private <T> List<T> query(Class<T> entityType, TableInfo table, String sql, String[] args) throws DbException {
        List<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                // Each entity class needs a no-argument constructor that reflection can call.
                // Failing that, the error is wrapped in a DbException.
                T entity = entityType.getDeclaredConstructor().newInstance();
                // Fields are filled by column name, so a column absent from the result leaves that
                // field as the constructor set it.
                table.id.setFromCursor(entity, cursor);
                for (ColumnInfo col : table.columns) {
                    col.setFromCursor(entity, cursor);
                }
                list.add(entity);
            }
        } catch (DbException e) {
            throw e;
        } catch (Throwable e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    private long longOf(String sql, String[] args) throws DbException {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            // An empty result reads as 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (Throwable e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void execSql(String sql, Object[] args) throws DbException {
        try {
            if (args == null) {
                database.execSQL(sql);
            } else {
                database.execSQL(sql, args);
            }
        } catch (Throwable e) {
            throw new DbException(e);
        }
    }

    // ---------------- mapping ----------------

    /**
     * One stored field.
     */
    private static class ColumnInfo {
        final Field field;
        final String name;
        @SuppressWarnings("rawtypes")
        final ColumnConverter converter;
        /**
         * True only for the key field when its type is int, Integer, long or Long.
         */
        final boolean autoIncrement;

        ColumnInfo(Field field, String name, boolean isId) {
            this.field = field;
            this.name = name;
            // TableInfo builds a ColumnInfo only for types that isSupportColumnConverter accepts.
            this.converter = ColumnConverterFactory.getColumnConverter(field.getType());
            Class<?> t = field.getType();
            this.autoIncrement = isId && (t == int.class || t == Integer.class || t == long.class || t == Long.class);
            // Made accessible so private fields can be read and written.
            field.setAccessible(true);
        }

        Object getValue(Object entity) throws DbException {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        @SuppressWarnings("unchecked")
        Object getColumnValue(Object entity) throws DbException {
            Object value = getValue(entity);
            // Null values never reach the converter.
            return value == null ? null : converter.fieldValue2ColumnValue(value);
        }

        void setValue(Object entity, long rowId) throws DbException {
            try {
                Class<?> t = field.getType();
                // int and Integer keys receive the rowid cast to int, and long keys receive it as
                // a Long.
                field.set(entity, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void setFromCursor(Object entity, Cursor cursor) throws DbException {
            // A column not present in the cursor leaves the field unchanged.
            int index = cursor.getColumnIndex(name);
            if (index < 0) return;
            Object value = converter.getFieldValue(cursor, index);
            // A NULL column leaves a primitive field at its current value, since Field.set throws
            // when given null for a primitive.
            if (value == null && field.getType().isPrimitive()) return;
            try {
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }

    /**
     * The table of one entity class: its name, its key and its other columns (fields of the class
     * and its superclasses that are not static, transient or of a type with no converter).
     */
    private static class TableInfo {
        final String name;
        final ColumnInfo id;
        final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

        private TableInfo(Class<?> type) throws DbException {
            Table table = type.getAnnotation(Table.class);
            // With no Table annotation or a blank name, the class's full name with dots replaced
            // is used, so a.b.User becomes a_b_User.
            name = table != null && table.name().trim().length() > 0 ? table.name() : type.getName().replace('.', '_');
            Map<String, Field> fields = new LinkedHashMap<String, Field>();
            // Walks from the class up toward Object, subclass first. A superclass field whose name
            // is already taken is skipped, so the subclass field hides it.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Transient.class)
                            || !ColumnConverterFactory.isSupportColumnConverter(f.getType())) {
                        continue;
                    }
                    if (!fields.containsKey(f.getName())) fields.put(f.getName(), f);
                }
            }
            Field idField = null;
            for (Field f : fields.values()) {
                // The first field marked Id in that order wins, then a field named id, then _id,
                // and if none exists an exception is thrown.
                if (f.isAnnotationPresent(Id.class)) {
                    idField = f;
                    break;
                }
            }
            if (idField == null) idField = fields.containsKey("id") ? fields.get("id") : fields.get("_id");
            if (idField == null) {
                throw new DbException("the class[" + type + "]'s id field not found");
            }
            Id idAnn = idField.getAnnotation(Id.class);
            id = new ColumnInfo(idField, idAnn != null && idAnn.column().length() > 0 ? idAnn.column() : idField.getName(), true);
            for (Field f : fields.values()) {
                if (f == idField) continue;
                Column col = f.getAnnotation(Column.class);
                columns.add(new ColumnInfo(f, col != null && col.column().length() > 0 ? col.column() : f.getName(), false));
            }
        }

        /**
         * Synchronized so each class gets exactly one TableInfo, built once and shared by all
         * instances.
         */
        static synchronized TableInfo get(Class<?> type) throws DbException {
            TableInfo info = tableMap.get(type);
            if (info == null) {
                info = new TableInfo(type);
                tableMap.put(type, info);
            }
            return info;
        }
    }
}
