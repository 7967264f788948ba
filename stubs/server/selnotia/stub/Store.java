/*
 * The stand-in server's in-memory store: named tables of rows (maps), shared by every part's
 * handlers, so that what one endpoint writes another reads back.
 */
package selnotia.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class Store {
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public synchronized List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a row, giving it a new "id" when it has none; returns the row. */
    public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
        row.putIfAbsent("id", String.valueOf(ids.incrementAndGet()));
        table(table).add(row);
        return row;
    }

    public synchronized String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public synchronized List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> where) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (where.test(row)) out.add(row);
        }
        return out;
    }

    public synchronized Map<String, Object> first(String table, Predicate<Map<String, Object>> where) {
        for (Map<String, Object> row : table(table)) {
            if (where.test(row)) return row;
        }
        return null;
    }

    public synchronized Map<String, Object> byId(String table, Object id) {
        return first(table, r -> String.valueOf(r.get("id")).equals(String.valueOf(id)));
    }

    public synchronized boolean remove(String table, Predicate<Map<String, Object>> where) {
        return table(table).removeIf(where);
    }

    /** A row from alternating keys and values. */
    public static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }
}
