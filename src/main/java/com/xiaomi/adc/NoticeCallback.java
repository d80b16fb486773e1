package com.xiaomi.adc;

/**
 * The answer of the login-wait dialog.
 */
public interface NoticeCallback {
    /**
     * true: switch account (clear the cached account and sign in again); false: go on with the
     * cached account.
     */
    void onResult(boolean switchAccount);
}
