package com.altetix.sdk.analystic.common.error;

import android.content.Context;

import com.altetix.sdk.analystic.BaseCrashHandler;

/**
 * 用来搜集App运行时的崩溃信息
 */
public class CrashHandler extends BaseCrashHandler {
    /**
     * @param appContext  Context
     * @param uncaughtExceptionHandler Thread.UncaughtExceptionHandler
     */
    public CrashHandler(Context appContext, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // Passes both arguments unchanged to BaseCrashHandler; this class adds nothing of its own.
        super(appContext, uncaughtExceptionHandler);
    }
}
