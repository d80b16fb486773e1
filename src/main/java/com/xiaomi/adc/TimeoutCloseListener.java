/*
 * Handles the close button of the timeout dialog from GameCenterConnector.showTimeoutDialog by
 * dismissing that dialog. It doesn't touch the bind or the waiting thread, and a later timeout
 * message can show the same dialog again.
 */
package com.xiaomi.adc;

import android.app.AlertDialog;
import android.view.View;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

public final class TimeoutCloseListener implements View.OnClickListener {
    public static ChangeQuickRedirect changeQuickRedirect;
    final GameCenterConnector connector;
    final AlertDialog dialog;

    TimeoutCloseListener(GameCenterConnector connectorParam, AlertDialog alertDialog) {
        this.connector = connectorParam;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, changeQuickRedirect, false, 380, new Class[]{View.class},
                void.class).isSupported) {
            return;
        }
        this.dialog.dismiss();
    }
}
