package com.altetix.sdk.analystic;

import java.io.IOException;

/**
 * The collector answered with a status that is not 2xx.
 */
public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
