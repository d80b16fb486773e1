package com.xiaomi.adc;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The version of the installed game service app.
 */
public final class VersionUtil {

    /**
     * The versionCode of com.xiaomi.gamecenter.sdk.service, 0 when it is not installed.
     */
    static long getServiceVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.xiaomi.gamecenter.sdk.service", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
