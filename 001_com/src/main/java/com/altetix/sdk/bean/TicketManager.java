/*
 * Keeps one process-wide login ticket with its expiry time and gives out fixed SDK credentials for
 * requests. saveTicket parses a server reply and writes into the shared instance, creating it if
 * needed; getInstance returns that same object.
 */
package com.altetix.sdk.bean;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketManager {
    private static TicketManager instance;
    private String ticket;
    private long expiresAt = 0L;

    private TicketManager() {
    }

    public static TicketManager getInstance() {
        if (instance == null) {
            instance = new TicketManager();
        }
        return instance;
    }

    /**
     * Returns a new map each call, holding the fixed sdk_id and sdk_secret values.
     */
    public static HashMap<String, String> getSdkParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sdk_id", "YOUR_SDK_ID");
        params.put("sdk_secret", "YOUR_SDK_SECRET");
        return params;
    }

    public static void saveTicket(Object obj) {
        String json = String.valueOf(obj);
        // String.valueOf(null) gives "null", which passes this check, fails to parse, and leaves
        // the previous ticket in place, as does a reply without a data object.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        if (instance == null) {
            instance = new TicketManager();
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject data = jsonObject.getJSONObject("data");
            instance.ticket = data.optString("ticket", "");
            // expires is in seconds: a value of 7200 puts expiresAt 7,200,000 ms after now, and a
            // missing value makes it now.
            instance.expiresAt = System.currentTimeMillis() + 1000 * data.optInt("expires", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTicket() {
        return ticket;
    }
}
