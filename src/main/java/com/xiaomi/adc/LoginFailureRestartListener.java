/*
 * Handles the left button of the login-failure dialog: it relaunches the host app's launcher
 * activity with FLAG_ACTIVITY_CLEAR_TOP from the given activity, then dismisses the dialog.
 */
package com.xiaomi.adc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

public final class LoginFailureRestartListener implements View.OnClickListener {
    public static ChangeQuickRedirect changeQuickRedirect;
    final GameCenterConnector connector;
    final Activity activity;
    final AlertDialog dialog;

    LoginFailureRestartListener(GameCenterConnector connectorParam, Activity
            activityParam, AlertDialog
                                    dialogParam) {
        this.connector = connectorParam;
        this.activity = activityParam;
        this.dialog = dialogParam;
    }

    @Override
    public final void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, changeQuickRedirect, false, 383, new Class[]{View.class},
                void.class).isSupported) {
            return;
        }
        // getLaunchIntentForPackage gives the launcher entry of the app's own package.
        Intent intent = connector.appContext.getPackageManager()
                .getLaunchIntentForPackage(connector.appContext.getPackageName());
        // CLEAR_TOP closes activities above an existing instance of the launcher activity in the
        // task instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(intent);
        this.dialog.dismiss();
    }
}
