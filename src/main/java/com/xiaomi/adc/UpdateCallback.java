/*
 * Declares three login outcomes: cancellation, an error message, or success code.
 */
package com.xiaomi.adc;

/**
 * OAuth 登录页的结果回调
 */
public interface UpdateCallback {
    void onCancel();

    void onError(String message);

    void onSuccess(String code);
}
