/*
 * An analytics record of kind "mission" that adds the mission's id and name to the common fields.
 * Its start and end are stamped with markStart and markEnd.
 */
package com.altetix.sdk.analystic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionRecord extends AnalyticsRecord {
    private final String missionId;
    private final String missionName;

    public MissionRecord(Context context, String playerId, String missionId, String missionName) {
        super(context, "mission", playerId);
        this.missionId = missionId;
        this.missionName = missionName;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("mission_id", missionId);
        json.put("mission_name", missionName);
    }
}
