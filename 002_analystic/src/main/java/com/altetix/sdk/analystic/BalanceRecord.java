/*
 * An analytics record of kind "balance" that adds the player's balance to the common record
 * fields.
 */
package com.altetix.sdk.analystic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRecord extends AnalyticsRecord {
    private final int balance;

    public BalanceRecord(Context context, String playerId, int balance) {
        super(context, "balance", playerId);
        this.balance = balance;
    }

    /**
     * Runs inside toJsonString after the common fields, so balance sits beside them in one object.
     */
    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("balance", balance);
    }
}
