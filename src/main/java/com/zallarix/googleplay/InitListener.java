package com.zallarix.googleplay;

/**
 * PayHelper passes errorCode and error through unchanged from IabHelper's setup callback.
 */
public interface InitListener {
	// IabResult.getResponse实际对应到gp sdk，即response code
	int CODE_ERROR_REMOTE_EXCEPTION=-1;//srevice exception
	int CODE_ERROR_V3_NOT_SUPPORT=-2;//gp client version too low, can't support  billing api v3，应当升级client版本
	int CODE_ERROR_CLIENT_NOT_SUPPORT=-3;//gp client does not support in-app billing，应当更换支持gp的系统
	
	/**
	 * 初始化成功
	 */
	void onSuccess();
	/**
	 * 初始化失败
	 * @param errorCode 错误码
	 * @param error 错误描述对象
	 */
	void onError(int errorCode, Object error);
	
}
