/*
 * Converts bytes to Base64 text and back using A–Z, a–z, 0–9, '+' and '/' for the 64 values, with
 * '=' as padding. encode reads a copy padded with two zero bytes so every 3-byte group can be read
 * whole; decodeBytes rewrites the given array in place from characters to 6-bit values, then packs
 * each 4 values into 3 bytes.
 */
package com.altetix.sdk.util.crypto;

class Base64Codec {

	public static final String encode(byte[] sourcebytes) {
		if (sourcebytes == null) {
			return null;
		}
		byte[] sour = new byte[sourcebytes.length + 2];
		System.arraycopy(sourcebytes, 0, sour, 0, sourcebytes.length);

		// Four characters per whole 3-byte group of the padded copy, e.g. 4 input bytes give 6
		// padded bytes and 8 characters.
		byte[] results = new byte[sour.length / 3 * 4];

		int s = 0;
		int r = 0;

		while (s < sourcebytes.length) {
			results[r] = (byte) ((sour[s] >>> 2) & 0x3F);
			results[r + 1] = (byte) (((sour[s + 1] >>> 4) & 0xF) | ((sour[s] << 4) & 0x3F));
			results[r + 2] = (byte) (((sour[s + 2] >>> 6) & 0x3) | ((sour[s + 1] << 2) & 0x3F));
			results[r + 3] = (byte) (sour[s + 2] & 0x3F);
			s += 3;
			r += 4;
		}

		for (int i = 0; i < results.length; i++) {
			if (results[i] < 26) {
				results[i] += 'A';
			} else if (results[i] < 52) {
				results[i] += ('a' - 26);
			} else if (results[i] < 62) {
				results[i] += ('0' - 52);
			} else if (results[i] < 63) {
				results[i] = '+';
			} else {
				results[i] = '/';
			}
		}

		// For 4 input bytes the bound is 16 / 3 = 5, so positions 7 and 6 become '='.
		for (int i = results.length - 1; i > (sourcebytes.length * 4) / 3; i--) {
			results[i] = '=';
		}

		return new String(results);
	}

	public static final byte[] decode(String sours) {
		if (sours == null) {
			return null;
		}

		return decodeBytes(sours.getBytes());
	}

	public static final byte[] decodeBytes(byte[] sour) {
		int c = sour.length;

		// Trailing '=' are counted off so c is the number of data characters; the result size is c
		// minus one per 4-character group, e.g. 8 characters ending in "==" give 6 - 2 = 4 bytes.
		while (sour[c - 1] == '=') {
			c--;
		}

		byte[] results = new byte[c - sour.length / 4];

		for (int i = 0; i < sour.length; i++) {
			if (sour[i] == '=') {
				sour[i] = 0;
			} else if (sour[i] == '/') {
				sour[i] = 63;
			} else if (sour[i] == '+') {
				sour[i] = 62;
			} else if (sour[i] >= '0' && sour[i] <= '9') {
				sour[i] += (52 - '0');
			} else if (sour[i] >= 'a' && sour[i] <= 'z') {
				sour[i] += (26 - 'a');
			} else if (sour[i] >= 'A' && sour[i] <= 'Z') {
				sour[i] -= 'A';
			}
		}

		int j = 0;
		int r = 0;
		for (; r < (results.length - 2); r += 3) {
			results[r] = (byte) ((((sour[j] << 2) & 0xFF) | ((sour[j + 1] >>> 4) & 3)) & 0xFF);
			results[r + 1] = (byte) ((((sour[j + 1] << 4) & 0xFF) | ((sour[j + 2] >>> 2) & 0xF)) & 0xFF);
			results[r + 2] = (byte) ((((sour[j + 2] << 6) & 0xFF) | (sour[j + 3] & 0x3F)) & 0xFF);

			j += 4;
		}

		if (r < results.length) {
			results[r] = (byte) ((((sour[j] << 2) & 0xFF) | ((sour[j + 1] >>> 4) & 3)) & 0xFF);
		}

		if (++r < results.length) {
			results[r] = (byte) ((((sour[j + 1] << 4) & 0xFF) | ((sour[j + 2] >>> 2) & 0xF)) & 0xFF);
		}

		return results;
	}
}
