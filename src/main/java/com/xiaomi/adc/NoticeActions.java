package com.xiaomi.adc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * What the fault notice's controls do. The notice blocks the game, so closing it ends the process.
 */
public final class NoticeActions {

    static void handleClose() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Opens the notice's link in a browser, from any context.
     */
    static void handleAction(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AdcLogger.error("MiAdc", "no browser for " + url);
        }
    }
}
