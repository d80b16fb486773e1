// Stand-in for Alipay's pay SDK (a billing service). It answers unpaid: the user leaves the
// cashier (status 6001). Only tests set it to answer paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Set by tests only: the next payments are made. */
    public static volatile boolean paid;

    /** The paying app, read from the activity the SDK shows its pages on: it must be a started one. */
    private final String packageName;

    public PayTask(Activity activity) {
        packageName = activity.getPackageName();
    }

    public String getVersion() {
        return "stand-in";
    }

    /** The result in the SDK's map form: resultStatus, result, memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.i("PayTask", "payV2 from " + packageName + (paid ? ": paid" : ": not paid"));
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", paid ? "{\"trade_status\":\"TRADE_SUCCESS\"}" : "");
        result.put("memo", paid ? "" : "user canceled");
        return result;
    }

    /** The same result in the SDK's raw form: resultStatus={..};result={..};memo={..}. */
    public String pay(String orderInfo, boolean showLoading) {
        Map<String, String> result = payV2(orderInfo, showLoading);
        return "resultStatus={" + result.get("resultStatus") + "};result={" + result.get("result")
                + "};memo={" + result.get("memo") + "}";
    }
}
