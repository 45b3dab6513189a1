package com.altetix.sdk.inter;

import com.altetix.sdk.bean.RechargeResult;

/**
 * Called once per MSG_PAY_RESULT reply; success is true only when status equals STATUS_SUCCESS.
 */
public interface IOnRechargeListener {

	/**
	 * 充值成功/失败监听
	 * 
	 */
	void onRecharge(RechargeResult rechargeResult);
}
