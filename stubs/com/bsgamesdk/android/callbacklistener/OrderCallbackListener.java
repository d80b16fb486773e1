// Stand-in for the bilibili game SDK (GSC): its callback interfaces.
package com.bsgamesdk.android.callbacklistener;

public interface OrderCallbackListener {

    void onSuccess(String outTradeNo, String bsTradeNo);

    void onFailed(String outTradeNo, BSGameSdkError error);

    void onError(String outTradeNo, BSGameSdkError error);
}
