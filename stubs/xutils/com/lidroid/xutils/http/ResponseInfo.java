// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils.http;

/** A successful response; {@code result} is the body. */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
