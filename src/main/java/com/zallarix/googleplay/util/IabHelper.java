/*
 * The constructor keeps the application context and key. startSetup resolves and binds the billing
 * service, and sets mSetupDone once isBillingSupported answers OK. Queries and consumes run on new
 * threads and post their listener call through mHandler, skipping it if the helper was disposed
 * meanwhile. The purchase flow instead parks its listener, request code and item type in fields
 * until handleActivityResult picks them up. mAsyncInProgress, changed only by the synchronized
 * flag methods, lets one operation run at a time, so every exit path of an operation must reach
 * flagEndAsync or the next start throws.
 */
package com.zallarix.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, checks purchases
 * against the app's public key, and runs queries, consumes and the purchase flow.
 *
 * startSetup must finish first. One asynchronous operation (query, consume, purchase flow) runs at
 * a time; the async methods and getSkuDetails throw IllegalStateException when the helper is not
 * set up, disposed or busy. Async results are delivered on the main thread.
 */
public class IabHelper {
    // Google Play's billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // This helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes are negative so they never clash with the service's codes 0 to 8 listed above.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the service's Bundles and of the purchase screen's result Intent
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";

    /**
     * Passed as the API version argument of every service call.
     */
    static final int API_VERSION = 3;
    /** Google Play answers at most this many skus per getSkuDetails call. */
    static final int SKU_DETAILS_BATCH = 20;

    /** Codes startSetup passes as errorCode (see InitListener). */
    static final int SETUP_REMOTE_EXCEPTION = -1;
    static final int SETUP_V3_NOT_SUPPORTED = -2;
    static final int SETUP_NO_SERVICE = -3;

    /**
     * Gates only logDebug; logError writes whatever this says.
     */
    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";

