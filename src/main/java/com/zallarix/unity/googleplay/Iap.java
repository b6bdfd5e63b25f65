/*
 * Connects Unity to a Google Play billing helper (PayHelper): an instance is built with the app's
 * public key, starts the helper, and then handles purchase queries, consumption, buying and SKU
 * detail lookups. Results, errors and log lines go to Unity through UnitySendMessage to the object
 * named UnityListenerObjName, mostly as JSON strings. Buying runs through BuyActivity, so the
 * billing result reaches this class without changes to the Unity activity. Query and QueryAll
 * share one listener and the busy flag mIsQuery, which drops new queries until the current one
 * answers.
 */
package com.zallarix.unity.googleplay;

import android.app.Activity;
import android.content.Intent;

import com.zallarix.googleplay.ConsumeListener;
import com.zallarix.googleplay.InitListener;
import com.zallarix.googleplay.PayHelper;
import com.zallarix.googleplay.QueryListener;
import com.zallarix.googleplay.util.IabHelper;
import com.zallarix.googleplay.util.IabResult;
import com.zallarix.googleplay.util.Purchase;
import com.zallarix.googleplay.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Iap {
    /**
     * BuyActivity calls these in order: created, then the result if one comes, then closed.
     */
    public interface BuyCallback {
        void OnCreateBuyActivityFinish(final Activity activity);
        void OnBuyActivityResult(int requestCode, int resultCode, Intent data);
        void OnCloseBuyActivityFinish(int code);
    }

    private final int KEY_INIT_SUCCEED = 1;
    /**
     * Sent with OnResultCallback when the public key is empty.
     */
    private final int KEY_PUBKEY_ERROR = 2;
    /**
     * Request code given to the purchase flow; OnBuyActivityResult forwards only results that
     * carry it.
     */
    private final int KEY_BUY_REQUESTCODE = 1001;

    /**
     * Public and static, so Unity can rename the receiver; every message here uses it.
     */
    public static String UnityListenerObjName = "GooglePlayIAPListener";

    private PayHelper mPayHelper;
    private QueryListener mQueryListener;
    /**
     * True while a query is outstanding; both onSuccess and onError reset it.
     */
    private boolean mIsQuery;

    public static Iap New(String key) {
        return new Iap(key);
    }
    //client创建对象的时候，传入app’s publicKey
    Iap(String pubKey) {
        // Built once and shared by Query and QueryAll.
        mQueryListener = new QueryListener() {
            @Override
            public void onError(int code, Object object) {
                String msg = "unknown error";
                // For the first three codes the object's text is used as the message; for
                // CODE_ERROR_GP it is cast to IabResult and its response code and message are
                // joined. Any other code keeps "unknown error".
                switch (code){
                    case QueryListener.CODE_ERROR_INIT:
                    case QueryListener.CODE_ERROR_PARAMS:
                    case QueryListener.CODE_ERROR_TRY_LATER:{
                        msg = object.toString();
                        break;
                    }
                    case QueryListener.CODE_ERROR_GP:{
                        IabResult iabResult = (IabResult) object;
                        int result = iabResult.getResponse();
                        String errorMsg = iabResult.getMessage();
                        msg = String.format("Response Code=%s, errorMsg=%s", result, errorMsg);
                        break;
                    }
                }
                UnityLog(String.format("QueryListener.onError: code=%d, msg=%s", code, msg));
                // Unity gets {"code":...,"msg":...} through OnQueryError.
                Send2Unity("OnQueryError", code, msg);
                mIsQuery = false;
            }

            @Override
            public void onSuccess(ArrayList<String> resultList, ArrayList<Purchase> purchases) {
                JSONArray jsonArray = new JSONArray();
                mIsQuery = false;
                // resultList and purchases are read by the same index; a null purchase is skipped,
                // so the list sent may be shorter than resultList.
                for(int i=0; i<resultList.size(); i++) {
                    String sku = resultList.get(i);
                    Purchase purchase = purchases.get(i);

                    if(purchase != null) {
                        // The developer payload is sent under the key "order", the same as in
                        // OnBuySucceed.
                        String order = purchase.getDeveloperPayload();
                        String token = purchase.getToken();
                        String signature = purchase.getSignature();
                        String json = purchase.getOriginalJson();
                        JSONObject entry = new JSONObject();
                        try {
                            entry.put("sku",sku);
                            entry.put("order",order);
                            entry.put("token",token);
                            JSONObject jsonRecp= new JSONObject();
                            // receipt is a JSON string inside the entry, holding the signature
                            // under the key "signture" and the raw purchase JSON under "data", so
                            // Unity must parse it a second time.
                            jsonRecp.put("signture",signature);
                            jsonRecp.put("data",json);
                            entry.put("receipt",jsonRecp.toString());
                            jsonArray.put(entry);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The payload sent is
                // {"list":[{"sku":...,"order":...,"token":...,"receipt":"{...}"}]}; with no
                // purchases it is {"list":[]}.
                JSONObject json = new JSONObject();
                try {
                    json.put("list", jsonArray);
                } catch (Exception e) {
                    UnityLog(String.format("QueryListener.OnQueryCallback: msg= %s", e.getMessage()));
                }
                UnityLog(String.format("QueryListener.OnQueryCallback: msg=%s", json.toString()));
                Send2Unity("OnQueryCallback", json.toString());
            }
        };

        // Called from the constructor, so New(key) starts initialisation at once.
        InitSDK(pubKey);
    }

    // 初始化SDK
    //用户需要在初始化成功回调中进行 购买 操作
    public void InitSDK(String pubKey){
        // A second InitSDK call is ignored while a helper exists; Destory clears it so a new one
        // can be made.
        if (mPayHelper != null){
            UnityLog("mPayHelper is Exist");
            return;
        }

        // With an empty key, OnResultCallback gets code 2 and mPayHelper stays null.
        if (pubKey.length() <= 0){
            UnityLog("pubKey.length == 0");
            SendMsg(KEY_PUBKEY_ERROR,"pubKey is null");
            return;
        }

        // Uses the application context, not the activity.
        mPayHelper = new PayHelper(UnityPlayer.currentActivity.getApplicationContext(), pubKey);
        mPayHelper.init(new InitListener() {
            @Override
            public void onSuccess() {
                UnityLog("Init Succeed");
                Send2Unity("OnInitSucceed", "Init Succeed");
            }

            @Override
            public void onError(int code, Object object) {
                String msg = "GP init error: unknown error";
                // Only the remote-exception and v3 cases use the object's text;
                // client-not-supported uses a fixed message, and other codes keep the default.
                switch (code) {
                    case InitListener.CODE_ERROR_REMOTE_EXCEPTION:{
                        msg = object.toString();
                        break;
                    }
                    case InitListener.CODE_ERROR_V3_NOT_SUPPORT:{
                        msg = "v3 not support:" + object.toString();
                        break;}
                    case InitListener.CODE_ERROR_CLIENT_NOT_SUPPORT:
                        msg = "GP init error:not install client!";
                        break;
                }
                UnityLog(String.format("Init Error code=%d, object=%s", code, msg));
                Send2Unity("OnInitError", code, msg);
            }
        });
    }

    // 查询所有的购买信息
    public void QueryAll(){
        // Calls made while a query is pending are dropped without any message to Unity.
        if (mIsQuery) return;
        UnityLog("QueryAll");
        mIsQuery = true;
        // 查询全部
        mPayHelper.queryAllWithoutSkus(mQueryListener);
    }

    // 查询SKUs的购买信息
    public void Query(String[] skus){
        if (mIsQuery) return;
        UnityLog("Query skus= " + Arrays.toString(skus));
        mIsQuery = true;
        ArrayList<String> skusList = new ArrayList<String>();
        for (int i = 0; i < skus.length; i++) {
            skusList.add(skus[i]);
        }
        mPayHelper.queryAll(skusList, mQueryListener);
    }

    /**
     * skus and tokens are paired by index; tokens must be at least as long as skus, or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    public void Consume(String[] skus,String[] tokens){
        ArrayList<String> skuList = new ArrayList<String>();
        ArrayList<String> tokenList = new ArrayList<String>();
        for (int i = 0; i < skus.length; i++) {
            skuList.add(skus[i]);
            tokenList.add(tokens[i]);
        }
        UnityLog(String.format("Consume skus=%s, tokens=%s", Arrays.toString(skus), Arrays.toString(tokens)));
        mPayHelper.consume(skuList, tokenList, new ConsumeListener(){
            @Override
            public void onFinished(ArrayList<String> resultSkus, ArrayList<String> resultTokens,
                                   ArrayList<IabResult> iabResultList){
                // Result lists are read by the same index: a non-null IabResult at i marks that
                // sku as failed, a null one as consumed.
                int size = resultSkus.size();
                JSONArray failedArray = new JSONArray();
                JSONArray succeedArray = new JSONArray();
                for (int i=0; i<size; i++){
                    JSONObject json = new JSONObject();
                    try{
                        json.put("sku", resultSkus.get(i));
                        json.put("token", resultTokens.get(i));
                    }catch (Exception e){
                        UnityLog("onFinished Json put error: " + e.getMessage());
                        continue;
                    }
                    if(iabResultList.get(i) != null) failedArray.put(json);
                    else succeedArray.put(json);
                }

                // Unity gets {"failed":[{"sku":...,"token":...}],"succeed":[...]} through
                // OnConsumeResult.
                JSONObject json = new JSONObject();
                try{
                    json.put("failed", failedArray);
                    json.put("succeed", succeedArray);
                    UnityLog(String.format("ConsumeListener.onFinished: %s", json.toString()));
                    Send2Unity("OnConsumeResult", json.toString());
                }catch (Exception e){
                    UnityLog("onFinished jsonArray put error: " + e.getMessage());
                }
            }
            @Override
            public void onError(int code, Object object){
                UnityLog(String.format("ConsumeListener.onError: code=%s, msg=%s", code, object.toString()));
                // An error is reported twice, through OnResultCallback and OnConsumeError, each
                // with the code and message.
                SendMsg(code, "GP consume error: " + object.toString());
                Send2Unity("OnConsumeError", code, object.toString());
            }
        });
    }

    // 商品充值
    //BuyActivity 设置注册方法接口，使用接口回调的方法调用pay,这样实现不用手动设置 app 的 onActivityResult方法
    public void Buy(final String sku, final String order){
        UnityLog(String.format("Buy: sku=%s, order=%s", sku, order));
        // The purchase starts only after BuyActivity exists: its onCreate calls
        // OnCreateBuyActivityFinish, which passes that activity to mPayHelper.buy, and its
        // onActivityResult sends the result back here.
        BuyActivity.New(UnityPlayer.currentActivity, new BuyCallback() {
            @Override
            public void OnCreateBuyActivityFinish(final Activity activity) {
                // A new MyBuyListener for each purchase reports success, cancel or error to Unity.
                mPayHelper.buy(activity, sku, KEY_BUY_REQUESTCODE, order, new MyBuyListener());
            }

            @Override
            public void OnBuyActivityResult(final int requestCode, final int resultCode, final Intent data) {
                if(requestCode == KEY_BUY_REQUESTCODE) {
                    // Results with another request code are ignored, but BuyActivity still
                    // finishes.
                    mPayHelper.handleActivityResult(requestCode, resultCode, data);
                }
            }

            @Override
            public void OnCloseBuyActivityFinish(int code) {
                // Sends {"code":0 or 1,"msg":"close "}.
                Send2Unity("OnCloseBuyActivityFinish", code, "close ");
            }
        });
    }

    //获取商品详情
    public void GetSkuDetails(final String[] skusArg){
        // Runs on a new thread; getSkuDetails returns a response code and fills skuDetails as an
        // output list.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                ArrayList<String> skus = new ArrayList<String>();
                for (int i =0;i<skusArg.length;i++){
                    skus.add(skusArg[i]);
                }
                ArrayList<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
                int result = mPayHelper.getSkuDetails("inapp",skus,skuDetails);
                JSONArray jsonArray = new JSONArray();
                if (result == IabHelper.BILLING_RESPONSE_RESULT_OK){//返回正常
                    int size = skuDetails.size();
                    for(int i = 0;i<size;i++){
                        SkuDetails item = skuDetails.get(i);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("sku",item.getSku());
                            json.put("title",item.getTitle());
                            json.put("price",item.getPrice());
                            json.put("price_currency_code", item.getPriceCurrencyCode());
                            json.put("description", item.getDescription());
                            // price_amount_micros is the price times 1,000,000, e.g. 0.99 becomes
                            // 990000.
                            json.put("price_amount_micros", item.getPriceAmountMicros());
                            jsonArray.put(json);
                        } catch (Exception e) {
                            UnityLog(String.format("GetSkuDetails: Exception= %s", e.getMessage()));
                        }
                    }

                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("list", jsonArray);
                    } catch (Exception e) {
                        UnityLog(String.format("GetSkuDetails: msg= %s", e.getMessage()));
                    }

                    UnityLog("GetSkuDetails.OnGetSkuDetailsSucceed:"+ret.toString());
                    Send2Unity("OnGetSkuDetailsSucceed",ret.toString());

                }else{
                    UnityLog("GetSkuDetails.OnGetSkuDetailsError:Error,Code="+result);
                    // The code sent is the billing response code returned by getSkuDetails.
                    Send2Unity("OnGetSkuDetailsError",result, "OnGetSkuDetailsError");
                }
            }
        };
        new Thread(runner).start();

    }

    public void Destory() {
        // mPayHelper is set to null afterwards, so InitSDK may create a new helper.
        mPayHelper.destroy();
        mPayHelper = null;
    }

    public static void UnityLog(String message){
        // Every log line goes to Unity's OnLog with a fixed prefix.
        UnityPlayer.UnitySendMessage(UnityListenerObjName, "OnLog", "GooglePlay Android SDK: " + message);
    }

    public static void SendMsg(final int code, final String msg) {
        Send2Unity("OnResultCallback", code, msg);
    }

    /**
     * Sends {"code":c,"msg":m}; if a put fails, the partly filled object is still sent.
     */
    public static void Send2Unity(String func, final int code, final String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (Exception e) {
            UnityLog(e.toString());
        }
        UnityPlayer.UnitySendMessage(UnityListenerObjName, func, json.toString());
    }

    public static void Send2Unity(String func, String msg) {
        // Sends msg as it is, with no JSON wrapping.
        UnityPlayer.UnitySendMessage(UnityListenerObjName, func, msg);
    }
}
