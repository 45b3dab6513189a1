/*
 * Implements the SDK calls behind SDKManager as one shared instance, and also acts as the
 * IPlatformCallback handed to the SDK's own screens. init stores the Activity, the init listener
 * and a Handler, then requests a ticket whose reply reaches the init listener. login and
 * openUserCenter launch screens that are given this object. recharge signs and submits an order
 * whose reply opens a pay page, and onRechargeCheck later queries the result for the stored order
 * id. Network replies arrive as Messages on the handler and are dispatched by their what code to
 * the stored listeners, so init must run before recharge or any result query.
 */
package com.altetix.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.altetix.sdk.activity.ActivityStarter;
import com.altetix.sdk.exception.CrashHandler;
import com.altetix.sdk.bean.CallBackResult;
import com.altetix.sdk.bean.LoginResult;
import com.altetix.sdk.bean.OrderInfo;
import com.altetix.sdk.bean.RechargeResult;
import com.altetix.sdk.bean.UserInfo;
import com.altetix.sdk.floatview.FloatWindow;
import com.altetix.sdk.net.ApiRequests;
import com.altetix.sdk.net.NetworkUtil;
import com.altetix.sdk.fragment.MainFragmentActivity;
import com.altetix.sdk.inter.ICallBackListener;
import com.altetix.sdk.inter.IGameSDK;
import com.altetix.sdk.inter.IOnLoginListener;
import com.altetix.sdk.inter.IOnRechargeListener;
import com.altetix.sdk.inter.IPlatformCallback;
import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.JsonUtils;
import com.altetix.sdk.util.MessageCodes;
import com.altetix.sdk.util.SpHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

class SdkPlatform implements IGameSDK, IPlatformCallback {

    /**
     * Set only by setLogoutListener; onCallBack passes every result to it.
     */
    private ICallBackListener logoutListener;

    /**
     * Replaced on each login call; onLogin forwards to whichever listener was passed last.
     */
    private IOnLoginListener loginListener;

    /**
     * Created in init and given to each ApiRequests call so that replies come back to
     * MessageHandler.
     */
    private Handler handler;

    /**
     * The Activity from the last init or login call; recharge, openUserCenter and the toasts use
     * it rather than the Context those calls receive.
     */
    private Activity activity;

    private ICallBackListener initListener;

    /**
     * Replaced on each recharge call; MSG_PAY_RESULT replies go to the latest one.
     */
    private IOnRechargeListener rechargeListener;

    private static SdkPlatform instance;

    /**
     * App order id from the last recharge; signAndSubmitOrder queries the pay result for this id.
     */
    private String orderId;

    private SdkPlatform() {
    }

    /**
     * Lazily creates the one shared instance on first call.
     */
    static SdkPlatform getInstance() {
        if (null == instance)
            instance = new SdkPlatform();
        return instance;
    }

    @Override
    public void init(Context context, boolean enableDebug, ICallBackListener initListener) {

        // Turns GameLog output on or off globally according to the debug flag.
        GameLog.enabled = enableDebug;
        ApiRequests.setTestMode(false);
        SpHelper.loadAppCredentials(context);
        this.initListener = initListener;
        // Must exist before requestTicket, because the MSG_TICKET reply is posted to it.
        handler = new MessageHandler(this);
        // The Context must be an Activity, or this cast throws ClassCastException; the crash
        // handler and overlay check below use it.
        activity = (Activity) context;

        CrashHandler.getInstance(activity);

        // May open the overlay settings page without waiting for the user's answer; the ticket
        // request still goes out right after.
        checkOverlayPermission();

        // The MSG_TICKET reply is dispatched to initListener as a success or failure
        // CallBackResult.
        ApiRequests.requestTicket(handler, context);
    }

