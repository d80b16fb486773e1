// Stand-in for the WeChat OpenSDK (sign-in and pay through the WeChat app).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
