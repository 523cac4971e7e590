// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Form fields of a POST, sent as application/x-www-form-urlencoded. */
public class RequestParams {
    /**
     * Holds string fields only in this stub; xUtils's own RequestParams also takes files.
     */
    private final StringBuilder body = new StringBuilder();

    public void addBodyParameter(String name, String value) {
        if (body.length() > 0) body.append('&');
        body.append(encode(name)).append('=').append(encode(value == null ? "" : value));
    }

    /** The body "a=1&b=2" (UTF-8 URL-encoded); used by HttpUtils. */
    public String encodeBody() {
        return body.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e); // UTF-8 is always supported
        }
    }
}
