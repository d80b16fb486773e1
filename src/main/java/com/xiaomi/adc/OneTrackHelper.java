package com.xiaomi.adc;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.onetrack.OneTrack;

/**
 * Holds the app's OneTrack instance. It exists from init on, and tracks only once the user has
 * accepted the privacy policy.
 */
public final class OneTrackHelper {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final OneTrackHelper instance = new OneTrackHelper();
    /**
     * Null until init.
     */
    OneTrack oneTrack;

    static OneTrackHelper getInstance() {
        return instance;
    }

    void init(Context context, boolean privacyAccepted) {
        oneTrack = new OneTrack(context.getApplicationContext());
        oneTrack.setCustomPrivacyPolicyAccepted(privacyAccepted);
        OneTrack.setDisable(!privacyAccepted);
    }
}
