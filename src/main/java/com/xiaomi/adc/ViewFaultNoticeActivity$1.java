package com.xiaomi.adc;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

/**
 * Forwards close and action events from the fault notice view to NoticeActions.
 */
public final class ViewFaultNoticeActivity$1 implements FaultNoticeListener {
    public static ChangeQuickRedirect changeQuickRedirect;

    final ViewFaultNoticeActivity activity;

    @Override
    public final void onNoticeClosed() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 449, new Class[0], Void.TYPE).isSupported) {
            NoticeActions.handleClose();
        }
    }

    @Override
    public final void onNoticeAction(String action) {
        if (!PatchProxy.proxy(new Object[]{action}, this,
                changeQuickRedirect, false, 450, new Class[]{String.class}, Void.TYPE).isSupported) {
            // Passes the application context, not the activity itself.
            NoticeActions.handleAction(activity.getApplicationContext(), action);
        }
    }

    ViewFaultNoticeActivity$1(ViewFaultNoticeActivity receiver) {
        activity = receiver;
    }
}
