package com.altetix.sdk.inter;

import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.LoginResult;

/**
 * SdkPlatform implements this and passes itself to the login, user center and pay screens.
 */
public interface IPlatformCallback {

	/**
	 * see {@link ICallBackListener}
	 * @param result
	 */
	void onCallBack(CallBackResult result);

	/**
	 * 查询订单支付结果
	 */
	void onRechargeCheck();

	/**
	 * 登录结果
	 * @param result
	 */
	void onLogin(LoginResult result);

	/**
	 * In SdkPlatform this uses the activity stored by the latest init or login call.
	 */
	void showFloat();

	void hideFloat();
}
