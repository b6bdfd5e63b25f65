package com.zallarix.uploaddata.upload.misc.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A map that keeps its keys in order (insertion order, or the order sortListByKey gives), read by
 * position or by key. Serializable: packers holding one are written to disk by FileLogCache.
 */
public class HashList<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<K> mKeys = new ArrayList<K>();
    private final HashMap<K, V> mMap = new HashMap<K, V>();

    /** Puts the pair at the back; a key already held moves to the back with its new value. */
    public void putBack(K key, V value) {
        if (mMap.containsKey(key)) {
            mKeys.remove(key);
        }
        mKeys.add(key);
        mMap.put(key, value);
    }

    public int size() {
        return mKeys.size();
    }

    public V getByPosition(int position) {
        return mMap.get(mKeys.get(position));
    }

    public K getKeyByPosition(int position) {
        return mKeys.get(position);
    }

    public V getByKey(K key) {
        return mMap.get(key);
    }

    public boolean containsKey(K key) {
        return mMap.containsKey(key);
    }

    public V remove(K key) {
        mKeys.remove(key);
        return mMap.remove(key);
    }

    public void removeAll() {
        mKeys.clear();
        mMap.clear();
    }

    /** A new list holding the same pairs in the same order. */
    public HashList<K, V> copyHashList() {
        HashList<K, V> copy = new HashList<K, V>();
        copy.mKeys.addAll(mKeys);
        copy.mMap.putAll(mMap);
        return copy;
    }

    public void sortListByKey(final OnHashListSortByKey<K> sorter) {
        Collections.sort(mKeys, new Comparator<K>() {
            @Override
            public int compare(K k1, K k2) {
                return sorter.compare(k1, k2);
            }
        });
    }
}
