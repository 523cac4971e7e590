// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous HTTP GET/POST with HttpURLConnection: requests run on a background executor,
 * callbacks on the main looper. If the system property "api.base" is set (e.g. http://127.0.0.1:8089),
 * every request goes to that base with the URL's own path and query instead of the URL's host.
 */
public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, CachedBody> cache = new ConcurrentHashMap<>();
    private int connectTimeout = 15000;
    private int soTimeout = 15000;
    private long cacheExpiry = 0; // no in-memory GET cache until configured

    /** A GET body kept in memory, with when it was asked for (wall clock and SystemClock). */
    private static final class CachedBody {
        final String body;
        final long wallTime, clockTime;

        CachedBody(String body, long wallTime, long clockTime) {
            this.body = body;
            this.wallTime = wallTime;
            this.clockTime = clockTime;
        }
    }

    public void configTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    public void configSoTimeout(int timeoutMs) {
        soTimeout = timeoutMs;
    }

    /** A GET fetched less than this long ago is answered from memory. */
    public void configCurrentHttpCacheExpiry(long expiryMs) {
        cacheExpiry = expiryMs;
    }

    public HttpHandler send(HttpMethod method, String url, RequestCallBack<String> callBack) {
        return send(method, url, null, callBack);
    }

    public HttpHandler send(HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
        HttpHandler handler = new HttpHandler();
        String target = targetUrl(url);
        long wallTime = System.currentTimeMillis(), clockTime = SystemClock.elapsedRealtime();
        post(handler, callBack::onStart);
        EXECUTOR.execute(() -> {
            try {
                String body = method == HttpMethod.GET ? cachedBody(target) : null;
                if (body == null) {
                    body = fetch(method, target, params);
                    if (method == HttpMethod.GET && cacheExpiry > 0) cache.put(target, new CachedBody(body, wallTime, clockTime));
                }
                ResponseInfo<String> info = new ResponseInfo<>(body);
                post(handler, () -> callBack.onSuccess(info));
            } catch (Exception e) { // HttpException (bad status), IOException, bad URL...
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(msg, e);
                post(handler, () -> callBack.onFailure(error, msg));
            }
        });
        return handler;
    }

    /** The cached body if younger than the expiry by both clocks (Robolectric simulates SystemClock), else null. */
    private String cachedBody(String url) {
        CachedBody c = cache.get(url);
        boolean fresh = c != null && System.currentTimeMillis() - c.wallTime < cacheExpiry
                && SystemClock.elapsedRealtime() - c.clockTime < cacheExpiry;
        return fresh ? c.body : null;
    }

    /** Runs a callback on the main looper unless the request has been cancelled by then. */
    private void post(HttpHandler handler, Runnable callback) {
        mainHandler.post(() -> {
            if (!handler.isCancelled()) callback.run();
        });
    }

    private String fetch(HttpMethod method, String url, RequestParams params) throws IOException, HttpException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(soTimeout);
            conn.setRequestMethod(method.name());
            if (method == HttpMethod.POST) {
                byte[] body = (params == null ? "" : params.encodeBody()).getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new HttpException("HTTP " + status + " " + conn.getResponseMessage() + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The URL actually requested: moved onto "api.base" when that property is set, then percent-encoded. */
    static String targetUrl(String url) {
        String base = System.getProperty("api.base");
        if (base != null && !base.isEmpty()) {
            // drop "scheme://host[:port]" and keep path and query exactly as written, e.g. "/&id=3"
            String rest = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", "");
            if (!rest.startsWith("/")) rest = "/" + rest;
            url = base.replaceFirst("/+$", "") + rest;
        }
        return encodeNonAscii(url);
    }

    /** Percent-encodes (UTF-8) spaces and characters above 0x7F; everything else stays as written. */
    private static String encodeNonAscii(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); ) {
            int cp = url.codePointAt(i);
            i += Character.charCount(cp);
            if (cp > 0x7F || cp == ' ') {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
            } else {
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }
}
