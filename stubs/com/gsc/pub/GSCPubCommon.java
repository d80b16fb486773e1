// Stand-in for the bilibili game SDK (GSC), sign-in and billing. It keeps the state the calls give it:
// init succeeds with an activity; login signs in a local account; isLogin, getUserInfo, isRealNameAuth,
// accountProtect and logout follow that account; pay answers unpaid (the user leaves the cashier).
package com.gsc.pub;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.bsgamesdk.android.callbacklistener.AccountCallBackListener;
import com.bsgamesdk.android.callbacklistener.BSGameSdkError;
import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;
import com.bsgamesdk.android.callbacklistener.OrderCallbackListener;

import java.util.UUID;

/**
 * Keeps one shared instance whose fields carry state from call to call: login fails with code 1001
 * until init has stored a non-null appId, and each login replaces the account with a new one whose
 * uid counts up from 1. Listeners get copies of that account's Bundle. Every answer goes straight
 * to the listener on the calling thread, before the method returns.
 */
public class GSCPubCommon {

    static final int NOT_INIT = 1001, NOT_LOGGED_IN = 1002, PAY_CANCELED = 1003;
    private static final GSCPubCommon instance = new GSCPubCommon();

    private String merchantId, appId, serverId;
    private AccountCallBackListener accountListener;
    private Bundle account;
    private int accounts;
    private String zone, role;
    private boolean heart;

    public static GSCPubCommon getInstance() {
        return instance;
    }

    public void init(Activity activity, String merchantId, String appId, String serverId, String appKey,
                     InitCallbackListener listener, ExitCallbackListener exitListener) {
        if (activity == null) {
            listener.onFailed();
            return;
        }
        this.merchantId = merchantId;
        this.appId = appId;
        this.serverId = serverId;
        listener.onSuccess();
    }

    public void setAccountListener(AccountCallBackListener listener) {
        accountListener = listener;
    }

    /** Signs in a new local account. */
    public void login(CallbackListener listener) {
        if (appId == null) {
            listener.onFailed(new BSGameSdkError(NOT_INIT, "sdk not initialized"));
            return;
        }
        int uid = ++accounts;
        account = new Bundle();
        account.putString("uid", String.valueOf(uid));
        account.putString("username", "player" + uid);
        account.putString("nickname", "Player " + uid);
        account.putString("access_token", UUID.randomUUID().toString());
        account.putString("refresh_token", UUID.randomUUID().toString());
        account.putString("expire_times", String.valueOf(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        account.putString("last_login_time", String.valueOf(System.currentTimeMillis()));
        account.putString("avatar", "");
        account.putString("s_avatar", "");
        listener.onSuccess(new Bundle(account));
    }

    public void isLogin(CallbackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("logined", account != null);
        listener.onSuccess(bundle);
    }

    public void getUserInfo(CallbackListener listener) {
        if (account == null) {
            listener.onFailed(new BSGameSdkError(NOT_LOGGED_IN, "not logged in"));
        } else {
            listener.onSuccess(new Bundle(account));
        }
    }

    public void isRealNameAuth(CallbackListener listener) {
        if (account == null) {
            listener.onFailed(new BSGameSdkError(NOT_LOGGED_IN, "not logged in"));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRealNameAuth", false);
        listener.onSuccess(bundle);
    }

    public void accountProtect(CallbackListener listener) {
        if (account == null) {
            listener.onFailed(new BSGameSdkError(NOT_LOGGED_IN, "not logged in"));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("result", "uid " + account.getString("uid") + " not protected");
        listener.onSuccess(bundle);
    }

    public void logout(CallbackListener listener) {
        if (account == null) {
            listener.onFailed(new BSGameSdkError(NOT_LOGGED_IN, "not logged in"));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("tips", account.getString("username") + " logged out");
        account = null;
        listener.onSuccess(bundle);
    }

    /** Unpaid: the user leaves the cashier. */
    public void pay(long amount, String productOrderNo, String productName, String productDesc, int count,
                    int exchange, String notifyUrl, String roleId, String roleName, String subject, String ext,
                    String zoneName, OrderCallbackListener listener) {
        if (account == null) {
            listener.onFailed(productOrderNo, new BSGameSdkError(NOT_LOGGED_IN, "not logged in"));
        } else {
            listener.onFailed(productOrderNo, new BSGameSdkError(PAY_CANCELED, "payment canceled"));
        }
    }

    public void notifyZone(String serverId, String serverName, String roleId, String roleName) {
        zone = serverId + " " + serverName;
        role = roleId + " " + roleName;
    }

    public void createRole(String roleId, String roleName) {
        role = roleId + " " + roleName;
    }

    public void startHeart(Activity activity) {
        heart = true;
    }

    public void stopHeart(Activity activity) {
        heart = false;
    }

    public String getSdkType() {
        return "1";
    }

    public String getChannelId(Context context) {
        return "1";
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public void exit(ExitCallbackListener listener) {
        listener.onExit();
    }

    public void showAgreementWithLicence(CallbackListener listener) {
        listener.onSuccess(new Bundle());
    }

    public void showAgreementWithPrivacy(CallbackListener listener) {
        listener.onSuccess(new Bundle());
    }

    /** The user passes the captcha. */
    public void showGeetestView(CallbackListener listener) {
        String challenge = UUID.randomUUID().toString().replace("-", "");
        Bundle bundle = new Bundle();
        bundle.putString("captcha_type", "slide");
        bundle.putString("challenge", challenge);
        bundle.putString("validate", Integer.toHexString(challenge.hashCode()));
        bundle.putString("seccode", Integer.toHexString(challenge.hashCode()) + "|done");
        bundle.putString("gt_user_id", account == null ? "" : account.getString("uid"));
        listener.onSuccess(bundle);
    }
}
