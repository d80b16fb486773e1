/*
 * Holds the status code and the whole body bytes that HttpClient read for one request.
 */
package com.xiaomi.adc;

public class HttpResponse {
    public int statusCode;
    public byte[] body;
}
