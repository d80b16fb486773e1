/*
 * Handles the left button of the timeout dialog from GameCenterConnector.showTimeoutDialog by
 * dismissing it only. The pending connection carries on, and its result later closes the dialog or
 * posts its own error UI through the handler.
 */
package com.xiaomi.adc;

import android.app.AlertDialog;
import android.view.View;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

public final class TimeoutLeftListener implements View.OnClickListener {
    public static ChangeQuickRedirect changeQuickRedirect;
    final GameCenterConnector connector;
    final AlertDialog dialog;

    TimeoutLeftListener(GameCenterConnector connectorParam, AlertDialog alertDialog) {
        this.connector = connectorParam;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, changeQuickRedirect, false, 381, new Class[]{View.class},
                void.class).isSupported) {
            return;
        }
        this.dialog.dismiss();
    }
}
