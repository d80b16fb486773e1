// Stand-in for the Tencent QQ open SDK (sign-in through the QQ app). The session is what was set;
// login asks the QQ app (package com.tencent.mobileqq) for a result with REQUEST_LOGIN, and the
// result Intent it answers with (extras access_token, expires_in, openid; or error_code, error_msg,
// error_detail; or RESULT_CANCELED) is turned into what the listener gets by onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static boolean permissionGranted;

    private final String appId;
    private String accessToken;
    private long expiresAt;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
    }

    /** Starts the QQ app's login for a result; the result comes back to the activity's onActivityResult. */
    public void login(Activity activity, String scope, IUiListener listener) {
        if (!permissionGranted) {
            listener.onError(new UiError(-1, "the user has not granted the privacy permission", null));
            return;
        }
        Intent intent = new Intent("com.tencent.mobileqq.LOGIN").setClassName(QQ_PACKAGE, QQLoginScreen.class.getName())
                .putExtra("app_id", appId).putExtra("scope", scope);
        activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAt = 0;
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** expiresIn: seconds from now. */
    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    /** Hands the QQ app's login result to the listener; false if the result is not a login's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN && requestCode != Constants.REQUEST_APPBAR) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error_code")) {
            listener.onError(new UiError(data.getIntExtra("error_code", -1),
                    data.getStringExtra("error_msg"), data.getStringExtra("error_detail")));
        } else {
            try {
                JSONObject response = new JSONObject();
                for (String key : new String[] {"access_token", "expires_in", "openid"}) {
                    response.put(key, data.getStringExtra(key));
                }
                listener.onComplete(response);
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage(), null));
            }
        }
        return true;
    }
}
