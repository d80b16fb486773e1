package com.xiaomi.adc;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.wali.gamecenter.report.ReportType;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.onetrack.OneTrack;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the SDK's reports (steps of login and pay, page views, clicks, errors) as OneTrack events,
 * tagged with the app id and the current pay session. Nothing is sent before OneTrackHelper.init.
 */
public final class ReportManager {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final ReportManager instance = new ReportManager();
    static String appIdForReport;
    Context context;
    final Gson gson = new Gson();
    /**
     * Set by MiAdcContainerActivity for each pay.
     */
    String sessionId;

    static void init(Activity activity, String appId) {
        appIdForReport = appId;
        instance.context = activity.getApplicationContext();
    }

    static ReportManager getInstance() {
        return instance;
    }

    void track(String event, String page, String element, String bid, String ext) {
        OneTrack oneTrack = OneTrackHelper.getInstance().oneTrack;
        if (oneTrack == null) {
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("appId", appIdForReport);
        params.put("sessionId", sessionId);
        params.put("page", page);
        params.put("element", element);
        params.put("bid", bid);
        params.put("ext", ext);
        oneTrack.track(event, params);
    }

    /**
     * A step of login or pay.
     */
    void report(ReportType type, int code) {
        track("EVENT_" + type.name(), "", String.valueOf(code), "", "");
    }

    /**
     * A click, by its code.
     */
    void report(int code) {
        track("EVENT_CLICK", "", String.valueOf(code), "", "");
    }

    /**
     * A step of the service upgrade dialog.
     */
    void reportEvent(int code) {
        track("EVENT_UPGRADE", "", String.valueOf(code), "", "");
    }

    /**
     * A failed pay.
     */
    void report(MiAdcError error) {
        track("EVENT_PAY_FAILED", "", "", "", error.toJsonStr());
    }

    /**
     * A page shown.
     */
    void report(String page) {
        track("EVENT_VIEW", page, "", "", "");
    }

    /**
     * A click on a page element, with the account and pay type it concerns.
     */
    void report(String page, String element, String accountType, String payType) {
        Map<String, String> ext = new LinkedHashMap<>();
        ext.put("accountType", accountType);
        ext.put("payType", payType);
        track("EVENT_CLICK", page, element, "", gson.toJson(ext));
    }
}
