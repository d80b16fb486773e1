// Stand-in for the WeChat OpenSDK (sign-in and pay through the WeChat app).
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    /** Turns an Intent the WeChat app started the app with back into a request or response for the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
