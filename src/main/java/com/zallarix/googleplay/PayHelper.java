package com.zallarix.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zallarix.googleplay.util.IabHelper;
import com.zallarix.googleplay.util.IabResult;
import com.zallarix.googleplay.util.Inventory;
import com.zallarix.googleplay.util.Purchase;
import com.zallarix.googleplay.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Every operation except getSkuDetails and handleActivityResult checks isInited first. isInited
 * turns true only after setup succeeds, and destroy resets it.
 */
public class PayHelper {
	private static final String TAG = "PayHelper";

	private IabHelper mHelper;
	
	private boolean debug = false;
	
	private boolean isInited = false;
	
	/**
	 * base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
     * (that you got from the Google Play developer console). This is not your
     * developer public key, it's the *app-specific* public key.
     * 
     * Instead of just storing the entire literal string here embedded in the
     * program,  construct the key at runtime from pieces or
     * use bit manipulation (for example, XOR with some other string) to hide
     * the actual key.  The key itself is not secret information, but we don't
     * want to make it easy for an attacker to replace the public key with one
     * of their own and then fake messages from the server.
	 */
	public PayHelper(Context context, String base64EncodedPublicKey) {
		mHelper = new IabHelper(context, base64EncodedPublicKey);
	}
	
	/**
	 * 设置debug标记
	 */
	public void setDebug(boolean enable){
		debug = enable;
		// One flag drives both this class's log and IabHelper's own logging.
		mHelper.enableDebugLogging(enable);
	}
	
