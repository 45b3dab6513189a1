package com.altetix.sdk.util;

import android.util.Log;

import java.util.Hashtable;

/**
 * 和log相关
 */
public class LevelLog {

	private static Hashtable<String, Integer> tagLevels = new Hashtable();
	/**
	 * 日志级别，数值越小输出越多
	 */
	public static int level = 0;

	public static boolean errorEnabled = LevelLog.level <= 4;
	public static boolean warnEnabled = LevelLog.level <= 3;
	public static boolean infoEnabled = LevelLog.level <= 2;
	public static boolean debugEnabled = LevelLog.level <= 1;

	private static boolean tagFilterEnabled = true;

	/**
	 * 返回指定的TAG是否允许输出
	 */
	private static boolean isTagLoggable(String tag, int level) {
		if (tag == null || tag.length() == 0) {
			return false;
		}
		Integer logLevelInteger = tagLevels.get(tag.toLowerCase());
		// A tag without a level of its own follows the global level.
		if (logLevelInteger == null)
			return true;
		else if (level >= logLevelInteger)
			return true;
		else
			return false;
	}

	/**
	 * info 打印
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void logDebug(String tag, String msg) {
		if (infoEnabled && level <= 2) {
			if (tagFilterEnabled) {
				if (isTagLoggable(tag, 2))
					Log.i(tag, msg);
			} else {
				Log.i(tag, msg);
			}
		}
	}

	/**
	 * error 打印
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void logError(String tag, String msg) {
		if (errorEnabled && level <= 4) {
			if (tagFilterEnabled) {
				if (isTagLoggable(tag, 4))
					Log.e(tag, msg);
			} else {
				Log.e(tag, msg);
			}
		}
	}

	/**
	 * 警告打印
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void logWarn(String tag, String msg) {
		if (warnEnabled && level <= 3) {
			if (tagFilterEnabled) {
				if (isTagLoggable(tag, 3))
					Log.w(tag, msg);
			} else {
				Log.w(tag, msg);
			}
		}
	}

}
