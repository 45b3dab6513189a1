/*
 * Public entry point that hands every IGameSDK call to the shared SdkPlatform instance.
 * getInstance creates the manager and sets the static platform field, so it must be called before
 * any other method; init then reassigns that same instance.
 */
package com.altetix.sdk.manager;

import android.content.Context;

import com.altetix.sdk.exception.SdkRuntimeException;
import com.altetix.sdk.bean.OrderInfo;
import com.altetix.sdk.util.LevelLog;
import com.altetix.sdk.inter.ICallBackListener;
import com.altetix.sdk.inter.IGameSDK;
import com.altetix.sdk.inter.IOnLoginListener;
import com.altetix.sdk.inter.IOnRechargeListener;

public class SDKManager implements IGameSDK {

	private static final String TAG = "SDKManager";

	public static final int FAILED = 2;

	public static final int SUCEESS = 1;

	/**
	 * Shared by all callers; getInstance and init both set it to SdkPlatform's single instance.
	 */
	private static IGameSDK platform;

	private  static SDKManager instance;



	private SDKManager() {
	}

	public static SDKManager getInstance() {
		if (null == instance) {
			instance = new SDKManager();
			platform = SdkPlatform.getInstance();
		}
		return instance;
	}

	public void init(Context context, boolean enableDebug,
                     ICallBackListener initListener) {
		platform = SdkPlatform.getInstance();
		platform.init(context, enableDebug, initListener);
	}



	public void login(final Context context,
                      IOnLoginListener loginListener) {

		// Only an SdkRuntimeException from the platform is caught here; it is logged as a warning
		// and not rethrown.
		try {
			platform.login(context, loginListener);
		} catch (SdkRuntimeException e) {
			LevelLog.logWarn(TAG, "当前渠道不支持该方法or功能");
		}

	}

	public boolean openUserCenter(Context context) {
		platform.openUserCenter(context);
		// Returns false whatever the platform call returned.
		return false;
	}


	public void recharge(Context context, OrderInfo orderInfo, IOnRechargeListener rechargeListener) {

		platform.recharge(context, orderInfo,rechargeListener);
	}


	public void setLogoutListener(ICallBackListener listener) {

		platform.setLogoutListener(listener);
	}

	public void recycle() {
		platform.recycle();
	}

	@Override
	public void init_application(Context context) {
		platform.init_application(context);
	}

	@Override
	public void showFloatView(Context context) {
		platform.showFloatView(context);
	}

	@Override
	public void hideFloatView() {
		platform.hideFloatView();
	}
}
