/*
 * Unchecked exception that wraps a checked cause or carries a plain message.
 */
package com.zalbenix.soap;

public class SoapRuntimeException extends RuntimeException {
    public SoapRuntimeException(Exception cause) {
        super(cause);
    }

    public SoapRuntimeException(String msg) {
        super(msg);
    }
}
