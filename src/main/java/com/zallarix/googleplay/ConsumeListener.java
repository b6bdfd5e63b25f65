package com.zallarix.googleplay;

import com.zallarix.googleplay.util.IabResult;

import java.util.ArrayList;

/**
 * onError only fires before any consume starts. Otherwise onFinished gets three lists of equal
 * length, all aligned by index.
 */
public interface ConsumeListener {
	// IabResult.getResponse实际对应到gp sdk，即response code
	int CODE_ERROR_INIT=-1;//没有调用或没调用成功init
	int CODE_ERROR_PARAMS=-2;//入参skus、tokens有误
	int CODE_ERROR_TRY_LATER=-3;//一般是操作出错或超时，可让用户稍后再试

	/**
	 *
	 * @param errorCode
	 * @param error 错误描述对象
	 */
	void onError(int errorCode, Object error);
	/**
	 * 消耗商品回调
	 * @param skus
	 * @param tokens 与skus对应的token
	 * @param errors 与skus对应的处理结果，null表示成功，非null表示该笔消费失败
	 */
	void onFinished(ArrayList<String> skus, ArrayList<String> tokens, ArrayList<IabResult> errors);
	
}
