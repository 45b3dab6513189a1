/*
 * Stores and reads string values in the private "new_game" SharedPreferences file; each method
 * opens that file by name, so all of them share one store. With a null context the writers return
 * silently and the getters return an empty string. loadAppCredentials copies two manifest
 * meta-data values into the client_id and client_secret keys, which getString can read back
 * afterwards.
 */
package com.altetix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.Arrays;

/**
 * SharedPreferences 存储管理类
 */
public class SpHelper {

	/**
	 * 保存
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putString(Context context, String key, String value) {
		if (context == null) {
			return;
		}
		try {
			SharedPreferences pref = context.getSharedPreferences("new_game",
					Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putString(key, value);
			// commit writes synchronously before returning, so a getString made right after sees
			// the new value.
			editor.commit();
			GameLog.logInfo("SPHelper----------保存成功----------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addLoginHistory(Context context, String value) {
		if (context == null) {
			return;
		}
		try {
			SharedPreferences pref = context.getSharedPreferences("new_game",
					Context.MODE_PRIVATE);
			String history = pref.getString("login_history", "");
			// History is one string of values joined by "-"; a value already in it ends the call
			// with nothing written, so each value is stored once, e.g. "a-b" plus "c" becomes
			// "a-b-c" while "a-b" plus "b" stays unchanged.
			if (Arrays.asList(history.split("-")).contains(value)) {
				GameLog.logInfo("SPHelper history " + history);
				return;
			}
			Editor editor = pref.edit();
			// The empty default gets the value alone, with no leading separator.
			if (history.equals("")) {
				editor.putString("login_history", "" + value);
			} else {
				editor.putString("login_history", history + "-" + value);
			}

			GameLog.logInfo("SPHelper history " + history);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取SharedPreferences 保存字符串 默认“”
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getString(Context context, String key) {
		if (context == null) {
			GameLog.logInfo("SPHelper-----get failed--------");
			return "";
		}
		SharedPreferences pref = context.getSharedPreferences("new_game",
				Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}

	public static String getStringWithDefault(Context context, String key, String defaultvalue) {
		if (context == null) {
			// A null context yields an empty string here, not the default passed in.
			return "";
		}
		SharedPreferences pref = context.getSharedPreferences("new_game",
				Context.MODE_PRIVATE);
		return pref.getString(key, defaultvalue);
	}

	/**
	 * 移除key中的数据
	 * 
	 * @param context
	 * @param key
	 */
	public static void remove(Context context, String key) {
		try {
			if (context == null) {
				return;
			}
			SharedPreferences pref = context.getSharedPreferences("new_game",
					Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.remove(key);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取AndroidManifest.xml下NG_APP_ID 和 NG_APP_SECRET保存到SharedPreferences
	 * 
	 * @param context
	 */
	public static void loadAppCredentials(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Concatenating with "" turns a missing NG_APP_ID into the text "null", while a
			// missing secret stays a real null.
			String appId = appInfo.metaData.get("NG_APP_ID") + "";
			// A secret of digits only is kept by the platform as a number.
			Object secret = appInfo.metaData.get("NG_APP_SECRET");
			String appSecret = null == secret ? null : secret + "";

			// Each putString opens the file and commits on its own, so the two keys are written in
			// two separate steps.
			SpHelper.putString(context, "client_id", appId);
			SpHelper.putString(context, "client_secret", appSecret);
		} catch (NameNotFoundException e) {
			GameLog.logInfo("");
			e.printStackTrace();
		}

	}
}
