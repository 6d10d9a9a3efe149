/*
 * Caches string values by key in a map that every instance shares, because the map is static.
 * Missing or stale values are fetched through a callback supplied by the caller. get decides
 * whether a stored entry is still fresh. getInternal runs the callback and, when caching is on,
 * stores the result with the current time. invalidate empties the shared map for all instances.
 */
package com.ralnorex.app.services;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Cache implements Serializable {

    public static final long INVALIDATION_WINDOW = 1000 * 60 * 5; // 5 min
    private static final Map<String, Pair<Long, String>> INTERNAL_CACHE = new HashMap<String, Pair<Long, String>>();

    public void invalidate() {
        INTERNAL_CACHE.clear();
    }

    public String get(String key, CacheCallback callback, boolean withCache) {
        String value;
        if (withCache && INTERNAL_CACHE.containsKey(key)) {
            Pair<Long, String> pair = INTERNAL_CACHE.get(key);
            // Expiry is sliding, because each hit resets the stored time. An entry written at 0
            // and read at 4 min stays fresh until just past 9 min, and a read at 10 min runs the
            // callback again.
            if (System.currentTimeMillis() - pair.getLeft() > INVALIDATION_WINDOW) {
                value = getInternal(key, callback, true);
            } else {
                value = pair.getRight();
                pair.setLeft(System.currentTimeMillis());
            }
        } else {
            value = getInternal(key, callback, withCache);
        }
        return value;
    }
    private String getInternal(String key, CacheCallback callback, boolean useCache) {
        String retVal = callback.read();
        if (useCache) {
            INTERNAL_CACHE.put(key, new Pair<Long, String>(System.currentTimeMillis(), retVal));
        }
        return retVal;
    }

    public interface CacheCallback {
        String read();
    }

    private class Pair<L, R> {
        private L left;
        private R right;

        private Pair(L left, R right) {
            this.left = left;
            this.right = right;
        }

        public L getLeft() {
            return left;
        }

        public R getRight() {
            return right;
        }

        public void setLeft(L left) {
            this.left = left;
        }
    }
}
