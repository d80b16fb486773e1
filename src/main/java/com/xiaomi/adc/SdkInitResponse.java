/*
 * Parses the service's initialisation reply from JSON into a return code plus a nested
 * CrashNotice, and prints both in toString. Both classes are Serializable, so instances can travel
 * in a Bundle or Intent as serialised values.
 */
package com.xiaomi.adc;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 初始化服务响应
 */
public class SdkInitResponse implements Serializable {

    public static ChangeQuickRedirect changeQuickRedirect;
    public int retCode;
    CrashNotice crashNotice;

    /**
     * Missing number keys read as 0 and missing strings as "", since optInt and optString default
     * to those; every response gets a CrashNotice filled from the "crashNotice" object.
     */
    public static SdkInitResponse fromJson(JSONObject object) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{object}, null, changeQuickRedirect, true, 388,
                new Class[]{JSONObject.class}, SdkInitResponse.class);
        if (result.isSupported) {
            return (SdkInitResponse) result.result;
        } else {
            SdkInitResponse response = new SdkInitResponse();
            response.retCode = object.optInt("retCode");
            JSONObject noticeObject = object.optJSONObject("crashNotice");

            CrashNotice notice = new CrashNotice();
            notice.crashContent = noticeObject.optString("crashContent");
            notice.crashContentUrl = noticeObject.optString("crashContentUrl");
            notice.crashRetCode = noticeObject.optInt("crashRetCode");
            notice.crashTitle = noticeObject.optString("crashTitle");
            notice.isInterception = noticeObject.optInt("isInterception");
            response.crashNotice = notice;
            return response;
        }
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 390,
                new Class[0], String.class);
        if (result.isSupported) {
            return (String) result.result;
        } else {
            // crashNotice prints with Object's default toString, since CrashNotice doesn't
            // override it.
            return "SdkInitRsp{"
                    + "retCode=" + retCode
                    + ", crashNotice=" + crashNotice
                    + '}';
        }
    }

    /**
     * 熔断信息
     */
    public static class CrashNotice implements Serializable {
        int crashRetCode;
        String crashTitle;
        String crashContent;
        String crashContentUrl;
        /**
         * Read with optInt, so it is 0 when the key is absent.
         */
        int isInterception;
    }
}
