package com.xiaomi.adc;

import org.json.JSONObject;

/**
 * A service token carries its payload as Base64 JSON. parse gives that payload, or null for a
 * missing or unreadable token, so a login without a readable token is never ready.
 */
public final class ServiceTokenParser {

    public static JSONObject parse(String serviceToken) {
        try {
            return new JSONObject(new String(Base64Codec.decode(serviceToken), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
