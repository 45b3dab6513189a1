/*
 * Forwards the SDK's two screen launches to UserCenterActivity.start and PayActivity.start,
 * passing the caller's context, bundle and callback through unchanged.
 */
package com.altetix.sdk.activity;

import android.content.Context;
import android.os.Bundle;

import com.altetix.sdk.inter.IPlatformCallback;

/**
 * Activity 入口，将Activity的启动方法统一交给ActivityStarter处理
 */
public final class ActivityStarter {
    public static void startUserCenter(Context context, IPlatformCallback callback) {
        UserCenterActivity.start(context, callback);
    }

    public static void startPayActivity(Context context ,Bundle bundle, IPlatformCallback callback) {
        PayActivity.start(context, bundle, callback);
    }
}
