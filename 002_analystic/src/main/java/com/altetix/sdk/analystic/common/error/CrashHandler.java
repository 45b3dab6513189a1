package com.altetix.sdk.analystic.common.error;

import android.content.Context;

import com.altetix.sdk.crashdump.NgdsCrashHandler;

/**
 * 用来搜集App运行时的崩溃信息
 */
public class CrashHandler extends NgdsCrashHandler {
    /**
     * @param appContext  Context
     * @param uncaughtExceptionHandler Thread.UncaughtExceptionHandler
     */
    public CrashHandler(Context appContext, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // Passes both arguments unchanged to NgdsCrashHandler; this class adds nothing of its own.
        super(appContext, uncaughtExceptionHandler);
    }
}
