package com.altetix.sdk.analystic;

import java.nio.charset.StandardCharsets;

public class TokenUtils {

    /**
     * The device token (or device id) as the bytes that PlayerStore keeps, without surrounding
     * white space.
     */
    public static byte[] convert(String deviceToken) {
        return deviceToken.trim().getBytes(StandardCharsets.UTF_8);
    }
}
