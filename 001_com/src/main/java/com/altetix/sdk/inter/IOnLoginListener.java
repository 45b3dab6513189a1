/*
 * Callback that receives the LoginResult once a login attempt completes.
 */
package com.altetix.sdk.inter;

import com.altetix.sdk.bean.LoginResult;

public interface IOnLoginListener {

	/**
	 * 调用登录接口后回调
	 */
	void onLogin(LoginResult result);

}
