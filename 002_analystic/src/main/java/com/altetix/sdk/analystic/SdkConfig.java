/*
 * Holds the analytics collector's base URL and the two endpoint URLs built from it.
 */
package com.altetix.sdk.analystic;

/**
 * Where the analytics collector is.
 */
public class SdkConfig {

    public static class ApiEndpoints {
        /**
         * Both endpoints are built from this base, so changing it moves both.
         */
        private static final String BASE_URL = "http://test.analytics.example/api";
        public static final String RECORD_UPLOAD = BASE_URL + "/records";
        public static final String DEVICE_BIND = BASE_URL + "/device/bind";
    }
}
