// Stand-in for the WeChat OpenSDK (sign-in and pay through the WeChat app).
package com.tencent.mm.opensdk.constants;

public class ConstantsAPI {

    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
    public static final int COMMAND_PAY_BY_WX = 5;
}
