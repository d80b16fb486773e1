/*
 * Handles the right button of the timeout dialog: it reports event 2206, then opens guildUrl plus
 * the device query string in a browser from MiAdc's application context, or shows a short toast
 * when nothing can open it. The timeout dialog stays open.
 */
package com.xiaomi.adc;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

public final class TimeoutOpenBrowserListener implements View.OnClickListener {
    public static ChangeQuickRedirect changeQuickRedirect;
    final GameCenterConnector connector;

    TimeoutOpenBrowserListener(GameCenterConnector connectorParam) {
        this.connector = connectorParam;
    }

    @Override
    public final void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, changeQuickRedirect, false, 382, new Class[]{View.class},
                void.class).isSupported) {
            return;
        }
        ReportManager.getInstance().report(2206);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(GameCenterConnector.guildUrl + GameCenterConnector
                        .buildQueryString(MiAdc.appContext)));
        // NEW_TASK is needed because the intent starts from an application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no app handles the URL, and startActivity would throw
        // in that case.
        if (intent.resolveActivity(MiAdc.appContext.getPackageManager()) != null) {
            MiAdc.appContext.startActivity(intent);
        } else {
            Toast.makeText(MiAdc.appContext, "需要浏览器才能打开链接", Toast.LENGTH_SHORT).show();
        }

    }
}
