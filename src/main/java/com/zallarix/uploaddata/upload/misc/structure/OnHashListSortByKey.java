package com.zallarix.uploaddata.upload.misc.structure;

/** Orders the keys of a {@link HashList} (see HashList.sortListByKey). */
public interface OnHashListSortByKey<K> {
    int compare(K key1, K key2);
}
