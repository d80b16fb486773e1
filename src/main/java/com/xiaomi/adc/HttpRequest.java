package com.xiaomi.adc;

import java.util.Map;

/**
 * One request for HttpClient. form marks a "k=v&..." body; otherwise the body is sent as plain text.
 */
public class HttpRequest {
    public enum Method {
        POST
    }

    final String url;
    final Method method;
    final byte[] body;
    final Map<String, String> headers;
    final boolean form;

    private HttpRequest(String url, Method method, byte[] body, Map<String, String> headers, boolean form) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.form = form;
    }

    public static HttpRequest create(String url, Method method, byte[] body, Map<String, String> headers, boolean form) {
        return new HttpRequest(url, method, body, headers, form);
    }
}
