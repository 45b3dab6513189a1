/*
 * Callback that receives an int result code together with a CallBackResult.
 */
package com.altetix.sdk.inter;

import com.altetix.sdk.bean.CallBackResult;

public interface ICodeCallBackListener {
  void onResult(int code, CallBackResult callBackResult);
}
