/*
 * Maps each key to a list of values, keeping at most one equal copy per key, using a
 * ConcurrentHashMap of ArrayLists. The map allows concurrent access, but the per-key lists are
 * plain ArrayLists with no locking of their own; EventBus wraps its calls in synchronized blocks
 * on the cache.
 */
package com.renvivex.core.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * key might have multiple value
 */
public class MultiValueCache<K, V> {

    private ConcurrentMap<K, List<V>> map;

    public MultiValueCache() {
        this(0);
    }

    public MultiValueCache(int initialCapacity) {
        map = new ConcurrentHashMap<>(initialCapacity);
    }

    public List<V> getValues(K key) {
        return map.get(key);
    }

    public void add(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            // putIfAbsent settles two first adds to the same key: the call that loses adopts the
            // winner's list, so both add to one list.
            List<V> existing = map.putIfAbsent(key, values);
            if (existing != null) {
                values = existing;
            }
        }
        // Duplicates are checked with equals over the list, so adding a value twice leaves one
        // copy, at a cost that grows with the list length.
        if (!containsValue(key, value)) {
            values.add(value);
        }
    }

    public void addAll(K key, ArrayList<V> arrayList) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            List<V> existing = map.putIfAbsent(key, values);
            if (existing != null) {
                values = existing;
            }
        }
        // A null arrayList still leaves an empty list stored under the key.
        if (arrayList != null) {
            for (V value : arrayList) {
                if (!containsValue(key, value)) {
                    values.add(value);
                }
            }
        }

    }

    public List<V> removeKey(K key) {
        List<V> values = map.get(key);
        if (values != null) {
            // The list is cleared before removal, so any list a caller got earlier from getValues
            // is emptied too.
            values.clear();
        }
        return map.remove(key);
    }

    public boolean removeValue(K key, V value) {
        List<V> values = map.get(key);
        return values != null && values.remove(value);
    }

    public boolean removeValueFromAll(V value) {
        boolean result = true;
        for (Map.Entry<K, List<V>> en : map.entrySet()) {
            List<V> values = en.getValue();
            // The result is false if any non-null list lacked the value. For a value only under
            // key "a" of keys "a" and "b", it is removed from "a" but the method returns false. An
            // empty map returns true, and lists left empty stay in the map.
            result = values != null && !values.remove(value) ? false : result;
        }
        return result;
    }

    public void clear() {
        for (Map.Entry<K, List<V>> en : map.entrySet()) {
            List<V> values = en.getValue();
            if (values != null) {
                values.clear();
            }
        }
        // Lists are cleared first, so lists handed out by getValues become empty as well.
        map.clear();
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public boolean containsValue(K key, V value) {
        List<V> values = map.get(key);
        return values != null && values.contains(value);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public Set<K> keys() {
        // keys, entries and values return live views of the map, not copies.
        return map.keySet();
    }

    public Set<Map.Entry<K, List<V>>> entries() {
        return map.entrySet();
    }

    public Collection<List<V>> values() {
        return map.values();
    }
}
