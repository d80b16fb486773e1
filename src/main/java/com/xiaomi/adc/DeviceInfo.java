package com.xiaomi.adc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Device values sent with the requests. None of them throws: a value the device does not give is
 * "".
 */
public final class DeviceInfo {
    /**
     * The OAID read from OneTrack after privacy is accepted. Guarded by the class lock.
     */
    static String oaid;

    /**
     * Settings.Secure.ANDROID_ID, the id that binds the cache file to this device and that the upload
     * log is filed under.
     */
    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The OAID from OneTrack, else from the system id provider.
     */
    static synchronized String getOaid(Context context) {
        if (TextUtils.isEmpty(oaid)) {
            oaid = IdentifierManager.getOaid(context);
        }
        return oaid == null ? "" : oaid;
    }

    /**
     * Needs READ_PHONE_STATE, which the game does not hold on current Android: then "".
     */
    static String getImei(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    static String getImeiMd5(Context context) {
        String imei = getImei(context);
        return TextUtils.isEmpty(imei) ? "" : Md5Util.md5StringHex(imei);
    }

    /**
     * This SDK has no UDID source of its own.
     */
    static String getUdid() {
        return "";
    }

    /**
     * Maker, model, Android release and API level, joined by "|"; it holds no '&' or '=', as it is
     * sent unencoded inside form bodies.
     */
    static String getUserAgent(Context context) {
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + Build.VERSION.SDK_INT;
    }

    static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * "WIFI", "MOBILE" and so on, "NONE" without a network and "" when it cannot be read.
     */
    static String getNetworkType(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info == null ? "NONE" : info.getTypeName();
        } catch (Exception e) {
            return "";
        }
    }
}
