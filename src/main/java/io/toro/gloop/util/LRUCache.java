package io.toro.gloop.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most max entries that drops the least recently used entry
 * when a new one would pass that size.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private final int max;

    public LRUCache(int max) {
        super(16, 0.75f, true);
        this.max = max;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > max;
    }

}
