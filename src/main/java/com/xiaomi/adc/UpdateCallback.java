package com.xiaomi.adc;

/**
 * 更新回调接口
 */
public interface UpdateCallback {
    void onStart();

    void onError(String str);

    void onFailure(String str);
}
