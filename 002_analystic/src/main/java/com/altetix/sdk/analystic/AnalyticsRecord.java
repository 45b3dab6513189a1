package com.altetix.sdk.analystic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics record: its kind, the player, when it was made, the server and channel set at
 * that time, and the fields of its kind. markStart / markEnd stamp the start or end of a timed
 * record (level, mission).
 */
public class AnalyticsRecord {
    private final String kind;
    private final String playerId;
    private final long time = System.currentTimeMillis();
    private final String serverId = ServerChannelInfo.getServerId();
    private final String serverName = ServerChannelInfo.getServerName();
    private final String channelId = ServerChannelInfo.getChannelId();
    private final String channelName = ServerChannelInfo.getChannelName();
    private long startTime;
    private long endTime;

    public AnalyticsRecord(Context context, String kind, String playerId) {
        this.kind = kind;
        this.playerId = playerId;
    }

    public void markStart() {
        startTime = System.currentTimeMillis();
    }

    public void markEnd() {
        endTime = System.currentTimeMillis();
    }

    /**
     * The fields of this record's kind.
     */
    protected void putFields(JSONObject json) throws JSONException {
    }

    public String toJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        json.put("time", time);
        json.put("player_id", playerId);
        json.put("server_id", serverId);
        json.put("server_name", serverName);
        json.put("channel_id", channelId);
        json.put("channel_name", channelName);
        if (startTime > 0) {
            json.put("start_time", startTime);
        }
        if (endTime > 0) {
            json.put("end_time", endTime);
        }
        putFields(json);
        return json.toString();
    }
}
