/*
 * Unchecked error raised when building the HTTPS client for status updates fails, for example when
 * the certificate file cannot be loaded.
 */
package com.seldevel.vmdkbackup.exception;

public class RestCommException extends RuntimeException {

    public RestCommException(String msg) {
        super(msg);
    }

    public RestCommException(Throwable e) {
        super(e);
    }
    
    public RestCommException(String msg, Throwable e) {
        super(msg, e);
    }
}
