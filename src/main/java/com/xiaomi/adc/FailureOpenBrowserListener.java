/*
 * Handles the right button of the login-failure dialog from GameCenterConnector.showLoginFailure:
 * it reports event 2206, then opens guildUrl plus the device query string in a browser, or shows a
 * short toast when no app can open it; the dialog stays open.
 */
package com.xiaomi.adc;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

public final class FailureOpenBrowserListener implements View.OnClickListener {
    public static ChangeQuickRedirect changeQuickRedirect;
    final GameCenterConnector connector;

    FailureOpenBrowserListener(GameCenterConnector connectorParam) {
        this.connector = connectorParam;
    }

    @Override
    public final void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, changeQuickRedirect, false, 384, new Class[]{View.class},
                void.class).isSupported) {
            return;
        }
        ReportManager.getInstance().report(2206);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(GameCenterConnector.guildUrl + GameCenterConnector.
                        buildQueryString(this.connector.appContext)));
        // NEW_TASK is needed because startActivity runs on an application context, not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no app handles ACTION_VIEW for this URL, a case where
        // startActivity would throw, so the toast replaces it.
        if (intent.resolveActivity(this.connector.appContext.getPackageManager()) != null) {
            MiAdc.appContext.startActivity(intent);
        } else {
            Toast.makeText(MiAdc.appContext, "需要浏览器才能打开链接", Toast.LENGTH_SHORT).show();
        }

    }
}
