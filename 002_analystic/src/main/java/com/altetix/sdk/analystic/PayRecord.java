/*
 * An analytics record of kind "pay" with the amount, payment channel, currency, coins granted,
 * order id and the player's level at payment. These are added to the common fields.
 */
package com.altetix.sdk.analystic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRecord extends AnalyticsRecord {
    private final float amount;
    private final String paymentChannel;
    private final String currency;
    private final int coinAmount;
    private final String orderId;
    private final int level;

    public PayRecord(Context context, String playerId, float amount, String paymentChannel,
                     String currency, int coinAmount, String orderId, int level) {
        super(context, "pay", playerId);
        this.amount = amount;
        this.paymentChannel = paymentChannel;
        this.currency = currency;
        this.coinAmount = coinAmount;
        this.orderId = orderId;
        this.level = level;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // The amount is a float, so 6f is written as a JSON number; coins and level are ints.
        json.put("amount", amount);
        json.put("payment_channel", paymentChannel);
        json.put("currency", currency);
        json.put("coin_amount", coinAmount);
        json.put("order_id", orderId);
        json.put("level", level);
    }
}
