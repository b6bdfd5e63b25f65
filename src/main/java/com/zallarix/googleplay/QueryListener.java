package com.zallarix.googleplay;

import com.zallarix.googleplay.util.Purchase;

import java.util.ArrayList;

/**
 * On success, skus and purchases have equal length and are aligned by index. A CODE_ERROR_GP error
 * carries the IabResult as result.
 */
public interface QueryListener {
	// IabResult.getResponse实际对应到gp sdk，即response code
	int CODE_ERROR_INIT=-1;//没有调用或没调用成功init
	int CODE_ERROR_PARAMS=-2;//入参skus、tokens有误
	int CODE_ERROR_TRY_LATER=-3;//一般是操作出错或超时，可让用户稍后再试
	int CODE_ERROR_GP=-4;//gp返回错误，存储于IabResult中
	
	//传入值的参数输出
	/**
	 * 
	 * @param errorCode 错误码，可通过CODE_ERROR获取错误原因
	 * @param result errorCode对应的描述对象
	 */
	void onError(int errorCode, Object result);
	/**
	 * 
	 * @param skus 输入参数，查询的skus
	 * @param purchases 与输入参数skus对应的purchases，null表示没有该skus，或者没购买该skus（不存在未消耗的该类型）
	 *  若是通过queryAllWithoutSkus查询，则返回所有已购的purchases,此时skus输出的也是所有已购的skus，自己需注意下
	 */
	void onSuccess(ArrayList<String> skus, ArrayList<Purchase> purchases);
	
}
