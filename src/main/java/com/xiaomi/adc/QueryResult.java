package com.xiaomi.adc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receipt status of an order, as queryReceiptStatus answers it.
 */
public class QueryResult {
    String orderId;

    /**
     * "TRADE_SUCCESS" once the order is paid.
     */
    String tradeStatus;

    /**
     * Returns null when the text is not a JSON object.
     */
    static QueryResult parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            QueryResult result = new QueryResult();
            result.orderId = object.optString("orderId");
            result.tradeStatus = object.optString("tradeStatus");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
}
