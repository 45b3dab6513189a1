/*
 * Android log wrappers that write only while the public enabled flag is true; info messages use
 * one fixed tag.
 */
package com.altetix.sdk.util;

import android.util.Log;

public class GameLog {
	public static boolean enabled = true;

	public static void logInfo(String msg) {
		if (enabled) {
			Log.i("sdkdev", msg);
		}
	}

	public static void logError(String tag, String msg, Throwable thr) {
		if (enabled)
			Log.e(tag, msg, thr);
	}
}
