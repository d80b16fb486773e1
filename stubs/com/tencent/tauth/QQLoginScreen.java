// Stand-in for the QQ app's login screen (a sign-in service): it signs the user in and answers the
// login with a new token and openid, the way the QQ app answers the SDK.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QQLoginScreen extends Activity {

    private static int signIns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int n = ++signIns;
        setResult(RESULT_OK, new Intent().putExtra("access_token", "qq-token-" + n)
                .putExtra("expires_in", "7776000").putExtra("openid", "qq-openid-" + n));
        finish();
    }
}
