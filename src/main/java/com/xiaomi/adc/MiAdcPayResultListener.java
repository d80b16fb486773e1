package com.xiaomi.adc;

/**
 * The game's pay result listener. One pay ends in exactly one of the two calls, on the UI thread
 * when it comes from the SDK's pages.
 */
public interface MiAdcPayResultListener {
    /**
     * The order is paid; orderId is the SDK order's id (the game-center service's message when
     * the pay ran there).
     */
    void onPaySucceed(String orderId);

    void onPayFailed(MiAdcError error);
}
