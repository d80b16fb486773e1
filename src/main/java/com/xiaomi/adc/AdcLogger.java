/*
 * Static logging helpers that send tagged messages to Android's logcat and to LogCache, plus a
 * reader for a small flag file. info and debug write to logcat only after setEnabled(true), while
 * error always does. All three then pass the message to logToCache, which timestamps it and adds
 * it to the LogCache singleton. Every method first asks PatchProxy, with changeQuickRedirect and
 * its own number, whether a replacement is registered; when isSupported is true, it returns that
 * result instead of running its body.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.adc.log.LogCache;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AdcLogger {

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Starts false, so info and debug stay out of logcat until setEnabled(true); it has no effect
     * on caching or on error.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        AdcLogger.enabled = enabled;
    }

    public static void info(String tag, String message) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{tag, message}, null, changeQuickRedirect, true, 92, new Class[]{String.class, String.class}, Void.TYPE);
        if (!proxyResult.isSupported) {
            if (enabled) {
                Log.i(tag, message);
            }

            logToCache(tag, "", message);
        }
    }

    public static void debug(String tag, String message) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{tag, message}, null, changeQuickRedirect, true, 93, new Class[]{String.class, String.class}, Void.TYPE);
        if (!proxyResult.isSupported) {
            if (enabled) {
                Log.d(tag, message);
            }

            logToCache(tag, "", message);
        }
    }

    public static void error(String tag, String message) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{tag, message}, null, changeQuickRedirect, true, 94, new Class[]{String.class, String.class}, Void.TYPE);
        if (!proxyResult.isSupported) {
            // Written without checking enabled, unlike info and debug, so errors reach logcat even
            // when logging is switched off.
            Log.e(tag, message);
            logToCache(tag, "", message);
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{throwable}, null, changeQuickRedirect, true, 95, new Class[]{Throwable.class}, String.class);
        return proxyResult.isSupported ? (String)proxyResult.result : Log.getStackTraceString(throwable);
    }

    private static void logToCache(String tag, String level, String message) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{tag, level, message}, null, changeQuickRedirect, true, 96, new Class[]{String.class, String.class, String.class}, Void.TYPE);
        if (!proxyResult.isSupported) {
            // Null or empty messages are dropped here, so nothing is cached for them.
            if (!TextUtils.isEmpty(message)) {
                String time = (new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault())).format(new Date());
                // Every caller passes an empty level, so an entry reads time:tag::message with an
                // empty field between two colons; MiAdc.appId is passed as decimal text along with
                // the fixed "adc_pay" label.
                LogCache.getInstance().add(Long.toString(MiAdc.appId), "adc_pay", time + ":" + tag + ":" + level + ":" + message);
            }
        }
    }

    /**
     * Reads flags from the first line of .dcfg in the app's external files dir and parses it as a
     * binary number, e.g. "101" gives 5. It returns 0 when the dir or file is missing or when
     * reading or parsing fails.
     */
    static int loadConfigFlags(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 97, new Class[]{Context.class}, Integer.TYPE);
        if (proxyResult.isSupported) {
            return (Integer)proxyResult.result;
        } else {
            int ret = 0;

            try {
                File storageDir = context.getExternalFilesDir(null);
                if (storageDir != null && storageDir.exists()) {
                    if (storageDir.exists() && storageDir.isDirectory()) {
                        File configFile = new File(storageDir, ".dcfg");
                        if (configFile.exists()) {
                            BufferedReader buffer = new BufferedReader(new FileReader(configFile));
                            String line = buffer.readLine();
                            buffer.close();
                            // readLine returns null for an empty file, and isEmpty treats that
                            // like an empty line, so both give 3 (binary 11).
                            if (TextUtils.isEmpty(line)) {
                                ret = 3;
                            } else {
                                // A line that is not binary, such as "12", throws
                                // NumberFormatException, which is caught below, so ret stays 0.
                                ret = Integer.parseInt(line, 2);
                            }
                        }
                    } else {
                        storageDir.mkdirs();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }
}
