/*
 * Gives every caller the same SharedPreferences file, found by its fixed name and opened in
 * private mode, so only this app reads it.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

/**
 * The SDK's own preferences file.
 */
public final class PreferenceUtils {
    public static ChangeQuickRedirect changeQuickRedirect;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("mi_adc_preferences", Context.MODE_PRIVATE);
    }
}
