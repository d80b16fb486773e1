/*
 * Carries the service-token answer between JSON and fields. fromJson and toJson use the same two
 * keys, so a config keeps its values through a round trip.
 */
package com.xiaomi.adc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the service-token call: code 200 means serviceToken is set.
 */
public class ServiceConfig {
    int code;
    String serviceToken;

    public static ServiceConfig fromJson(JSONObject object) {
        ServiceConfig config = new ServiceConfig();
        // optInt gives 0 for a missing or non-number code, so such an answer never counts as 200.
        config.code = object.optInt("code");
        config.serviceToken = object.optString("serviceToken");
        return config;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("code", code).put("serviceToken", serviceToken);
    }

    @Override
    public String toString() {
        return "ServiceConfig{code=" + code + ", serviceToken=" + serviceToken + '}';
    }
}
