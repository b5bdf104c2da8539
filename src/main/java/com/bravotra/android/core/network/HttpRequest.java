/*
 * Collects a url, headers and an optional JSON body; post then starts a new thread per call. That
 * thread opens an HttpURLConnection, writes the body, reads the whole reply and hands the code,
 * text and headers to the callback. Headers and body are plain fields, so they are set before
 * post. If onResponse itself throws, the catch also calls onError.
 */
package com.bravotra.android.core.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request sent on a background thread; the callback is called on that thread.
 */
public class HttpRequest {
    private final String url;
    /**
     * Insertion order is kept, and a repeated name replaces the earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setJsonBody(JSONObject json) {
        // Stored as UTF-8 bytes, so the length sent counts bytes, not characters.
        body = json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public void post(final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send("POST", callback);
            }
        }, "BravotraHttpRequest").start();
    }

    private void send(String method, ResponseCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Ten-second connect and read limits; running past either throws, and the request ends
            // in onError.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // the length comes from the body itself
                if (!h.getKey().equalsIgnoreCase("Content-Length")) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                // Fixed-length mode sends exactly body.length bytes as Content-Length, e.g. 2 for
                // "{}".
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Codes 400 and up read the error stream, which may be null; the reply text is then ""
            // rather than an exception.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    content.write(buf, 0, n);
                }
                in.close();
            }
            callback.onResponse(code, content.toString("UTF-8"), conn.getHeaderFields());
        } catch (Exception e) {
            callback.onError(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
