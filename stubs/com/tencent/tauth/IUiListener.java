// Stand-in for the Tencent QQ open SDK (sign-in through the QQ app).
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
