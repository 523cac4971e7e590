// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils.exception;

/** Passed to RequestCallBack.onFailure on an I/O error or a non-2xx status. */
public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
