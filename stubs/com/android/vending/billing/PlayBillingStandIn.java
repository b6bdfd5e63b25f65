/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's IInAppBillingService,
 * bound with the action com.android.vending.billing.InAppBillingService.BIND in package
 * com.android.vending) and for Play's purchase screen. Google Play is not rebuilt: this keeps a
 * shop with no money in it. Billing v3 is supported; no purchase is owned; SKU details are built
 * from the SKUs asked for; the purchase screen ends without a purchase; consuming what is not
 * owned is refused with ITEM_NOT_OWNED (8).
 * Only test code may call setPaid: then the screen completes the purchase, signed by the test's
 * own key, and the purchase is owned until consumed.
 * The host (the test, or the start example under Robolectric) registers it as the service bound
 * for the billing Intent.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** The service the purchase screen belongs to (Play runs both in one app). */
    static volatile PlayBillingStandIn current;

    private final Context context;
    /** Signs a purchase's JSON (Base64 SHA1withRSA) as Google Play would; null = unpaid. */
    private volatile Function<String, String> signer;
    /** Owned purchases by token: {sku, type, purchase JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public PlayBillingStandIn(Context context) {
        this.context = context.getApplicationContext();
        current = this;
    }

    /** Test code only: from now on a buy is paid, and signer signs each purchase's JSON. */
    public void setPaid(Function<String, String> signer) {
        this.signer = signer;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle out = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            out.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return out;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            try {
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", "$0.99").put("price_amount_micros", 990000L)
                        .put("price_currency_code", "USD").put("title", sku)
                        .put("description", "Product " + sku).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle out = new Bundle();
        synchronized (owned) {
            for (String[] p : owned.values()) {
                if (p[0].equals(sku)) {
                    out.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                    return out;
                }
            }
        }
        Intent screen = new Intent(context, PurchaseScreen.class)
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("type", type).putExtra("developerPayload", developerPayload);
        out.putInt("RESPONSE_CODE", OK);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        synchronized (owned) {
            for (String[] p : owned.values()) {
                if (p[1].equals(type)) {
                    skus.add(p[0]);
                    data.add(p[2]);
                    signatures.add(p[3]);
                }
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", OK);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        out.putString("INAPP_CONTINUATION_TOKEN", null);
        return out;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (owned) {
            return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
        }
    }

    // The service's other calls are not used by the plug-ins.
    @Override
    public int stub(int apiVersion, String packageName, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    /**
     * Play's purchase screen, opened through the BUY_INTENT. Unpaid, the user leaves it without
     * paying (RESULT_CANCELED, USER_CANCELED). Paid, it returns the signed purchase, now owned.
     */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PlayBillingStandIn service = current;
            Function<String, String> signer = service == null ? null : service.signer;
            Intent in = getIntent();
            if (signer == null) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
            } else {
                String token = UUID.randomUUID().toString();
                String sku = in.getStringExtra("sku");
                String json;
                try {
                    json = new JSONObject().put("orderId", "GPA.STANDIN-" + token.substring(0, 8))
                            .put("packageName", in.getStringExtra("packageName")).put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("developerPayload", in.getStringExtra("developerPayload"))
                            .put("purchaseToken", token).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                String signature = signer.apply(json);
                synchronized (service.owned) {
                    service.owned.put(token, new String[]{sku, in.getStringExtra("type"), json, signature});
                }
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                        .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
            }
            finish();
        }
    }
}
