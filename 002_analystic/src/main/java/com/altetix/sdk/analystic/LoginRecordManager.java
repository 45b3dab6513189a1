package com.altetix.sdk.analystic;

import android.content.Context;

/**
 * Login and logout records, by hand or from the game's main Activity resuming and pausing; they
 * go through the same upload path as the other records.
 */
public class LoginRecordManager {
    private static LoginRecordManager sInstance;
    private String mPlayerId;

    public static synchronized LoginRecordManager getInstance() {
        if (null == sInstance) {
            sInstance = new LoginRecordManager();
        }
        return sInstance;
    }

    private LoginRecordManager() {
    }

    public void onResume(Context context) {
        add(context, "login");
    }

    public void onPause(Context context) {
        add(context, "logout");
    }

    public void recordLogin(Context context, String playerId) {
        mPlayerId = playerId;
        add(context, "login");
    }

    public void recordLogout(Context context) {
        add(context, "logout");
    }

    private void add(Context context, String kind) {
        RecordUploadHandler.getInstance().addRecord(context, new AnalyticsRecord(context, kind, mPlayerId));
    }
}
