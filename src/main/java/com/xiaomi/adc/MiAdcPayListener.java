package com.xiaomi.adc;

/**
 * A tap on a pay row of the cashier.
 */
public interface MiAdcPayListener {
    /**
     * paymentCode is "WXMWEB" or "ALIPAY".
     */
    void onPaymentSelected(String paymentCode);
}
