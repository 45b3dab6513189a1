/*
 * Holds one payment row for the history list and turns a server JSON item into display-ready
 * strings. The static offset is the paging cursor that QueryChargeHistory reads and advances.
 */
package com.altetix.sdk.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ChargeRecord {
    public static int totalCount = 0;


    /**
     * Shared by every instance and screen; QueryChargeHistory sets it to 0 before the first
     * request.
     */
    public static int offset = 0;

    private String orderId;
    private String paymentTime;
    private String money;
    private String method;

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentTime() {
        return paymentTime;
    }

    public String getMoney() {
        return money;
    }

    public String getMethod() {
        return method;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentTime(String paymentTime) {
        this.paymentTime = paymentTime;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public static ChargeRecord fromJson(JSONObject json) {
        ChargeRecord record = new ChargeRecord();
        if (null == json) {
            // A null item gives null instead of a record, and the list adds it as it is.
            return null;
        }
        record.setOrderId("订单号：" + json.optString("order_id"));
        // The amount is in hundredths, so 100 becomes "1.0元" and 70 becomes "0.7元".
        record.setMoney(json.optInt("amount") / 100.0 + "元");
        // payment_time is in seconds and is multiplied into milliseconds; the format uses the
        // device's default time zone.
        Date date = new Date(json.optLong("payment_time") * 1000);
        record.setPaymentTime(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date));
        // The method shown is the name field inside the nested payment object.
        record.setMethod(json.optJSONObject("payment").optString("name"));
        return record;
    }
}
