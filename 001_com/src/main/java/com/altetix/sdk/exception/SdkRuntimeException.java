/*
 * Unchecked exception for the SDK, created without a message or cause.
 */
package com.altetix.sdk.exception;

public class SdkRuntimeException extends RuntimeException {

    public SdkRuntimeException() {
    }
}