	/**
	 * 初始化，应当在销毁之前始终保持初始化状态，否则进行各项操作时都会返回非预期的错误
	 */
	public void init(final InitListener listener){
		log("init");
		// After destroy, mHelper is null, so init returns without ever calling the listener.
		if (null == mHelper) {
			log("null == mHelper");
			return;
		}
		
		log("startSetup");
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result, int errorCode, Object errorDesc) {
                log( "Setup finished." );

                // destroy may run before async setup completes; in that case neither onSuccess nor
                // onError is called.
                if (null == mHelper) {
					return;
				}
                if (!result.isSuccess()) {
                    // This is set explicitly so that a failed re-init clears an earlier success.
                    isInited = false;
					listener.onError(errorCode, errorDesc);
                    return;
                }
                
                isInited = true;

                log( "Setup successful." );
                listener.onSuccess();
                
            }
        });
	}
	
	public void destroy(){
		log("destroy: "+(null==mHelper));
		if (null != mHelper) {
			mHelper.dispose();
			mHelper = null;
			isInited = false;
		}
	}
	
	private void log(String text){
		if (debug) {
			Log.d(TAG, text);
		}
	}
	
	/**
	 * 查询已购，获取自己消耗
	 * @param skus
	 * @param listener
	 */
	public void queryAll(final ArrayList<String> skus, final QueryListener listener){
		log("queryAll");
		// Parameter errors are reported before the init check.
		if (null == skus) {
			log("null == skus");
			listener.onError(QueryListener.CODE_ERROR_PARAMS, "skus should not be null");
			return;
		}
		if (!isInited) {
			log("!isInited");
			listener.onError(QueryListener.CODE_ERROR_INIT, "payhelper is not inited");
			return;
		}

		try {
			mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					log("queryAll finished: "+result);
					// Is it a failure?
					if (result.isFailure()) {
						log("queryAll fail");
						// The IabResult itself is passed as the error object.
						listener.onError(QueryListener.CODE_ERROR_GP, result);
						return;
					}
					ArrayList<Purchase> purchases = new ArrayList<Purchase>();
					for (String sku : skus) {
						// purchases stays index-aligned with skus; QueryListener documents null
						// entries for skus not owned.
						purchases.add(inventory.getPurchase(sku));
					}
					listener.onSuccess(skus, purchases);
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			listener.onError(QueryListener.CODE_ERROR_TRY_LATER, e.toString());
		}
	}
	
	/**
	 * 查询已购，获取自己消耗
	 * @param listener
	 */
	public void queryAllWithoutSkus(final QueryListener listener){
		log("queryAllWithoutSkus");
		if (!isInited) {
			log("!isInited");
			listener.onError(QueryListener.CODE_ERROR_INIT, "payhelper is not inited");
			return;
		}

		try {
			mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					log("queryAllWithoutSkus finished: "+result);
					// Is it a failure?
					if (result.isFailure()) {
						log("queryAllWithoutSkus fail");
						listener.onError(QueryListener.CODE_ERROR_GP, result);
						return;
					}
					final ArrayList<String> skus = new ArrayList<String>();
					// Owned skus are copied into an ArrayList because the listener signature
					// requires one; purchases then follows the same order.
					skus.addAll(inventory.getAllOwnedSkus());
					ArrayList<Purchase> purchases = new ArrayList<Purchase>();
					for (String sku : skus) {
						purchases.add(inventory.getPurchase(sku));
					}
					listener.onSuccess(skus, purchases);
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			listener.onError(QueryListener.CODE_ERROR_TRY_LATER, e.toString());
		}
	}

	/**
	 * 查询商品
	 * @param itemType 支持一般商品与订阅服务
	 * <ul>
	 * <li>IabHelper.ITEM_TYPE_INAPP:A constant specifying that this product is an in-app product.</li>
	 * <li>IabHelper.ITEM_TYPE_SUBS:A constant specifying that this product is a subscription item.</li>
     * </ul>
	 * @param skus 查询的商品标识
	 * @param result 输出商品对象
	 * @return
	 */
	public int getSkuDetails(String itemType, ArrayList<String> skus, ArrayList<SkuDetails> result){
		// There is no isInited check here, unlike the other operations.
		try {
			return mHelper.getSkuDetails(itemType, skus, result);
		} catch (IllegalStateException e) {
		}
		// When IabHelper throws, the caller gets the fixed code 6 instead of a result from
		// IabHelper.
		return IabHelper.BILLING_RESPONSE_RESULT_ERROR;
	}
	
	/**
	 * 消费掉包含的商品，skus、tokens对应
	 */
	public void consume(final ArrayList<String> skus, final ArrayList<String> tokens, final ConsumeListener listener){
		log("consume");
		// Problems are concatenated so one onError reports all of them, e.g. "skus should not be
		// null;tokens should not be null;".
		String errorText = "";
		if (null == skus) {
			errorText += "skus should not be null;";
		}
		if (null == tokens) {
			errorText += "tokens should not be null;";
		}
		// Sizes are compared only when both lists exist; a mismatch would misalign tokens in the
		// loop below.
		if (null != skus && null != tokens && skus.size() != tokens.size()) {
			errorText += "skus.size is not equal to tokens.size;";
		}
		log(errorText);
		// An empty string means every check passed.
		if (!TextUtils.isEmpty(errorText)) {
			listener.onError(ConsumeListener.CODE_ERROR_PARAMS, errorText);
			return;
		}

		if (!isInited) {
			log("!isInited");
			listener.onError(ConsumeListener.CODE_ERROR_INIT, "payhelper is not inited");
			return;
		}

		try {
			ArrayList<Purchase> purchases = new ArrayList<Purchase>();
			int size = skus.size();
			log("size: "+size);
			for (int i = 0; i < size; i++) {
				String mySku = skus.get(i);
				String myToken = tokens.get(i);
				// Only sku and token are known here, so each Purchase is rebuilt with type "inapp"
				// and a null last argument.
				purchases.add(new Purchase("inapp", mySku, myToken, null));
			}
			mHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
				@Override
				public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
					log("consumeAsync finished");
					ArrayList<IabResult> errorList = new ArrayList<IabResult>();
					// This produces one entry per result, in the same order, e.g. [success, 8,
					// other failure] becomes [null, null, result].
					for (IabResult origin : results) {
						if (origin.isSuccess()) {
							errorList.add(null);
						}else if (origin.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
							//认为是消耗已经成功
							errorList.add(null);
						}else {
							errorList.add(origin);
						}
					}
					
					// The caller's own skus and tokens are passed back, not the purchases from
					// this callback, so indexes match what was submitted.
					listener.onFinished(skus, tokens, errorList);
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
			listener.onError(ConsumeListener.CODE_ERROR_TRY_LATER, e.toString());
		}
	}
	
	/**
	 * 购买商品
	 * @param activity
	 * @param sku 支持购买一般商品和订阅服务
	 * @param requestCode
	 * @param order 订单号
	 * @param listener
	 */
	public void buy(Activity activity, String sku, int requestCode, final String order, final BuyListener listener){
		// All parameter problems are collected before the init check. order must be non-empty
		// because it becomes the developer payload checked in PruchaseFinishedListener.
		String errorText = "";
		if (null == activity) {
			errorText += "activity should not be null;";
		}
		if (TextUtils.isEmpty(sku)) {
			errorText += "sku should not be empty;";
		}
		if (TextUtils.isEmpty(order)) {
			errorText += "order should not be empty;";
		}
		log(errorText);
		if (!TextUtils.isEmpty(errorText)) {
			listener.onError(BuyListener.CODE_ERROR_PARAMS, errorText, sku, order);
			return;
		}
		
		if (!isInited) {
			log("!isInited");
			listener.onError(BuyListener.CODE_ERROR_INIT, "payhelper is not inited", sku, order);
			return;
		}

		try {
			// order is sent as the developer payload and compared again when the purchase
			// finishes.
			mHelper.launchPurchaseFlow(activity, sku, requestCode,
					new PruchaseFinishedListener(order, listener, sku), order);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			listener.onError(BuyListener.CODE_ERROR_TRY_LATER, e.toString(), sku, order);
		}
	}
	
	/**
	 * This returns false after destroy; otherwise IabHelper decides.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		log("handleActivityResult");
		if (null == mHelper) {
			log("null == mHelper");
			return false;
		}
		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * A new instance is created per buy, holding that call's sku and order so every callback can
	 * report them.
	 */
	private class PruchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener{
		String payload;
		BuyListener listener;
		String sku;
		
		public PruchaseFinishedListener(String payload, BuyListener listener, String sku) {
			super();
			this.payload = payload;
			this.listener = listener;
			this.sku = sku;
		}

		@Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            log("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                log("result.isFailure: " + result);
                if (result.getResponse() == 1) {//1 User pressed back or canceled a dialog
                	listener.onCancled(sku, payload);
				}else if (result.getResponse() == 7) {//7 Item Already Owned你已拥有该商品，此时失败，是否需要重新查询一次
					listener.onError(BuyListener.CODE_ERROR_ITEM_OWNED, result.toString(), sku, payload);
				}else {
					listener.onError(BuyListener.CODE_ERROR_GP, result, sku, payload);
				}
                return;
            }

            // payload is never null here because buy rejects an empty order.
            if (!payload.equals(purchase.getDeveloperPayload())) {//对于gp事务来说，不支持payload，但是透传给服务器，看是否与请求时穿的payload一致
                log("Error purchasing. Authenticity verification failed.");
                listener.onError(BuyListener.CODE_ERROR_PAYLOAD, "Error purchasing. Authenticity verification failed.", sku, payload);
                return;
			}

            // 0 goes to onPurchased and 1 to CODE_ERROR_CANCLED; every other state, not only 2, is
            // reported as CODE_ERROR_REFUNDED.
            int state = purchase.getPurchaseState();
            log("state = "+state);
            if (0==state) {
            	listener.onPurchased(purchase);
			}else if (1 == state) {
				listener.onError(BuyListener.CODE_ERROR_CANCLED, "purchaseState=1", sku, payload);
			}else {
				listener.onError(BuyListener.CODE_ERROR_REFUNDED, "purchaseState=2", sku, payload);
			}
            
        }
    }   

}
