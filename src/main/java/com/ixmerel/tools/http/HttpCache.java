package com.ixmerel.tools.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory cache of text replies by key; each entry expires expiryMs after it was put.
 * The least recently used entries are dropped beyond MAX_ENTRIES.
 */
public class HttpCache {
    private static final int MAX_ENTRIES = 100;

    private static class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public synchronized void put(String key, String result, long expiryMs) {
        if (key == null || result == null || expiryMs < 1) return;
        map.put(key, new Entry(result, System.currentTimeMillis() + expiryMs));
    }

    public synchronized String get(String key) {
        if (key == null) return null;
        Entry e = map.get(key);
        if (e == null) return null;
        if (System.currentTimeMillis() >= e.expiresAt) {
            map.remove(key);
            return null;
        }
        return e.value;
    }
}
