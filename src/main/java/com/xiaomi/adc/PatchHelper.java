package com.xiaomi.adc;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchListener;
import com.xiaomi.gamecenter.sdk.robust.PatchSource;

import java.util.Collections;
import java.util.Map;

/**
 * The patch source and result callback handed to MiPatchManager once privacy is accepted.
 */
public final class PatchHelper {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * The hot patches published for this app. None are published, so there is nothing to apply.
     */
    static class PatchLoader implements PatchSource {
        final String appId;
        final Context context;

        PatchLoader(String appId, Context context) {
            this.appId = appId;
            this.context = context;
        }

        @Override
        public Map<String, ChangeQuickRedirect> loadPatches(Context context) {
            return Collections.emptyMap();
        }
    }

    static class PatchCallback implements PatchListener {

        @Override
        public void onPatchApplied(String className, boolean success) {
            AdcLogger.info("MiAdc", "patch " + className + (success ? " applied" : " failed"));
        }
    }
}
