/*
 * Carries the fields of a payment order and turns them into a signed request. The getters for
 * subject, amount, notify URL and app order id throw an Exception with a message when the value is
 * missing; amount counts as missing at 0 or below. signOrder reads every field through those
 * getters, copies each pair into the caller's map and builds a sorted key=value string for
 * SignUtils. signParams instead signs only app_id and app_order_id, taken from an existing map.
 */
package com.altetix.sdk.bean;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.altetix.sdk.util.GameLog;
import com.altetix.sdk.util.SpHelper;
import com.altetix.sdk.util.crypto.SignUtils;

import java.util.HashMap;

/**
 * 用于表示支付的订单信息
 */
public class OrderInfo {
    /**
     * 商品名称
     */
    private String subject;

    /**
     * 商品描述
     */
    private String body;

    /**
     * 商品金额
     */
    private int amount;

    /**
     * 商品支付通知地址
     */
    private String notifyUrl;

    /**
     * 商品购买人的用户名
     */
    private String appUserName;

    /**
     * 购买人id
     */
    private String appUserId;

    /**
     * 商家订单号
     */
    private String appOrderId;

    /**
     * 附加信息，可以为空
     */
    private String ext;

    public String getAppUserId() {
        return appUserId;
    }

    /**
     * Null is the only missing case; an empty subject passes.
     */
    public String getSubject() throws Exception {
        if (this.subject == null) {
            throw new Exception("缺少商品名");
        }
        return subject;
    }

    public String getBody() {
        return body;
    }

    public int getAmount() throws Exception {
        if (this.amount <= 0) {
            throw new Exception("缺少支付金额");
        }
        return amount;
    }

    public String getNotifyUrl() throws Exception {
        if (this.notifyUrl == null) {
            throw new Exception("缺少支付回调地址");
        }
        return notifyUrl;
    }

    public String getAppUserName() {
        return appUserName;
    }

    public String getAppOrderId() throws Exception {
        if (this.appOrderId == null) {
            throw new Exception("缺少支付订单号");
        }
        return appOrderId;
    }

    public String getExt() {
        return ext;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setNotify_url(String url) {
        this.notifyUrl = url;
    }

    public void setApp_user_name(String userName) {
        this.appUserName = userName;
    }

    public void setApp_user_id(String userId) {
        this.appUserId = userId;
    }

    public void setApp_order_id(String orderId) {
        this.appOrderId = orderId;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * 为订单信息签名并生成post数据
     * 以键值对参数生成
     */
    public static String signOrder(OrderInfo info, Context context, HashMap<String, String> data) {
        if (info == null) {
            return null;
        }
        String signParams = null;
        try {
            signParams = "amount=" + info.getAmount();
            data.put("amount", info.getAmount() + "");
            signParams = signParams + "&app_id=" + SpHelper.getString(context, "client_id");
            data.put("app_id", SpHelper.getString(context, "client_id"));
            signParams = signParams + "&app_order_id=" + info.getAppOrderId();
            data.put("app_order_id", info.getAppOrderId());
            signParams = signParams + "&app_user_id=" + info.getAppUserId();
            data.put("app_user_id", info.getAppUserId());
            String username = info.getAppUserName();
            // Optional fields that are empty or null are left out of both the string and the map.
            if (!TextUtils.isEmpty(username)) {
                signParams = signParams + "&app_user_name=" + username;
                data.put("app_user_name", username);
            }
            String body = info.getBody();
                    if (!TextUtils.isEmpty(body)) {
                signParams = signParams + "&body=" + body;
                data.put("body", body);
            }
            String ext = info.getExt();
            if(!TextUtils.isEmpty(ext)){
                signParams = signParams +"&ext=" + ext;
                data.put("ext", ext);
            }
            // The device id and Wi-Fi MAC address are added to the signed string as well as the
            // map.
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            signParams = signParams + "&imei=" + imei;
            data.put("imei", imei);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifiManager.getConnectionInfo().getMacAddress();
            data.put("mac_address", mac);
            signParams = signParams + "&mac_address=" + mac;
            signParams = signParams + "&notify_url=" + info.getNotifyUrl();
            data.put("notify_url", info.getNotifyUrl());
            signParams = signParams + "&subject=" +  info.getSubject();
            data.put("subject", info.getSubject());
            GameLog.logInfo("before sign " + signParams);
            // SignUtils.hashWithSecret receives the context and the string, and its result is what
            // the caller gets.
            String result = SignUtils.hashWithSecret(context, signParams);
            GameLog.logInfo("after sign " + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据订单参数生成签名
     */
    public static String signParams(HashMap<String, String> params) {
        // The string holds app_id then app_order_id, read from the map; a missing key shows up as
        // "null".
        String signParams = "app_id=" + params.get("app_id");
        signParams = signParams + "&app_order_id=" + params.get("app_order_id");
        return SignUtils.signBase64(signParams);
    }
}
