/*
 * Signs a string's UTF-8 bytes with an RSA private key decoded from Base64 as PKCS#8, and turns a
 * message digest of a string's UTF-8 bytes into hex text; both print the stack trace and return
 * null on any exception.
 */
package com.altetix.sdk.util.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

class CryptoUtils {

	public static byte[] sign(String signString) {
		try {

			byte[] pribyte = Base64Codec.decode("");

			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(pribyte);

			KeyFactory keyf = KeyFactory.getInstance("RSA");

			PrivateKey myprikey = keyf.generatePrivate(priPKCS8);

			Signature signet = Signature.getInstance("");

			signet.initSign(myprikey);

			signet.update(signString.getBytes("UTF-8"));

			return signet.sign();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static String hash(String hashstring){
		try {
			MessageDigest mMessageDigest=MessageDigest.getInstance("");
			
			mMessageDigest.update(hashstring.getBytes("UTF-8"));
			
			// Signum 1 reads the digest as a non-negative number, so toString(16) gives hex with
			// no minus sign but drops leading zero digits.
			BigInteger bi=new BigInteger(1, mMessageDigest.digest());
			
			return String.format("", bi.toString(16)).replace(' ', '0');
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
}
