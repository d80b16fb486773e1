/*
 * Resolves the app's channel id once per process and records a first channel for later reporting.
 * getChannel reads the id through ChannelUtil, falls back to the default "meng_100_1_android" when
 * nothing is read, and caches the result in a static field. A channel that was actually read goes
 * to savePreference, which queues a write on the MiAdc executor. getPreference reads the stored
 * "channel" value back from the same preference file and returns "" for a null context or an empty
 * key.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.xiaomi.gamecenter.channel.v1reader.ChannelUtil;

public final class ChannelHelper {
    /**
     * Empty until the first getChannel call; after it the field is never empty, so ChannelUtil is
     * consulted only once per process.
     */
    private static String cachedChannel;

    public static String getChannel(Context context) {
        if (TextUtils.isEmpty(cachedChannel)) {
            String currentChannel = ChannelUtil.readChannelId(context);

            // The fallback is cached but not stored, so the first-channel preference stays empty
            // when no channel can be read.
            if (TextUtils.isEmpty(currentChannel)) {
                // default channel
                currentChannel = "meng_100_1_android";
            } else {
                savePreference(context, "channel", currentChannel);
            }
            cachedChannel = currentChannel;
        }
        return cachedChannel;
    }

    private static void savePreference(final Context context, final String key, final String value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        // The write runs on the executor thread, so a getPreference call right after the first
        // getChannel may still return "".
        MiAdc.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if ("channel".equals(key)) {
                    // the first channel is stored only once; of the meng_100_ channels only the default one is stored
                    String oldChannel = getPreference(context, key);
                    if (!TextUtils.isEmpty(oldChannel)) {
                        return;
                    }
                    // Example: "meng_100_7_android" is skipped, while "meng_100_1_android" and
                    // "store_a" are stored.
                    if (!TextUtils.isEmpty(value)
                            && ("meng_100_1_android".equals(value)
                            || !value.startsWith("meng_100_"))) {
                        SharedPreferences.Editor editor = getPreferences(context).edit();
                        editor.putString(key, value);
                        editor.commit();
                    }
                } else {
                    SharedPreferences.Editor editor = getPreferences(context).edit();
                    editor.putString(key, value);
                    editor.commit();
                }
            }
        });
    }

    public static String getPreference(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return "";
        }
        return getPreferences(context).getString(key, "");
    }

    private static SharedPreferences getPreferences(Context context) {
        int mode = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
        return context.getSharedPreferences("pref_first_channel", mode);
    }
}
