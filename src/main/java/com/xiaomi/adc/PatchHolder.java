/*
 * Holds only a static ChangeQuickRedirect field and no methods.
 */
package com.xiaomi.adc;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

public final class PatchHolder {

    public static ChangeQuickRedirect changeQuickRedirect;
}
