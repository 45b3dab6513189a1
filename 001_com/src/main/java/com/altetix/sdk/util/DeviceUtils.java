/*
 * Reads screen dimensions through the window manager and reads Android system properties by
 * reflection, returning an empty string when the reflective lookup fails.
 */
package com.altetix.sdk.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

/**
 * 设备信息获取工具类
 */
public class DeviceUtils {

	/**
	 * Shared result buffer: every getScreenSize call overwrites and returns this same array, so a
	 * caller keeping an earlier result sees it change.
	 */
	private static int[] screenSize = new int[2];

	/**
	 * 获取屏幕的尺寸
	 * 
	 * @param activity
	 */
	public static int[] getScreenSize(Activity activity) {

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int currentDeviceWidth = dm.widthPixels;
		int currentDeviceHeight = dm.heightPixels;
		// Orientation 0 puts the height in slot 0 and the width in slot 1; any other orientation
		// value stores the width first.
		if (activity.getWindowManager().getDefaultDisplay().getOrientation() == 0) {
			screenSize[1] = currentDeviceWidth;
			screenSize[0] = currentDeviceHeight;
		} else {
			screenSize[0] = currentDeviceWidth;
			screenSize[1] = currentDeviceHeight;
		}

		return screenSize;
	}

	/**
	 * 通过反射读取系统属性，失败时返回“”
	 */
	public static String getSystemProperty(String name) {
		String value = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", new Class[] { String.class });
			value = (String) get.invoke(null, new Object[] { name });
		} catch (Exception e) {
		}
		return value;
	}
}
