package com.altetix.sdk.analystic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

/**
 * The device token and player id waiting to be bound, kept in SharedPreferences until the bind
 * succeeds.
 */
public class PlayerStore {
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_PLAYER_ID = "player_id";
    private static PlayerStore sInstance;
    private final SharedPreferences mPrefs;

    public static synchronized PlayerStore getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new PlayerStore(context.getApplicationContext());
        }
        return sInstance;
    }

    private PlayerStore(Context context) {
        mPrefs = context.getSharedPreferences("analystic_player", Context.MODE_PRIVATE);
    }

    /**
     * Keeps a converted device token, Base64 encoded.
     */
    public void save(byte[] deviceToken) {
        mPrefs.edit().putString(KEY_DEVICE_TOKEN, Base64.encodeToString(deviceToken, Base64.NO_WRAP)).commit();
    }

    public void save(String playerId) {
        mPrefs.edit().putString(KEY_PLAYER_ID, playerId).commit();
    }

    public String getDeviceToken() {
        return mPrefs.getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * True while a device token and a player id are stored; a bind that succeeds clears both.
     */
    public boolean needsBind() {
        return !TextUtils.isEmpty(getDeviceToken())
                && !TextUtils.isEmpty(mPrefs.getString(KEY_PLAYER_ID, ""));
    }

    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
