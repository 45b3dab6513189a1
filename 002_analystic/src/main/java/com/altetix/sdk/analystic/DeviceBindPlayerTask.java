/*
 * Sends the stored device token, a player id and the app id as JSON to the device-bind endpoint on
 * a pool thread. When the send returns normally, the player store is cleared on the handler
 * thread.
 */
package com.altetix.sdk.analystic;

import android.content.Context;
import android.text.TextUtils;

import com.altetix.sdk.analystic.SdkConfig.ApiEndpoints;

import java.util.HashMap;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBindPlayerTask extends BackgroundTask {
    private static final String TAG = "DeviceBindPlayerTask";
    private Context mContext;
    private String mPlayerId;

    public DeviceBindPlayerTask(Context context, String playerId) {
        this.mContext = context;
        this.mPlayerId = playerId;
    }

    @Override
    public Object call() throws Exception {
        if (null == mContext) {
            SdkLogger.e(TAG, "context is null");
            return null;
        }
        // The body is built before the send, so an empty stored token throws
        // IllegalArgumentException out of call; the failure path then runs with no request made
        // and the store left as it is.
        String reportContent = buildBindBody();
        HashMap<String, String> headersMap = new HashMap<>();
        headersMap.put("Content-Type", "application/json");
        headersMap.put("charset", "UTF-8");
        headersMap.put("App-id", NetworkUtils.getAppId(mContext));
        // An HttpResponseException is logged here; it and any other exception from the send
        // leave call() and go to the failure path, so the stored player data stays for a retry.
        try {
            HttpSender.send(ApiEndpoints.DEVICE_BIND, new ByteArrayEntity(reportContent.getBytes()), headersMap);
            SdkLogger.i(TAG, "record update response success:" + reportContent);
        } catch (HttpResponseException e) {
            SdkLogger.i(TAG, "record update response failure code:" + e.getStatusCode() + "| content:" + reportContent);
            throw e;
        }
        return null;
    }

    private String buildBindBody(){
        String appId = NetworkUtils.getAppId(mContext);
        String deviceToken = PlayerStore.getInstance(mContext).getDeviceToken();
        if(TextUtils.isEmpty(deviceToken)){
            throw new IllegalArgumentException("deviceToken is null");
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_token",deviceToken);
            // A null player id leaves this key out, because JSONObject.put with a null value
            // removes the name.
            jsonObject.put("player_id",mPlayerId);
            jsonObject.put("app_id",appId);
        } catch (JSONException e) {
            // A JSONException is only printed, so the body holds whichever keys were put before
            // it.
            e.printStackTrace();
        }
        // The result is a body such as {"device_token":"t","player_id":"p","app_id":"a"}.
        return jsonObject.toString();
    }

    @Override
    protected void onSuccess(Object result) throws Exception {
        // Reached only when call returned without throwing, so a failed send keeps the stored
        // data.
        PlayerStore.getInstance(mContext).clear();
    }
}
