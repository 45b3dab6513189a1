/*
 * Contract for the game-facing SDK: setup, login, user center, recharge, logout listener, cleanup
 * and the floating view. Most results come back through the listener passed to each call, not
 * through return values.
 */
package com.altetix.sdk.inter;

import android.content.Context;

import com.altetix.sdk.bean.OrderInfo;

public interface IGameSDK {

	/**
	 * application init function
	 */
	void init_application(Context context);

	/**
	 * 初始化
	 * @param enableDebug 是否为debug模式，debug模式下将输出log
	 */
	void init(Context context, boolean enableDebug, ICallBackListener initListener);

	/**
	 * 启动登陆界面
	 */
	void login(Context context, IOnLoginListener loginListener);

	/**
	 * 打开个人中心
	 */
	boolean openUserCenter(Context context);

	/**
	 * 充值接口
	 */
	void recharge(Context context, OrderInfo orderInfo, IOnRechargeListener rechargeListener);

	/**
	 * 设置注销回调的接口，若调用注销的接口，可在callback返回
	 */
	void setLogoutListener(ICallBackListener listener);

	/**
	 * In SdkPlatform this logs the current user out.
	 */
	void recycle();

	/**
	 * 显示悬浮窗
	 */
	void showFloatView(Context context);

	/**
	 * 隐藏悬浮窗
	 */
	void hideFloatView();
}
