/*
 * Base64-encodes the private-key signature of a string, or digests the string with the stored
 * client_secret appended.
 */
package com.altetix.sdk.util.crypto;

import android.content.Context;

import com.altetix.sdk.util.SpHelper;

public class SignUtils {

	public static String signBase64(String signString) {
		return Base64Codec.encode(CryptoUtils.sign(signString));
	}

	public static String hashWithSecret(Context context, String linkString) {
		return CryptoUtils.hash(linkString
				+ SpHelper.getString(context, "client_secret"));
	}
}
