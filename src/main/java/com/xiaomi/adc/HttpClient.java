/*
 * Turns an HttpRequest into one HttpURLConnection exchange. It sets the method, content type and
 * extra headers, writes the body, then reads the status and drains the answer into an
 * HttpResponse. The finally block disconnects the connection on success and on failure.
 */
package com.xiaomi.adc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends a request over HttpURLConnection and blocks until the whole answer is read, so call it off
 * the main thread. Any status is returned with its body; a bad URL or a network failure gives null.
 */
public class HttpClient {

    public HttpResponse execute(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            // Ten seconds to connect and ten seconds between reads. A timeout throws, and the
            // catch below turns it into null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(request.method.name());
            connection.setRequestProperty("Content-Type", request.form
                    ? "application/x-www-form-urlencoded; charset=UTF-8" : "text/plain; charset=UTF-8");
            if (request.headers != null) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    // Applied after Content-Type, so a header of that name in request.headers
                    // replaces the default.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.body);
                out.close();
            }
            HttpResponse response = new HttpResponse();
            response.statusCode = connection.getResponseCode();
            // A status of 400 or above carries its body on the error stream. getErrorStream may
            // return null, and then the body stays empty.
            InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4 KB at a time until read returns -1. A null stream skips the loop entirely.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            response.body = body.toByteArray();
            return response;
        } catch (Exception e) {
            AdcLogger.error("MiAdc", "http " + request.url + " : " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