    @Override
    public void login(final Context context, IOnLoginListener loginListener) {
        activity = (Activity) context;

        this.loginListener = loginListener;

        // The floating view is removed even when the network check below fails.
        FloatWindow.getInstance().removeFloat();

        GameLog.logInfo("NewGameSDK  login");
        if (NetworkUtil.isNetworkAvailable(activity))
            MainFragmentActivity.launch(activity, SdkPlatform.this);
        else {
            Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
            GameLog.logInfo("checkNetWorkStatus  error");
        }
    }

    @Override
    public boolean openUserCenter(Context context) {
        // Checks the stored activity, not the context argument; the method returns false whichever
        // branch runs.
        if (NetworkUtil.isNetworkAvailable(activity))
            ActivityStarter.startUserCenter(activity, SdkPlatform.this);
        else {
            Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
            GameLog.logInfo("checkNetWorkStatus  error");
        }
        return false;
    }

    public void startPayment(JSONObject data) {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            //调用支付网页
            data = data.optJSONObject("data");
            Bundle bundle = new Bundle();
            bundle.putString("pay_url", data.optString("pay_url"));
            ActivityStarter.startPayActivity(activity, bundle, SdkPlatform.this);
        } else {
            Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
            GameLog.logInfo("checkNetWorkStatus  error");
        }
    }

    @Override
    public void recharge(Context context, OrderInfo orderInfo, IOnRechargeListener rechargeListener) {
        // The network check runs first, then the login check; either failure shows a toast and
        // returns before the listener is stored, so no recharge callback fires.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
            GameLog.logInfo("checkNetWorkStatus  error");
            return;
        }

        if (!UserInfo.getInstance().isLoggedIn()) {
            Toast.makeText(activity, "请先登录...", Toast.LENGTH_SHORT).show();
            return;
        }

        // If getAppOrderId throws, the stack trace is printed and orderId keeps its previous
        // value.
        try {
            orderId = orderInfo.getAppOrderId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.rechargeListener = rechargeListener;

        // The reply arrives as MSG_SUBMIT_ORDER and opens the pay page through startPayment.
        ApiRequests.submitOrderInfo(buildSignedParams(orderInfo), handler);
    }

    private HashMap<String, String> buildSignedParams(OrderInfo info) {

        // A null order yields null instead of a map.
        if (null == info) return null;

        HashMap<String, String> params = new HashMap<>();

        // sign_type is put first, so the map handed to signOrder already holds it; the value
        // signOrder returns becomes sign.
        params.put("sign_type", "md5");
        params.put("sign", OrderInfo.signOrder(info, activity, params));

        return params;
    }

    /**
     * Queries the pay result for the order from the last recharge; the reply arrives as
     * MSG_PAY_RESULT.
     */
    public void signAndSubmitOrder() {
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", SpHelper.getString(activity, "client_id"));
        params.put("app_order_id", orderId);

        // The signature covers only app_id and app_order_id, because sign_type and sign are added
        // after it is computed.
        String sign = OrderInfo.signParams(params);

        try {
            // The value is URL-encoded before it enters the map, so the request carries the
            // encoded form.
            sign = URLEncoder.encode(sign, "UTF-8");
            params.put("sign_type", "rsa");
            params.put("sign", sign);

            ApiRequests.queryPayResult(params, handler);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoutListener(ICallBackListener listener) {
        this.logoutListener = listener;
    }

    /**
     * Does nothing; all setup happens in init.
     */
    @Override
    public void init_application(Context context) {

    }

    @Override
    public void showFloatView(Context context) {
        // Uses the passed context, while showFloat uses the stored activity.
        FloatWindow.getInstance().init(context);
    }

    @Override
    public void onCallBack(CallBackResult result) {

        // setLogoutListener must have been called first; with no listener set, this throws
        // NullPointerException.
        logoutListener.onBack(result);
    }

    @Override
    public void onRechargeCheck() {
        // Starts the pay-result query for the order id stored by recharge.
        signAndSubmitOrder();
    }

    @Override
    public void onLogin(LoginResult result) {
        // Forwards to the listener from the most recent login call.
        loginListener.onLogin(result);
    }

    @Override
    public void hideFloatView() {
        FloatWindow.getInstance().removeFloat();
    }

    @Override
    public void showFloat() {
        FloatWindow.getInstance().init(SdkPlatform.this.activity);
    }

    @Override
    public void hideFloat() {
        FloatWindow.getInstance().removeFloat();
    }

    @Override
    public void recycle() {

        // Only calls UserInfo.logout; the listeners, the handler and the stored activity are left
        // as they are.
        UserInfo.logout();

    }

    /**
     * 消息处理
     *
     */
    private static class MessageHandler extends Handler {
        /**
         * 持有SdkPlatform的弱引用
         */
        private WeakReference<SdkPlatform> platformRef;

        /**
         * Holds the platform weakly so the Handler does not keep it reachable. The no-argument
         * Handler constructor binds to the calling thread's Looper, so init must run on a thread
         * that has one.
         */
        public MessageHandler(SdkPlatform platform) {
            platformRef = new WeakReference<>(platform);
        }

        public void handleMessage(Message msg) {
            // If the platform has already been collected, the message is dropped.
            SdkPlatform platform = platformRef.get();
            if (null != platform) {
                dispatchMessage(platform, msg);
            }
        }

        /**
         * 消息分发
         *
         * @param platform
         * @param msg
         */
        private void dispatchMessage(SdkPlatform platform, Message msg) {

            // arg1 0 means success; other MSG_SUBMIT_ORDER and MSG_PAY_RESULT values are ignored
            // with no callback.
            if (msg.what == MessageCodes.MSG_SUBMIT_ORDER) {
                if (msg.arg1 == 0) {
                    GameLog.logInfo("onResponse " + msg.obj);

                    JSONObject data = JsonUtils.toJsonObject(msg.obj);

                    if (JsonUtils.getJsonObject(data, "data") != null) {
                        platform.startPayment(data);
                    } else{
                        // A reply that is not JSON, or has no data object, is shown as raw text.
                        Toast.makeText(platform.activity," " + msg.obj, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (msg.what == MessageCodes.MSG_PAY_RESULT) {
                if (msg.arg1 == 0) {
                    JSONObject json = JsonUtils.toJsonObject(msg.obj);
                    JSONObject data = JsonUtils.getJsonObject(json, "data");
                    // A reply without a data object returns without notifying the listener.
                    if (data == null) return;
                    String status = data.optString("status", "");
                    String orderId = data.optString("order_id", "");
                    // Example: {"status":"STATUS_SUCCESS","order_id":"A1","amount":600} yields
                    // amount "600", order number "A1" and success true; a missing amount gives
                    // "0".
                    int amount = data.optInt("amount", 0);
                    RechargeResult rechargeResult = new RechargeResult();
                    rechargeResult.setAmount(amount+"");
                    rechargeResult.setOrder_number(orderId);
                    // The match is exact and case-sensitive; any other status, including a missing
                    // one, is reported as a failure.
                    if (status.equals("STATUS_SUCCESS")) {
                        rechargeResult.setSuccess(true);
                    } else {
                        rechargeResult.setSuccess(false);
                    }
                    // This is the listener stored by the latest recharge call.
                    platform.rechargeListener.onRecharge(rechargeResult);
                }
            } else if (msg.what == MessageCodes.MSG_TICKET) {
                // Example: a failed ticket whose obj is "timeout" yields the message 初始化失败timeout.
                if (msg.arg1 == 0) {
                    CallBackResult result = new CallBackResult(true, "初始化成功");
                    platform.initListener.onBack(result);
                } else {
                    CallBackResult result = new CallBackResult(false, "初始化失败" + msg.obj);
                    platform.initListener.onBack(result);
                }
            }
        }
    }



    public void checkOverlayPermission(){

        // The overlay permission is a runtime setting only from API 23 (Android 6.0); earlier
        // versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                // Request code 10 comes back to the host activity's onActivityResult; this method
                // does not wait for the user's choice.
                activity.startActivityForResult(intent, 10);
            }
        }
    }
}
