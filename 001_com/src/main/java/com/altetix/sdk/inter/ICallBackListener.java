/*
 * Callback that receives a CallBackResult, used for init and logout results.
 */
package com.altetix.sdk.inter;

import com.altetix.sdk.bean.CallBackResult;

public interface ICallBackListener {

	/**
	 * 调用登出/注销将返回callback回调
	 */
	void onBack(CallBackResult callBackResult);
}
