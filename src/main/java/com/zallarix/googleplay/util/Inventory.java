package com.zallarix.googleplay.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the owned purchases by sku, and product details when they were asked for.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() { }

    /** The product details of sku, or null when they were not queried. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** The purchase of sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    /** The skus of all owned products, in the order Google Play listed them. */
    public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
