/*
 * An analytics record of kind "consumption": the item's id, name and count, and the coins spent on
 * it, added to the common fields.
 */
package com.altetix.sdk.analystic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionRecord extends AnalyticsRecord {
    private final String itemId;
    private final String itemName;
    private final int itemAmount;
    private final int coinAmount;

    public ConsumptionRecord(Context context, String playerId, String itemId, String itemName,
                             int itemAmount, int coinAmount) {
        super(context, "consumption", playerId);
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemAmount = itemAmount;
        this.coinAmount = coinAmount;
    }

    /**
     * Called last by toJsonString. For example, a potion bought twice for 20 coins gives
     * item_amount 2 and coin_amount 20.
     */
    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("item_id", itemId);
        json.put("item_name", itemName);
        json.put("item_amount", itemAmount);
        json.put("coin_amount", coinAmount);
    }
}
