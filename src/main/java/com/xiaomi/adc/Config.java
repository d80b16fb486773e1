package com.xiaomi.adc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Server settings. One host, the application meta-data "miAdcServerHost", serves the init notice,
 * the account, the order and the receipt calls. Without it the hosts are null and every request
 * fails as a network error.
 */
public final class Config {
    private static String serverHost;

    static void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                serverHost = info.metaData.getString("miAdcServerHost");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    static String getLoginHost() {
        return serverHost;
    }

    static String getBaseUrl() {
        return serverHost;
    }

    static String getOrderHost() {
        return serverHost;
    }

    public static String getServerUrl() {
        return serverHost;
    }

    static boolean isDebug() {
        return false;
    }
}
