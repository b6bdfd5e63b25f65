package com.zallarix.googleplay;

import com.zallarix.googleplay.util.Purchase;

/**
 * Exactly one of these callbacks fires per buy call. The codes are negative; IabResult.getResponse
 * values are checked separately, as 1 and 7 in PayHelper.
 */
public interface BuyListener {
	// IabResult.getResponse实际对应到gp sdk，即response code
	int CODE_ERROR_INIT=-1;//没有调用或没调用成功init
	int CODE_ERROR_PARAMS=-2;//入参sku、order有误
	int CODE_ERROR_TRY_LATER=-3;//一般是操作出错或超时，可让用户稍后再试
	int CODE_ERROR_GP=-4;//gp返回错误，存储于IabResult中
	int CODE_ERROR_ITEM_OWNED=-5;//已经购买过该商品
	int CODE_ERROR_PAYLOAD=-6;//支付成功，但是透传参数与订单不一致
	int CODE_ERROR_CANCLED=-7;//gp返回用户已取消购买
	int CODE_ERROR_REFUNDED=-8;//gp返回用户退款成功，不应再走失败流程提示用户重试
	/**
	 * 购买失败
	 * @param errorCode 错误码
	 * @param error 错误描述的对象，若是IabResult对象，则是gp导致的错误
	 * @param sku 请求参数
	 * @param payLoad 请求参数
	 */
	void onError(int errorCode, Object error, String sku, String payLoad);
	//用户已取消购买
	void onCancled(String sku, String payLoad);
	/**
	 * 购买成功
	 * @param purchase 购买成功的Purchase，带给服务器，服务器处理完成后，调用consume消费
	 */
	void onPurchased(Purchase purchase);
	
}
