/*
 * Wraps each account and payment endpoint in a static call that sends the request through
 * HttpHelper and reports the outcome to an Android Handler. HttpHelper finishes the request on an
 * OkHttp background thread and calls onResult with code 0 for success or 1 for failure. Each
 * callback puts that code into Message.arg1, a MessageCodes constant into what and a payload into
 * obj, then posts the message, so the caller's Handler gets the result on its own thread. The
 * payload is the whole CallBackResult for sendSmsCode, submitPhoneCode, accountLogin and
 * getUserInfo, and result.getObject() for every other call, so receivers must cast according to
 * the request they made.
 */
package com.altetix.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.TicketManager;
import com.altetix.sdk.inter.ICodeCallBackListener;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.MessageCodes;

import java.util.HashMap;

public class ApiRequests {

    /**
     * Forwards to ApiUrls, which sets its base address to either the test server or the HTTPS
     * server.
     */
    public static void setTestMode(boolean testMode) {
        ApiUrls.setTestMode(testMode);
    }

    /**
     * Posts the SDK parameters collected by TicketManager as a form. On code 0, obj holds the raw
     * response body, which is stored through TicketManager.saveTicket before the Handler is told.
     * handler may be null: the ticket is then still saved and nothing is posted.
     */
    public static void requestTicket(final Handler handler, Context context) {
        HashMap<String, String> body = TicketManager.getSdkParams(context);
        HttpHelper.postForm(body, ApiUrls.ticketUrl, new ICodeCallBackListener() {

            @Override
            public void onResult(int code, CallBackResult result) {
                // Message.obtain takes a message from the pool rather than allocating a new one
                // for each reply.
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_TICKET;
                msg.obj = result.getObject();
                msg.arg1 = code;
                //save ticket
                if (code == 0) {
                    TicketManager.saveTicket(msg.obj);
                }
                if (null != handler) {
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 获取验证码
     */
    public static void sendSmsCode(HashMap<String, String> params, final Handler handler) {

        // Unlike the two code requests below it, this one puts the whole CallBackResult in obj.
        // All three report MSG_SMS_CODE, so a Handler cannot tell them apart by what. handler must
        // be non-null here and in every method below, because sendMessage is called on it without
        // a check.
        HttpHelper.postJson(params, ApiUrls.smsCodeUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" get_phone_code response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_SMS_CODE;
                msg.obj = result;
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 修改密码 获取验证码
     */
    public static void sendPasswordSmsCode(HashMap<String, String> params, final Handler handler) {

        // Sent as JSON. On code 0, obj is the raw body. When meta has a code other than 200, obj
        // is the server's message text; when meta is missing, it is the raw body; on a network
        // error, it is the IOException.
        HttpHelper.postJson(params, ApiUrls.passwordSmsCodeUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" get_phone_code1 response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_SMS_CODE;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 绑定手机
     */
    public static void sendBindPhoneCode(HashMap<String, String> params, final Handler handler) {
        // Same message code and payload form as sendPasswordSmsCode, but sent to the bind-mobile
        // code address.
        HttpHelper.postJson(params, ApiUrls.bindMobileSmsCodeUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" bind phone sms code response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_SMS_CODE;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 提交绑定手机的验证码
     */
    public static void verifyBindPhone(HashMap<String, String> params, final Handler handler) {
        // Reports MSG_VERIFY_CODE with only the payload, while submitPhoneCode reports the same
        // code with the whole CallBackResult.
        HttpHelper.postJson(params, ApiUrls.bindMobileUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" bind_phone_verify_code sms code response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_VERIFY_CODE;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 提交手机号码和验证码
     */
    public static void submitPhoneCode(HashMap<String, String> params, final Handler handler) {
        // Form-posted to the token address, which accountLogin and quickLoginGetToken also use.
        // For form posts, the object inside the result is the raw body on success and on a
        // server-side failure alike, and the IOException on a network error, so arg1 is the signal
        // to check.
        HttpHelper.postForm(params, ApiUrls.tokenUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" submit_phone_code response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_VERIFY_CODE;
                msg.obj = result;
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 账号登录
     */
    public static void accountLogin(HashMap<String, String> params, final Handler handler) {
        // Same token address as submitPhoneCode, also sent as a form; the whole CallBackResult
        // goes to the Handler.
        HttpHelper.postForm(params, ApiUrls.loginUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" account_login response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_ACCOUNT_LOGIN;
                msg.obj = result;
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 获取用户信息
     */
    public static void getUserInfo(HashMap<String, String> params, final Handler handler) {
        // A GET whose params become the query string. HttpHelper treats a reply without meta as
        // success, so arg1 0 does not prove that meta carried code 200.
        HttpHelper.getWithQuery(params, ApiUrls.userInfoUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" get_user_info response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_USER_INFO;
                msg.obj = result;
                msg.arg1 = code;
                handler.sendMessage(msg);
            }

        });
    }

    /**
     * 修改密码
     */
    public static void modifyPassword(HashMap<String, String> params, final Handler handler) {
        // JSON POST; obj carries only the payload, as it does for the other JSON posts below.
        HttpHelper.postJson(params, ApiUrls.passwordUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" modify_password response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_MODIFY_PASSWORD;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 获取旧手机号码验证码
     */
    public static void getOldPhoneCode(HashMap<String, String> params, final Handler handler) {
        HttpHelper.postJson(params, ApiUrls.mobileVerifySmsCodeUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" get_code_old_phone response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_OLD_PHONE_CODE;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 提交旧手机号码及旧手机号码验证码
     */
    public static void submitOldPhoneCode(HashMap<String, String> params, final Handler handler) {
        // Reports MSG_SUBMIT_OLD_PHONE_CODE, which differs from getOldPhoneCode's
        // MSG_OLD_PHONE_CODE, so one Handler can serve both calls.
        HttpHelper.postJson(params, ApiUrls.mobileVerifyUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" submit_old_phone_code response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_SUBMIT_OLD_PHONE_CODE;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }


    /**
     * 查看充值信息
     */
    public static void getChargeHistory(HashMap<String, String> params, final Handler handler) {
        // A GET with a query string. When meta has a code other than 200, obj is the server
        // message; otherwise it is the raw body.
        HttpHelper.getWithQuery(params, ApiUrls.orderHistoryUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" get_charge_history response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_CHARGE_HISTORY;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);

            }
        });
    }

    /**
     * 快速登录获取token
     */
    public static void quickLoginGetToken(HashMap<String, String> params, final Handler handler) {
        // Form post to the shared token address. Unlike accountLogin, it passes only
        // result.getObject(): the raw body, or the IOException.
        HttpHelper.postForm(params, ApiUrls.quickLoginUrl, new ICodeCallBackListener() {
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" quick_login_get_token response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_QUICK_LOGIN;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 提交订单信息
     */
    public static void submitOrderInfo(HashMap<String, String> params, final Handler handler) {
        // Posts the order as JSON to the order address, the same address queryPayResult reads with
        // a GET.
        HttpHelper.postJson(params, ApiUrls.orderUrl, new ICodeCallBackListener() {
            @Override
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" submit_order_info response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_SUBMIT_ORDER;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 查询订单是否支付成功
     */
    public static void queryPayResult(HashMap<String, String> params, final Handler handler) {
        // Uses the same address as submitOrderInfo, but as a GET with params in the query string,
        // so the two calls differ by HTTP method.
        HttpHelper.getWithQuery(params, ApiUrls.orderQueryUrl, new ICodeCallBackListener() {
            @Override
            public void onResult(int code, CallBackResult result) {
                GameLog.logInfo(" query_pay_result response " + result.getObject());
                Message msg = Message.obtain();
                msg.what = MessageCodes.MSG_PAY_RESULT;
                msg.obj = result.getObject();
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });
    }
}
