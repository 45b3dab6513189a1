/*
 * Holds one crash record as three strings, which convert to and from a JSONObject keyed by the tag
 * constants. toJson builds the object only when all three strings are non-empty. fromJSON fills
 * this same instance from JSON text and returns it.
 */
package com.altetix.sdk.crashdump.model;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMsg {
	public String sdkVersion;
	public String phoneModel;
	public String errorDetailMsg;
	/**
	 * Used as keys both when writing and reading, so renaming one stops older lines from being
	 * read back.
	 */
	private static final String SDK_VERSION_TAG = "sdkVersion";
	private static final String PHONE_MODEL_TAG = "phoneModel";
	private static final String ERROR_DETAIL_MSG_TAG = "errorDetailMsg";
	
	/**
	 * Returns null, not an exception, whenever isParamValid() is false.
	 */
	public JSONObject toJson() throws JSONException
	{
		if (!isParamValid())
		{
			Log.e("", "ErrorMsg is not valid,loss something");
			return null;
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(SDK_VERSION_TAG, this.sdkVersion);
		jsonObject.put(PHONE_MODEL_TAG, this.phoneModel);
		jsonObject.put(ERROR_DETAIL_MSG_TAG, this.errorDetailMsg);
		
		return jsonObject;
	}
	
	/**
	 * Throws JSONException on malformed text; a key that is absent leaves its field null.
	 */
	public ErrorMsg fromJSON(String jsonContent) throws JSONException {
		
		JSONObject jsonObject = new JSONObject(jsonContent);
		this.sdkVersion = jsonObject.optString(SDK_VERSION_TAG, null);
		this.phoneModel = jsonObject.optString(PHONE_MODEL_TAG, null);
		this.errorDetailMsg = jsonObject.optString(ERROR_DETAIL_MSG_TAG, null);
		
		return this;
	}
	
	private boolean isParamValid()
	{
		// True only when version, model and detail message are all non-empty.
		return !TextUtils.isEmpty(this.sdkVersion) && !TextUtils.isEmpty(this.phoneModel) && !TextUtils.isEmpty(this.errorDetailMsg);
	}
}
