/*
 * An analytics record of kind "level" that adds the player's level. markStart and markEnd give it
 * start_time or end_time.
 */
package com.altetix.sdk.analystic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelRecord extends AnalyticsRecord {
    private final int level;

    public LevelRecord(Context context, String playerId, int level) {
        super(context, "level", playerId);
        this.level = level;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("level", level);
    }
}