    /**
     * Becomes true only when isBillingSupported answers OK in onServiceConnected. dispose clears
     * it.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;
    /**
     * Worker threads clear this while the main thread may set it, so it is read and written only
     * inside the synchronized flagStartAsync and flagEndAsync. mAsyncOperation keeps the running
     * operation's name for their messages.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper so that results from worker threads reach listeners on the UI
     * thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase flow in progress
    int mRequestCode;
    /**
     * Set together with mRequestCode and mPurchaseListener only after a buy intent is obtained,
     * and read by handleActivityResult. In the shown code it is always inapp.
     */
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's public key from the Google Play console; every purchase's
     *                        signature is checked against it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Binding, unbinding and package lookups all go through this application context rather
        // than the context passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public interface OnIabSetupFinishedListener {
        /**
         * @param errorCode 0 on success; -1 with errorDesc a RemoteException, -2 with errorDesc the
         *                  IabResult when billing v3 is not supported, -3 when no billing service
         *                  resolves on the device.
         */
        void onIabSetupFinished(IabResult result, int errorCode, Object errorDesc);
    }

    /** Binds Google Play's billing service; listener is called once setup succeeds or fails. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The disposed check comes first, so a disposed helper always reports disposal rather than
        // a setup state.
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        // The connection is built before binding, and its callbacks arrive later on the main
        // thread, after startSetup has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the binder is dropped here; mSetupDone is left as it was.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is then
                // never called.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // Only inapp support is asked about; subscription support is not checked.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        IabResult r = new IabResult(response, "Error checking for billing v3 support.");
                        listener.onIabSetupFinished(r, SETUP_V3_NOT_SUPPORTED, r);
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."), SETUP_REMOTE_EXCEPTION, e);
                    return;
                }
                // The flag is set before the listener runs, so the listener can start a query or a
                // purchase at once.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."), 0, null);
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // Resolving the intent first lets a device without the billing service fail at once
        // through the listener with code -3.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {
            // The return value of bindService is not read. The outcome reaches the listener only
            // through onServiceConnected.
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            IabResult r = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
            listener.onIabSetupFinished(r, SETUP_NO_SERVICE, r);
        }
    }

    /** Unbinds the service. The helper can't be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        // Cleared first, so checkSetupDone fails from here on even before mDisposed is set.
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // A worker thread still running sees a dead binder (RemoteException) and reports nothing.
        mDisposed = true;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is set only on success. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Opens Google Play's purchase screen for an in-app product. The result comes back through the
     * activity's onActivityResult, which must pass it to handleActivityResult.
     *
     * @param extraData the developer payload; Google Play returns it inside the purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The checks run in this order: disposed, set up, then the async flag. Once the flag is
        // taken, each failure path below releases it before calling the listener. After a
        // successful launch the flag stays held until handleActivityResult clears it.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // These fields are set only after an OK response, so a failed launch leaves the
            // previous request code and listener in place.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_INAPP;
            // The screen's result comes back to the activity under requestCode, which
            // handleActivityResult compares with mRequestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result: checks the purchase's signature against the public key
     * and reports to the purchase listener.
     *
     * @return false when requestCode is not the purchase flow's, true when handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This comparison runs before the disposed and setup checks, so results of other requests
        // return false without throwing, even after dispose.
        if (requestCode != mRequestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Ends the async operation on every path below, including the one with no listener.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before reporting, so one purchase result is delivered at most
        // once.
        mPurchaseListener = null;
        if (listener == null) return true;

        if (data == null) {
            logError("Null data in IAB activity result.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A result Intent without extras reads as OK, which leaves resultCode to decide.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // For example, resultCode RESULT_OK with response 7 takes the second branch and reports
        // code 7. RESULT_CANCELED reports -1005 whatever the response code was.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            if (purchaseData == null || dataSignature == null) {
                logError("BUG: either purchaseData or dataSignature is null.");
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // On failure the parsed purchase is still passed on, so the listener can see which sku
            // failed.
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                logError("Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    public interface QueryInventoryFinishedListener {
        /** inventory is null on failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Lists the owned in-app products on a worker thread; only purchases whose signature checks
     * out are listed, and a purchase that fails the check fails the query.
     *
     * @param querySkuDetails also fetch the product details of the owned skus
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced by the exception's result on any failure; inv
                // then stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                // Released on the worker thread before the result is posted, so the listener may
                // start another operation at once.
                flagEndAsync();
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Checked on the main thread at delivery time, so a dispose between the
                        // end of the query and this post drops the result.
                        if (!mDisposed) listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking worker for queryInventoryAsync. It turns every failure code or exception into an
     * IabException, so the async wrapper has a single failure path.
     */
    Inventory queryInventory(boolean querySkuDetails) throws IabException {
        Inventory inv = new Inventory();
        try {
            // Only inapp purchases are queried.
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        // Skipped when nothing is owned, which saves a service call. Details are fetched only for
        // owned skus.
        if (querySkuDetails && !inv.mPurchaseMap.isEmpty()) {
            ArrayList<SkuDetails> details = new ArrayList<SkuDetails>();
            int r = getSkuDetails(ITEM_TYPE_INAPP, new ArrayList<String>(inv.getAllOwnedSkus()), details);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying prices of items).");
            }
            for (SkuDetails d : details) inv.addSkuDetails(d);
        }
        return inv;
    }

    /**
     * Fills inv with the verified purchases of itemType and returns a response code. Only service
     * and JSON exceptions escape, and queryInventory maps them to -1001 and -1002.
     */
    int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        boolean verificationFailed = false;
        String continueToken = null;
        // Pages through getPurchases: each answer may carry a continuation token, and the loop
        // ends when the token is null or empty. For example, a first page with a token and a
        // second without one make two calls.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            ArrayList<String> dataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Extra signatures beyond the data list are tolerated. Fewer signatures than entries
            // would leave some entries unpaired, so the whole answer is rejected as -1002.
            if (dataList == null || signatureList == null || signatureList.size() < dataList.size()) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                String signature = signatureList.get(i);
                // A purchase that fails the check is left out, but the loop goes on. Valid
                // purchases on this page and later pages are still added before the failure code
                // is returned.
                if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    // An empty token is only logged and the purchase is still added. consume later
                    // rejects it with -1007.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        logError("BUG: empty/null token! Purchase data: " + purchaseData);
                    }
                    inv.addPurchase(purchase);
                } else {
                    logError("Purchase signature verification **FAILED**. Not adding item.");
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        // A verification failure is reported only after all pages are read. queryInventory turns
        // any non-OK code into an exception, so the partial inventory never reaches the listener.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Fetches the product details of skus, blocking (call it off the main thread), and adds them
     * to out.
     *
     * @return 0 on success, else the billing response code or one of this helper's codes
     */
    public int getSkuDetails(String itemType, ArrayList<String> skus, ArrayList<SkuDetails> out) {
        checkNotDisposed();
        checkSetupDone("getSkuDetails");
        try {
            // Sends skus in slices of SKU_DETAILS_BATCH. For example, 45 skus go as 0-19, 20-39
            // and 40-44, which is three calls. An empty list makes no call and returns OK.
            for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
                // subList returns only a List, so it is copied into the ArrayList that
                // putStringArrayList needs.
                ArrayList<String> batch = new ArrayList<String>(
                        skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size())));
                Bundle query = new Bundle();
                query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
                Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
                ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                // A detail list present in the answer is used regardless of the response code.
                // Only when the list is absent does the code decide between a service error and
                // -1002.
                if (list == null) {
                    int response = getResponseCodeFromBundle(details);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                        return response;
                    }
                    logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                    return IABHELPER_BAD_RESPONSE;
                }
                // Details from earlier batches stay in out even if a later batch fails.
                for (String json : list) {
                    out.add(new SkuDetails(itemType, json));
                }
            }
        } catch (RemoteException e) {
            logError("RemoteException while querying sku details: " + e);
            return IABHELPER_REMOTE_EXCEPTION;
        } catch (JSONException e) {
            logError("Error parsing sku details: " + e);
            return IABHELPER_BAD_RESPONSE;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public interface OnConsumeMultiFinishedListener {
        /** One result per purchase, in the same order. */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** Consumes each in-app purchase by its token on a worker thread. */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                // One result is collected per purchase, in input order, and a failing purchase
                // does not stop the rest.
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } catch (IabException ex) {
                        results.add(ex.getResult());
                    }
                }
                flagEndAsync();
                mHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed) listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    /**
     * Throws instead of returning a code, so consumeAsync records each failure as that purchase's
     * result.
     */
    void consume(Purchase itemInfo) throws IabException {
        // Any type other than inapp is refused before the service is called.
        if (!ITEM_TYPE_INAPP.equals(itemInfo.mItemType)) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
        }
        String token = itemInfo.getToken();
        String sku = itemInfo.getSku();
        if (TextUtils.isEmpty(token)) {
            logError("Can't consume " + sku + ". No token.");
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
        }
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Error consuming sku " + sku + ". " + getResponseDesc(response));
                throw new IabException(response, "Error consuming sku " + sku);
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    /** A readable text for a response code. */
    public static String getResponseDesc(int code) {
        // Code 2 has no named constant, so it is matched by its value. Unlisted codes come back
        // as, for example, "42:Unknown".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case IABHELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
            default: return code + ":Unknown";
        }
    }

    /** The RESPONSE_CODE of a service Bundle; Google Play leaves it out when it is OK. */
    int getResponseCodeFromBundle(Bundle b) {
        // Any Number type is accepted and narrowed with intValue. A value of any other type counts
        // as -1002.
        Object o = b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        logError("Unexpected type for bundle response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    int getResponseCodeFromIntent(Intent i) {
        Bundle extras = i.getExtras();
        // Missing extras count as OK, just as a missing RESPONSE_CODE key does.
        return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
    }

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * For example, calling queryInventoryAsync again before the first call ends throws
     * IllegalStateException naming "refresh inventory".
     */
    synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
