package com.xiaomi.adc;

/**
 * Hears the fault notice's close control and its link.
 */
public interface FaultNoticeListener {
    void onNoticeClosed();

    void onNoticeAction(String url);
}
