// Stand-in for the WeChat OpenSDK (sign-in and pay through the WeChat app).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    /** 0: done; otherwise the WeChat app's error (such as the user denying). */
    public int errCode;

    public abstract int getType();
}
