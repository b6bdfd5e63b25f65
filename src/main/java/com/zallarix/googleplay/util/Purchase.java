package com.zallarix.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it: the signed purchase JSON and its signature.
 */
public class Purchase {
    String mItemType;  // ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
    String mSku;
    String mDeveloperPayload;
    String mToken;
    int mPurchaseState;
    String mOriginalJson;
    String mSignature;

    /** From the purchase data Google Play returns (INAPP_PURCHASE_DATA) and its signature. */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    /** A purchase known only by its sku and token, e.g. to consume it; it carries no purchase data. */
    public Purchase(String itemType, String sku, String token, String developerPayload) {
        mItemType = itemType;
        mSku = sku;
        mToken = token;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    /** 0 purchased, 1 canceled, 2 refunded. */
    public int getPurchaseState() { return mPurchaseState; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + (mOriginalJson != null ? mOriginalJson : mSku); }
}
