// Stand-in for the Tencent QQ open SDK (sign-in through the QQ app).
package com.tencent.connect.common;

public class Constants {

    /** The request code of the QQ app's login, answered through onActivityResult. */
    public static final int REQUEST_LOGIN = 1001;
    public static final int REQUEST_APPBAR = 1002;
}
