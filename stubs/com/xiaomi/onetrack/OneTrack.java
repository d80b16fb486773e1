// Stand-in for the OneTrack analytics SDK. Events are logged, not sent, and only while tracking is
// on and the privacy policy is accepted. This host has no OAID provider, so the OAID is empty.
package com.xiaomi.onetrack;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class OneTrack {
    private static final String TAG = "OneTrack";
    private static boolean disabled;
    private final String appPackage;
    private boolean privacyAccepted;

    public OneTrack(Context context) {
        this.appPackage = context.getPackageName();
    }

    public static void setDisable(boolean disable) {
        disabled = disable;
    }

    public void setCustomPrivacyPolicyAccepted(Boolean accepted) {
        privacyAccepted = Boolean.TRUE.equals(accepted);
    }

    public String getOAID(Context context) throws OnMainThreadException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new OnMainThreadException("getOAID must not be called on the main thread");
        }
        return "";
    }

    public void track(String event, Map<String, Object> params) {
        if (!disabled && privacyAccepted) {
            Log.i(TAG, appPackage + " " + event + " " + params);
        }
    }
}
