// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils.http.client;

/** Holder of the HTTP methods HttpUtils.send accepts. */
public final class HttpRequest {
    private HttpRequest() {
    }

    public enum HttpMethod { GET, POST }
}
