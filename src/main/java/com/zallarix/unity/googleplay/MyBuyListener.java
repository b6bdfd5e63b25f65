/*
 * Turns the result of one purchase into Unity messages: a success becomes OnBuySucceed JSON with
 * sku, token, order and a nested receipt, a cancel sends OnBuyCanceled "true", and an error sends
 * OnBuyError with a code and a readable message. Iap.Buy makes one instance per purchase, and all
 * output goes through Iap's static senders.
 */
package com.zallarix.unity.googleplay;

import com.zallarix.googleplay.BuyListener;
import com.zallarix.googleplay.util.IabHelper;
import com.zallarix.googleplay.util.IabResult;
import com.zallarix.googleplay.util.Purchase;

import org.json.JSONObject;

class MyBuyListener implements BuyListener {
    @Override
    public void onCancled(String sku, String order) {
        Iap.UnityLog("BuyListener.OnBuyCanceled");
        Iap.Send2Unity("OnBuyCanceled", "true");
    }

    @Override
    public void onPurchased(Purchase purchase) {
        String token = purchase.getToken();
        String signature = purchase.getSignature();
        String originalJson = purchase.getOriginalJson();
        String order = purchase.getDeveloperPayload();
        // Same layout as query entries, e.g.
        // {"sku":...,"token":...,"order":...,"receipt":"{\"signture\":...,\"data\":...}"}, so
        // Unity can parse both the same way.
        JSONObject ret = new JSONObject();//return
        JSONObject jsonRecp = new JSONObject();//receipt
        try {
            jsonRecp.put("signture", signature);
            jsonRecp.put("data", originalJson);
            ret.put("sku", purchase.getSku());
            ret.put("token", token);
            ret.put("order", order);
            ret.put("receipt", jsonRecp.toString());
        } catch (Exception e) {
            // On failure, whatever fields were already set are still sent.
            e.printStackTrace();
        }

        Iap.UnityLog(String.format("BuyListener.onPurchased: result=%s", ret.toString()));
        Iap.Send2Unity("OnBuySucceed", ret.toString());
    }

    @Override
    public void onError(int code, Object object, String sku, String order) {
        String msg = object.toString();
        // For CODE_ERROR_GP the object is an IabResult and the message carries its response code;
        // a user cancel is marked "Cancel" but still sent as OnBuyError, not OnBuyCanceled.
        if (code == BuyListener.CODE_ERROR_GP) {
            IabResult res = (IabResult) object;
            int resultCode = res.getResponse();
            String resultMsg = res.getMessage();
            if (resultCode == IabHelper.IABHELPER_USER_CANCELLED) {
                msg = "GP buy error: Cancel, resultCode=" + resultCode + ",resultMsg=" + resultMsg;
            } else {
                msg = "GP buy error: resultCode=" + resultCode + ",resultMsg=" + resultMsg;
            }
        }else{
            msg = "GP buy error: " + msg;
        }
        // The log shows the raw object text, while Unity gets the formatted msg.
        Iap.UnityLog(String.format("BuyListener.onError: code=%s, msg=%s, sku=%s, order=%s", code, object.toString(), sku, order));
        Iap.Send2Unity("OnBuyError", code, msg);
    }
}
