/*
 * Runs one in-app purchase. On each resume that has not already started a flow, it opens a new
 * report session and log file. It then either creates the order at once when a cached account is
 * ready or shows an OAuth login page first. A login code is exchanged on MiAdc's executor, and
 * createOrder then shows a blocking dialog and runs StartPaymentTask on the same executor to call
 * MiAdc.startPayment. Failures go through onFailed, which takes the pay listener for callbackId
 * out of PayListenerRegistry, reports the error, tells the listener and finishes. Most methods
 * first ask PatchProxy.proxy and return early when its result isSupported.
 */
package com.xiaomi.adc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.wali.gamecenter.report.ReportType;
import com.xiaomi.adc.log.LogCache;
import com.xiaomi.adc.log.LogSession;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class MiAdcContainerActivity extends Activity {
    /**
     * Passed to the PatchProxy.proxy calls in this class's own methods; each inner class declares
     * its own field of the same name.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Purchase details from the launching intent's buyInfo extra, passed unchanged to
     * MiAdc.startPayment.
     */
    private MiBuyInfo buyInfo;
    /**
     * Set once showLoginPage runs; while it is non-null, onResume will not start the flow again.
     */
    private OauthLoginFragment loginFragment;
    /**
     * Key of this purchase's listener in PayListenerRegistry, read from the callback extra with -1
     * when absent; onActivityResult resets it to -1.
     */
    long callbackId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PatchProxy.proxy(new Object[]{savedInstanceState}, this, changeQuickRedirect, false, 174, new Class[]{Bundle.class}, Void.TYPE).isSupported) {
            return;
        }
        super.onCreate(savedInstanceState);
        // No flow starts here; onResume, which follows onCreate, chooses between the login page
        // and order creation.
        buyInfo = getIntent().getParcelableExtra("buyInfo");
        callbackId = getIntent().getLongExtra("callback", -1);
    }

    private void showLoginPage() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 175, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        Bundle args = new Bundle();
        // A new nonce for each login page; it is sent as the state query parameter and also stored
        // under _state in the fragment arguments.
        String state = NonceUtil.generate();
        String encoded = "http://game.example/oauthcallback/oauth";
        // If UTF-8 encoding throws, the unencoded redirect URI assigned above is used as is.
        try {
            encoded = URLEncoder.encode("http://game.example/oauthcallback/oauth", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The fragment reads the authorize URL from the _url argument; response_type=code asks for
        // an authorization code, which comes back through onSuccess.
        args.putString("_url", "https://account.example/oauth2/authorize" +
                "?client_id=YOUR_CLIENT_ID&response_type=code&" +
                "scope=1 3&" +
                "redirect_uri=" + encoded + "&" +
                "state=" + state);
        args.putString("_state", state);
        loginFragment = new OauthLoginFragment();
        loginFragment.setArguments(args);
        // Turns the fragment's outcome into either onFailed or a login followed by createOrder.
        loginFragment.callback = new UpdateCallback() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onError(String message) {
                if (PatchProxy.proxy(new Object[]{message}, this, changeQuickRedirect, false, 187, new Class[]{String.class}, Void.TYPE).isSupported) {
                    return;
                }
                // Login page errors are wrapped with code 102003 and the fragment's own message.
                onFailed(102003, message);
            }

            @Override
            public void onCancel() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 188, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                // A cancelled login is reported as code 4509.
                onFailed(4509, "mi oauth login canceled");
            }

            @Override
            public void onSuccess(final String code) {
                if (PatchProxy.proxy(new Object[]{code, null, null, null}, this, changeQuickRedirect, false, 189, new Class[]{String.class, String.class, String.class, String.class}, Void.TYPE).isSupported) {
                    return;
                }
                // XmLogin.login returns its AdcResult synchronously, so it runs on MiAdc's
                // executor; onFailed and createOrder each post their own work back to the UI
                // thread.
                MiAdc.getExecutor().submit(new Runnable() {
                    public static ChangeQuickRedirect changeQuickRedirect;

                    @Override
                    public void run() {
                        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 190, new Class[0], Void.TYPE).isSupported) {
                            return;
                        }
                        AdcResult res = XmLogin.login(MiAdcContainerActivity.this, MiAdc.appId, code);
                        if (res.hasError()) {
                            onFailed(res.error);
                            return;
                        }
                        // Both login reports are sent only after a result without error, and
                        // before order creation starts.
                        ReportManager.getInstance().report(ReportType.LOGIN, 4508);
                        ReportManager.getInstance().report(ReportType.LOGIN, 20);
                        createOrder();
                    }
                });
            }
        };
        // These entry reports are sent before the fragment is added, so they come before any
        // report from the callback.
        ReportManager.getInstance().report(ReportType.LOGIN, 1);
        ReportManager.getInstance().report(ReportType.LOGIN, 4507);
        // commitAllowingStateLoss lets the transaction go through even after the activity's state
        // was saved, where commit would throw; the fragment fills the activity's content view.
        getFragmentManager().beginTransaction().add(android.R.id.content,
                loginFragment, "LoginWebView").commitAllowingStateLoss();
    }

    /**
     * Can be called from any thread, because the work is posted to the UI thread; there the
     * listener is taken out of the registry, the error is reported, and the activity finishes.
     */
    private void onFailed(final int code, final String message) {
        if (PatchProxy.proxy(new Object[]{code, message}, this, changeQuickRedirect, false, 176, new Class[]{Integer.TYPE, String.class}, Void.TYPE).isSupported) {
            return;
        }
        runOnUiThread(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 191, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                // The listener is removed through unregister before it is called; when that
                // returns null, only the report and finish happen.
                final MiAdcPayResultListener listener = PayListenerRegistry.unregister(callbackId);
                final MiAdcError err = new MiAdcError(code, message);
                ReportManager.getInstance().report(err);
                if (listener != null) {
                    AdcLogger.error("MiAdc", "PayResultFailed:" + err);
                    listener.onPayFailed(err);
                }
                // The activity finishes whether or not a listener was found.
                finish();
            }
        });
    }

    /**
     * Takes the same steps as the code-and-message overload, but reports and passes on the given
     * error object unchanged.
     */
    private void onFailed(MiAdcError error) {
        if (PatchProxy.proxy(new Object[]{error}, this, changeQuickRedirect, false, 177, new Class[]{MiAdcError.class}, Void.TYPE).isSupported) {
            return;
        }
        runOnUiThread(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 192, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                final MiAdcPayResultListener listener = PayListenerRegistry.unregister(callbackId);
                final MiAdcError err = error;
                ReportManager.getInstance().report(err);
                if (listener != null) {
                    AdcLogger.error("MiAdc", "PayResultFailed:" + err);
                    listener.onPayFailed(err);
                }
                finish();
            }
        });
    }

    private void createOrder() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 178, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        // Order creation can start from the executor thread (after login or the wait dialog) or
        // from onResume, so the dialog work is posted to the UI thread.
        ReportManager.getInstance().report(110);
        runOnUiThread(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 193, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                // The user cannot cancel this dialog. StartPaymentTask dismisses it when payment
                // returns, and onActivityResult or onDestroy dismiss it if it is still showing.
                // Once the field is set, it also stops onResume from restarting the flow.
                dialog = new AlertDialog.Builder(MiAdcContainerActivity.this)
                        .setCancelable(false).create();
                dialog.setMessage("正在创建订单");
                dialog.show();

                // payTask is kept so StartPaymentTask can clear it, and payFuture is kept for the
                // submitted work.
                payTask = new StartPaymentTask();
                payFuture = MiAdc.getExecutor().submit(payTask);
            }
        });
    }

    /**
     * Non-null from the first createOrder onward; read by StartPaymentTask, onResume,
     * onActivityResult and onDestroy.
     */
    AlertDialog dialog;
    /**
     * Holds the submitted StartPaymentTask's future until the task completes without being
     * cancelled, when the task sets it back to null.
     */
    private Future<Boolean> payFuture;

    @Override
    public void onResume() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 179, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        super.onResume();
        // A resume after the login page or order dialog has been created, for example when
        // returning from another screen, must not start a second flow, session or log file.
        if (loginFragment != null || dialog != null) {
            return;
        }
        // start a new report session
        ReportManager reportManager = ReportManager.getInstance();
        // Unless the proxy is supported, each flow gets a new session id: the MD5 hex of a random
        // UUID string's bytes.
        if (!PatchProxy.proxy(new Object[0], reportManager, ReportManager.changeQuickRedirect, false, 319, new Class[0], Void.TYPE).isSupported) {
            reportManager.sessionId = Md5Util.md5Hex(UUID.randomUUID().toString().getBytes());
        }
        // open a log file for this session under <logDir>/<appId>/adc_pay
        LogCache logCache = LogCache.getInstance();
        String appId = Long.toString(MiAdc.appId.longValue());
        String sessionId = ReportManager.getInstance().sessionId;
        // A log session is opened only when LogCache is enabled and its proxy check is not
        // supported.
        if (!PatchProxy.proxy(new Object[]{appId, "adc_pay", sessionId}, logCache, LogCache.changeQuickRedirect, false, 568, new Class[]{String.class, String.class, String.class}, Void.TYPE).isSupported && logCache.enabled) {
            // The log path is <baseDir>/<appId>/adc_pay/<nonce>.log, unless a proxy result
            // supplies the whole path or the directory.
            PatchProxyResult pathResult = PatchProxy.proxy(new Object[]{appId, "adc_pay"}, logCache, LogCache.changeQuickRedirect, false, 574, new Class[]{String.class, String.class}, String.class);
            String logPath;
            if (pathResult.isSupported) {
                logPath = (String) pathResult.result;
            } else {
                StringBuilder builder = new StringBuilder();
                PatchProxyResult dirResult = PatchProxy.proxy(new Object[]{appId, "adc_pay"}, logCache, LogCache.changeQuickRedirect, false, 573, new Class[]{String.class, String.class}, String.class);
                String logDir;
                if (dirResult.isSupported) {
                    logDir = (String) dirResult.result;
                } else {
                    // The directory is created along with its parents when missing; for example,
                    // appId 12345 gives <baseDir>/12345/adc_pay.
                    logDir = logCache.baseDir + File.separator + appId + File.separator + "adc_pay";
                    File dir = new File(logDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                logPath = builder.append(logDir).append(File.separator).append(NonceUtil.generate()).append(".log").toString();
            }
            // The session is stored in LogCache.sessions under the key for appId and adc_pay, and
            // then run on LogCache's executor.
            LogSession writer = new LogSession(logPath, sessionId);
            logCache.sessions.put(logCache.buildKey(appId, "adc_pay"), writer);
            logCache.executor.execute(writer);
        }
        // With a ready cached account no login page is needed; otherwise showLoginPage starts
        // OAuth.
        if (UpdateCache.getInstance().isReady()) {
            AdcLogger.debug("MiAdc", "cached account : " + UpdateCache.getInstance().localInfo.accountId
                    + ": " + UpdateCache.getInstance().localInfo.accountName);
            // When isMiCloudInstalled is true, the order is created at once; when false, the user
            // first chooses in the wait dialog between keeping the cached account and switching.
            if (UpdateCache.isMiCloudInstalled(this)) {
                createOrder();
            } else {
                NoticeDialog.showLoginWaitDialog(this, new NoticeCallback() {
                    public static ChangeQuickRedirect changeQuickRedirect;

                    @Override
                    public void onResult(final boolean switchAccount) {
                        if (PatchProxy.proxy(new Object[]{switchAccount ? (byte) 1 : (byte) 0}, this, changeQuickRedirect, false, 194, new Class[]{boolean.class}, Void.TYPE).isSupported) {
                            return;
                        }
                        MiAdc.getExecutor().execute(new Runnable() {
                            public static ChangeQuickRedirect changeQuickRedirect;

                            @Override
                            public void run() {
                                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 195, new Class[0], Void.TYPE).isSupported) {
                                    return;
                                }
                                // Switching clears the cached account off the UI thread, then
                                // shows the login page on the UI thread, because showLoginPage
                                // commits a fragment transaction.
                                if (switchAccount) {
                                    UpdateCache.getInstance().clear(MiAdcContainerActivity.this);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoginPage();
                                        }
                                    });
                                } else {
                                    // Keeping the account goes straight to order creation;
                                    // createOrder posts its own UI work.
                                    createOrder();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            showLoginPage();
        }
    }

    @Override
    public void finish() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 180, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        super.finish();
    }

    private StartPaymentTask payTask;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PatchProxy.proxy(new Object[]{requestCode, resultCode, data}, this, changeQuickRedirect, false, 181, new Class[]{Integer.TYPE, Integer.TYPE, Intent.class}, Void.TYPE).isSupported) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 99999 ends the flow: the listener is removed and callbackId becomes -1, so
        // onDestroy checks the registry for -1 rather than the old id.
        if (requestCode == 99999) {
            PayListenerRegistry.unregister(callbackId);
            callbackId = -1;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 182, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        super.onDestroy();
        // Reached when no earlier path has removed the listener for callbackId; the dialog is
        // dismissed and the listener receives failure 103010.
        if (PayListenerRegistry.contains(callbackId)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            MiAdcPayResultListener listener = PayListenerRegistry.unregister(callbackId);
            if (listener != null) {
                final String msg = "MiAdcContainerActivity";
                AdcLogger.error("MiAdc", "PayResultFailed: " + msg + " " + 103010);
                listener.onPayFailed(new MiAdcError(103010, msg + " payment page destroyed"));
            }
        }
    }

    /**
     * Runs MiAdc.startPayment on the executor. It returns true once the outcome is posted to the
     * UI thread, or false when cancelled has been set in the meantime.
     */
    public final class StartPaymentTask implements Callable {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Checked only after startPayment returns; when true, the task returns false without
         * clearing the fields, dismissing the dialog or reporting.
         */
        boolean cancelled = false;

        private StartPaymentTask() {
        }

        @Override
        public Object call() throws Exception {
            // Two proxy checks, one for the Object signature and one for Boolean, come before the
            // work; either supported result is returned directly.
            PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 197, new Class[0], Object.class);
            if (result.isSupported) {
                return result.result;
            }
            PatchProxyResult typedResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 196, new Class[0], Boolean.class);
            if (typedResult.isSupported) {
                return (Boolean) typedResult.result;
            }
            AdcLogger.error("MiAdc", "start pay");
            // startPayment blocks this executor thread; the listener is only read here, not
            // removed, so it stays registered while payment runs.
            final AdcResult<Boolean> payResult = MiAdc.startPayment(MiAdcContainerActivity.this,
                    buyInfo, PayListenerRegistry.get(callbackId));
            AdcLogger.error("MiAdc", "pay end");
            if (cancelled) {
                return false;
            }
            // Clearing these fields marks the task as done before its UI work is posted.
            payTask = null;
            payFuture = null;

            runOnUiThread(new Runnable() {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public void run() {
                    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 198, new Class[0], Void.TYPE).isSupported) {
                        return;
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // On success nothing more happens here: the activity stays open with the
                    // listener still registered, and onActivityResult or onDestroy end the flow.
                    if (payResult.hasError()) {
                        final MiAdcPayResultListener listener = PayListenerRegistry.unregister(callbackId);
                        if (listener != null) {
                            AdcLogger.error("MiAdc", "PayResultFailed:" + payResult.error);
                            // This runnable already runs on the UI thread, and
                            // Activity.runOnUiThread runs an action at once in that case, so
                            // onPayFailed is called before finish.
                            runOnUiThread(new Runnable() {
                                public static ChangeQuickRedirect changeQuickRedirect;

                                @Override
                                public void run() {
                                    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 199, new Class[0], Void.TYPE).isSupported) {
                                        return;
                                    }
                                    listener.onPayFailed(payResult.error);
                                }
                            });
                        }
                        finish();
                    }
                }
            });
            return true;
        }
    }
}
