/*
 * Helpers that build and read org.json objects, printing the stack trace and returning null
 * instead of throwing when parsing or a key lookup fails.
 */
package com.altetix.sdk.util;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static JSONObject toJsonObject(Object obj) {
		String jsonStr = String.valueOf(obj);
		JSONObject json = null;
		try {
			json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject getJsonObject(JSONObject json, String key) {
		if (json == null) {
			return null;
		}
		JSONObject result = null;
		try {
			result = json.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getString(JSONObject json, String key) {
		if (json == null) {
			return null;
		}
		String result = null;
		try {
			result = json.getString(key);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	public static JSONObject mapToJson(HashMap<String, String> map) {
		JSONObject goodsJson = null;
		String amount=map.get("amount");
		if(TextUtils.isEmpty(amount)){
			goodsJson = new JSONObject(map);
		}else{
			
			// The amount is taken out before the map is copied so it can be put back as a number,
			// e.g. {amount="12", id="a"} gives {"id":"a","amount":12}; the caller's map loses the
			// key, and text parseInt rejects throws NumberFormatException to the caller.
			map.remove("amount");
			goodsJson=new JSONObject(map);
			
			try {
				goodsJson.put("amount", Integer.parseInt(amount));
			} catch (JSONException e) {
			
				e.printStackTrace();
			}
		}
		return goodsJson;
	}

}
