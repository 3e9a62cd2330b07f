package com.campmobile.core.sos.library.common;

/**
 * Thrown when the server's answer code stops a request for good, so it is not retried.
 */
public class SuspendedException extends RuntimeException {

    public SuspendedException(int code, String message) {
        super(message + " Code : " + code);
    }
}
