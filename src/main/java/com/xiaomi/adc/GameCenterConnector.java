/*
 * Binds to the game-center service and hands its IGameCenterSDK interface to callers through one
 * shared instance, which needs setAppContext2 before first use. getSdk runs connectSdk, which
 * under a class-wide lock either reuses the cached interface or binds, starts an 8-second timeout
 * countdown and blocks on a latch. The handshake in onServiceConnected, run on MiAdc's executor,
 * publishes the interface or fails. UI work goes through a main-looper Handler whose message codes
 * drive the timeout dialog, error toasts, the login-failure dialog and an idle disconnect. Most
 * methods first ask PatchProxy and skip their body when it reports the call as supported.
 */
package com.xiaomi.adc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.IGameCenterSDK;
import com.xiaomi.gamecenter.sdk.IServiceCallback;
import com.xiaomi.gamecenter.sdk.entry.ErrorInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppEntry;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;

/**
 * Implements Handler.Callback so that handler, built with this as its callback, routes each
 * message to handleMessage on the main thread.
 */
public class GameCenterConnector implements Handler.Callback {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String LOG_TAG = "MiAdc";
    /**
     * Created eagerly, and the private constructor keeps it the only instance, so all state below
     * is shared by every caller.
     */
    private static final GameCenterConnector instance = new GameCenterConnector();
    /**
     * Set only after a handshake returns 0, and cleared on disconnect or idle timeout; volatile
     * because it is written on the executor thread and read by callers and the main thread.
     */
    private volatile IGameCenterSDK sdk;
    /**
     * Created lazily by connectSdk on the main looper and null until then, which is why every
     * sender checks it first.
     */
    Handler handler;
    /**
     * Opened by both browser listeners; it ends in "?" so buildQueryString's output is appended
     * directly as its query.
     */
    public static String guildUrl = "https://static.g.mi.com/game/newAct/guildSdk2/index.html?";

    static GameCenterConnector getInstance() {
        return instance;
    }

    /**
     * A fresh latch is made for each bind attempt in connectSdk and counted down once by the
     * handshake's finally block to release the waiting caller.
     */
    private CountDownLatch connectLatch;
    /**
     * Application context from setAppContext2; connectSdk throws IllegalArgumentException while it
     * is null.
     */
    Context appContext;
    private AlertDialog timeoutDialog;
    /**
     * Binder that the remote service calls back into once registCallback succeeds; it accepts no
     * commands and starts activities on the service's behalf.
     */
    IServiceCallback serviceCallback = new IServiceCallback.Stub() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public boolean sendCommand(String command) throws RemoteException {
            // Reports every command as not handled.
            return false;
        }

        @Override
        public final void startActivity(String packageName, String className, Bundle intentBundle)
                throws RemoteException {
            if (PatchProxy.proxy(new Object[]{packageName, className, intentBundle}, this, changeQuickRedirect, false,
                    376, new Class[]{String.class, String.class, Bundle.class}, void.class).isSupported) {
                return;
            }
            AdcLogger.info(LOG_TAG, "startActivity: " + packageName + className);
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            // Uses the class loader that loaded MiAppEntry, so SDK parcelables inside the bundle
            // can be unparceled.
            intentBundle.setClassLoader(MiAppEntry.class.getClassLoader());
            intent.putExtras(intentBundle);
            intent.setClassName(packageName, className);
            Activity payActivity = MiAdc.getPayActivity();
            // Starting from the pay activity keeps the screen in that activity's task; without
            // one, the application context needs FLAG_ACTIVITY_NEW_TASK.
            if (payActivity != null) {
                payActivity.startActivity(intent);
                AdcLogger.info(LOG_TAG, "startActivity  end");
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MiAdc.appContext.startActivity(intent);
                AdcLogger.info(LOG_TAG, "startActivity  in new Task");
            }
        }
    };
    /**
     * Bind callbacks arrive on the main thread, so the connected callback only hands the
     * handshake's remote calls to the executor.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            if (PatchProxy.proxy(new Object[]{className}, this, changeQuickRedirect, false, 377,
                    new Class[]{ComponentName.class}, void.class).isSupported) {
                return;
            }
            // Clears the pending timeout and hides the dialog, then drops the cached interface so
            // the next getSdk binds again.
            dismissTimeoutDialog();
            sdk = null;
            AdcLogger.info(LOG_TAG, "Service DisConnected");
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            if (PatchProxy.proxy(new Object[]{className, service}, this, changeQuickRedirect, false, 378,
                    new Class[]{ComponentName.class, IBinder.class}, void.class).isSupported) {
                return;
            }
            AdcLogger.info(LOG_TAG, "connected");
            dismissTimeoutDialog();
            // Kept in a local until the handshake succeeds; the field is set only on result 0, so
            // callers never see a half-connected interface.
            final IGameCenterSDK sdk = IGameCenterSDK.Stub.asInterface(service);
            //非阻塞，异步处理
            MiAdc.getExecutor().submit(new Runnable() {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public final void run() {
                    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 379, new Class[0],
                            void.class).isSupported) {
                        return;
                    }
                    // -1 if the handshake throws, even after ConnServiceNew returned 0, which the
                    // finally block treats as a failure.
                    int res = -1;
                    try {
                        MiAppInfo.sServiceVerCode = VersionUtil.getServiceVersionCode(appContext);
                        // Result codes as handled here: 0 succeeds; 2 reports the service's last
                        // error, or without one a network-error toast (message 3); any other value
                        // reports the error, or without one the login-failure dialog (message 4).
                        res = sdk.ConnServiceNew(MiAdc.appInfo, "105008");
                        if (res == 0) { // 初始化成功
                            // The callback is registered before the field is published, so a
                            // caller released by the latch finds it already in place.
                            sdk.registCallback(serviceCallback, "105008");
                            GameCenterConnector.this.sdk = sdk;
                        } else if (res == 2) {
                            ErrorInfo info = sdk.getLastConnectError(MiAdc.appId.toString());
                            if (info != null) {
                                showConnectError(info);
                            } else {
                                postNetworkError();
                            }
                        } else {
                            ErrorInfo info = sdk.getLastConnectError(MiAdc.appId.toString());
                            if (info != null) {
                                showConnectError(info);
                            } else {
                                postLoginFailure();
                            }
                        }
                        AdcLogger.info(">>>>", "Service Connected " + res);
                    } catch (Exception e) {
                        res = -1;
                        if (handler != null) {
                            handler.sendEmptyMessage(4);
                        }
                    } finally {
                        // Runs on success, failure and exception alike, so the thread waiting in
                        // connectSdk continues and reads the field.
                        if (connectLatch != null) {
                            connectLatch.countDown();
                        }
                        // A failed handshake unbinds, so the next getSdk binds from scratch.
                        if (res != 0) {
                            unbindFromService();
                        }
                    }
                }
            });
        }
    };

    private GameCenterConnector() {
    }

    /**
     * Callers' entry point; it may block until the bind and handshake finish, and returns null
     * when the service can't be bound or the handshake fails.
     */
    public static IGameCenterSDK getSdk() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 359, new Class[0],
                IGameCenterSDK.class);
        if (result.isSupported) {
            return (IGameCenterSDK) result.result;
        }
        return instance.connectSdk();
    }

    public final void setAppContext2(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 356, new Class[]{Context.class},
                void.class).isSupported) {
            return;
        }
        // Stores the application context rather than the passed one; this must run before the
        // first getSdk, which throws otherwise.
        this.appContext = context.getApplicationContext();
    }

    private IGameCenterSDK connectSdk() {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{(byte) 0}, this, changeQuickRedirect, false, 361,
                new Class[]{boolean.class}, IGameCenterSDK.class);
        if (result.isSupported) {
            return (IGameCenterSDK) result.result;
        }
        // The class-wide lock serialises getSdk callers with the idle disconnect in handleMessage,
        // so only one bind runs at a time and the field isn't cleared mid-call.
        synchronized (GameCenterConnector.class) {
            if (this.handler == null) {
                this.handler = new Handler(Looper.getMainLooper(), this);
            }
            if (this.sdk != null) {
                AdcLogger.info(LOG_TAG, "getSdk");
                // 重新计时，3秒后自动断开
                handler.removeMessages(7);
                handler.sendEmptyMessageDelayed(7, 3000);
                return this.sdk;
            }
            if (appContext == null) {
                throw new IllegalArgumentException("must call " +
                        "SDKConnection.getInstance().setAppContext(Context context);");
            } else {
                // An implicit action restricted to the service package by setPackage;
                // handleMessage builds the same intent for stopService on idle disconnect.
                final Intent intent = new Intent("com.xiaomi.gamecenter.sdk.service");
                intent.setPackage("com.xiaomi.gamecenter.sdk.service");
                startTimeoutCountdown();
                // Made before binding, so a handshake that ends before the wait below still
                // releases it.
                connectLatch = new CountDownLatch(1);
                boolean success = appContext
                        .bindService(intent,
                                serviceConnection, Context.BIND_AUTO_CREATE);
                // When the first bind fails and UpdateCache.isMiCloudInstalled is false, this
                // launches the service package's EntryActivity, from the pay activity when there
                // is one; errors here are printed and ignored.
                if (!success && !UpdateCache.isMiCloudInstalled(appContext)) {
                    Intent explicitIntent = new Intent();
                    final ComponentName entryComponent =
                            new ComponentName("com.xiaomi.gamecenter.sdk.service",
                                    "com.xiaomi.gamecenter.sdk.ui.EntryActivity");
                    try {
                        explicitIntent.setComponent(entryComponent);
                        explicitIntent.setAction("com.xiaomi.gamecenter.sdk.service.START");
                        if (MiAdc.getPayActivity() == null) {
                            explicitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(explicitIntent);
                        } else {
                            MiAdc.getPayActivity().startActivity(explicitIntent);
                        }
                        // Pauses 500 ms, still holding the class lock, before the second bind.
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Binds again whether or not the first attempt succeeded; only this result decides
                // the outcome.
                success = appContext.bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
                // Bind refused: hides the timeout dialog, queues message 5 for the login-failure
                // dialog and returns null without waiting.
                if (!success) {
                    dismissTimeoutDialog();
                    if (handler != null) {
                        AdcLogger.error(LOG_TAG, "service error permission");
                        handler.sendMessage(handler.obtainMessage(5));
                    }
                    return null;
                } else {
                    try {
                        AdcLogger.info(LOG_TAG, "getSdk: start to wait");
                        // Waits with no time limit; the 8-second countdown only shows the timeout
                        // dialog and doesn't release this wait.
                        connectLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AdcLogger.info(LOG_TAG, "getSdk: wait end");
                    // The field is set only by a handshake that returned 0; after a failure the
                    // handshake has already queued its own message, and message 6 adds a
                    // connection-failed toast.
                    if (this.sdk != null) {
                        AdcLogger.info(LOG_TAG, "sdk.ConnService");
                        dismissTimeoutDialog();
                        // 重新计时，3秒后自动断开
                        handler.removeMessages(7);
                        handler.sendEmptyMessageDelayed(7, 3000);
                    } else if (handler != null) {
                        AdcLogger.error(LOG_TAG, "error connect result null");
                        handler.sendEmptyMessage(6);
                    }
                }
            }
        }
        // Either the interface the handshake set, or null after any failure.
        return this.sdk;
    }

    private void unbindFromService() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 364, new Class[0], void.class).isSupported) {
            return;
        }
        appContext.unbindService(serviceConnection);
    }

    // 8秒内未连接成功则显示超时对话框
    private void startTimeoutCountdown() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 365, new Class[0], void.class).isSupported) {
            return;
        }
        // Does nothing while handler is null; connectSdk creates it before calling here.
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(1), 8000L);
        }
    }

    public final void dismissTimeoutDialog() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 366, new Class[0], void.class).isSupported) {
            return;
        }
        // Drops a pending show message and queues message 2 at the front, so the dialog closes
        // before any other queued UI message runs.
        if (this.handler != null) {
            this.handler.removeMessages(1);
            this.handler.sendMessageAtFrontOfQueue(handler.obtainMessage(2));
        }

    }

    /**
     * Hands the ErrorInfo to the main thread as message 8, whose toast shows its code and message.
     */
    public final void showConnectError(ErrorInfo errorInfo) {
        if (PatchProxy.proxy(new Object[]{errorInfo}, this, changeQuickRedirect, false, 369, new Class[]{ErrorInfo.class},
                void.class).isSupported) {
            return;
        }
        if (handler != null) {
            Message message = new Message();
            message.what = 8;
            message.obj = errorInfo;
            handler.sendMessage(message);
        }
    }

    /**
     * Runs on the main looper. Returning false also lets Handler's own handleMessage run, which
     * does nothing for this plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{msg}, this, changeQuickRedirect, false, 370,
                new Class[]{Message.class}, boolean.class);
        if (result.isSupported) {
            return (Boolean) result.result;
        }
        switch (msg.what) {
            case 1: //显示客户端超时
                showTimeoutDialog();
                break;
            case 2:
                // Dismisses only when a patch doesn't take over this step and the dialog exists
                // and is showing.
                if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 373, new Class[0],
                        void.class).isSupported
                        && this.timeoutDialog != null && this.timeoutDialog.isShowing()) {
                    this.timeoutDialog.dismiss();
                }
                break;
            case 3:
                Toast.makeText(MiAdc.appContext, "网络错误，无法登录，请检查网络设置",
                        Toast.LENGTH_LONG).show();
                break;
            // Messages 4 and 5 both open the login-failure dialog; 4 comes from a failed
            // handshake, 5 from a refused bind.
            case 4:
                showLoginFailure();
                break;
            case 5:
                showLoginFailure();
                break;
            case 6:
                Toast.makeText(MiAdc.appContext, "《游戏服务》连接失败，无法登录，请重试",
                        Toast.LENGTH_LONG).show();
                break;
            // Idle disconnect: under the same lock as connectSdk it clears pending messages,
            // unbinds, unregisters the callback, stops the service and drops the cached interface;
            // unbind and unregister failures are ignored so the rest still runs.
            case 7:
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 363, new Class[0],
                        void.class).isSupported) {
                    break;
                }
                synchronized (GameCenterConnector.class) {
                    if (this.sdk != null) {
                        // Passing null removes every pending message, so any queued timeout or
                        // error UI is cancelled too.
                        handler.removeCallbacksAndMessages(null);
                        try {
                            appContext.unbindService(serviceConnection);
                        } catch (Throwable e) {
                        }
                        try {
                            sdk.unregistCallBack(serviceCallback, "105008");
                        } catch (RemoteException re) {
                        }
                        Intent intent = new Intent("com.xiaomi.gamecenter.sdk.service");
                        intent.setPackage("com.xiaomi.gamecenter.sdk.service");
                        boolean stopped = appContext.stopService(intent);
                        this.sdk = null;
                        AdcLogger.info(">>>>", "disconnect:" + stopped);
                    }
                }
                break;
            case 8:
                try {
                    // A missing or wrong msg.obj throws here and is swallowed, so no toast shows.
                    ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                    Toast.makeText(MiAdc.appContext, "《游戏服务》连接失败，"
                                    + "错误代码：" + errorInfo.getErrorCode() + "," + errorInfo
                                    .getMsg(),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                break;
        }
        return false;
    }

    /**
     * Needs the pay activity as the dialog's window owner; without one nothing is shown.
     */
    private void showLoginFailure() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 374, new Class[0], void.class).isSupported) {
            return;
        }
        Activity activity = MiAdc.getPayActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout =
                    inflater
                            .inflate(ResourceHelper.getLayoutId(activity, "mi_adc_dialog_login_failure"), null);
            Button btnLeft = layout.findViewById(ResourceHelper.getViewId(activity, "btn_left"));
            Button btnRight =
                    layout.findViewById(ResourceHelper.getViewId(activity, "btn_right"));

            final AlertDialog dialog = builder.create();
            // show() comes before setContentView because AlertDialog installs its own content when
            // first shown, which would replace a layout set earlier.
            dialog.show();
            dialog.getWindow().setContentView(layout);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // Back presses and outside touches don't close it; the left button restarts the app
            // and dismisses it, and the right one opens guildUrl in a browser.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            btnLeft.setOnClickListener(new LoginFailureRestartListener(this, activity, dialog));
            btnRight.setOnClickListener(new FailureOpenBrowserListener(this));
        }
    }

    /**
     * Callable from the executor thread; the dialog itself is built on the main thread by message
     * 4.
     */
    private void postLoginFailure() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 368, new Class[0], void.class).isSupported) {
            return;
        }
        if (handler != null) {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Queues message 3, the long network-error toast.
     */
    private void postNetworkError() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 367, new Class[0], void.class).isSupported) {
            return;
        }
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    private void showTimeoutDialog() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 371, new Class[0], void.class).isSupported) {
            return;
        }
        // Built once for the pay activity and reused, so later timeouts reshow the same dialog;
        // a new pay activity gets a new one. With no pay activity nothing is built, and the next
        // timeout tries again.
        if (this.timeoutDialog == null || this.timeoutDialog.getOwnerActivity() != MiAdc.getPayActivity()) {
            AdcLogger.error(LOG_TAG, "show time out alert dialog");
            Activity activity = MiAdc.getPayActivity();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View layout = inflater
                        .inflate(ResourceHelper.getLayoutId(activity, "mi_adc_login_time_out"), null);
                Button btnClose = layout.findViewById(ResourceHelper.getViewId(activity, "btn_close"));
                Button btnLeft = layout.findViewById(ResourceHelper.getViewId(activity, "btn_left"));
                Button btnRight = layout.findViewById(ResourceHelper.getViewId(activity, "btn_right"));

                this.timeoutDialog = builder.create();
                // The owner recorded here is what the reuse check above compares against the
                // current pay activity.
                this.timeoutDialog.setOwnerActivity(activity);
                this.timeoutDialog.show();
                this.timeoutDialog.getWindow().setContentView(layout);
                this.timeoutDialog.getWindow().setGravity(Gravity.CENTER);
                this.timeoutDialog.setCancelable(false);
                this.timeoutDialog.setCanceledOnTouchOutside(false);

                btnClose.setOnClickListener(new TimeoutCloseListener(this, this.timeoutDialog));
                btnLeft.setOnClickListener(new TimeoutLeftListener(this, this.timeoutDialog));
                btnRight.setOnClickListener(new TimeoutOpenBrowserListener(this));
            }
        } else if (!this.timeoutDialog.isShowing()) {
            this.timeoutDialog.show();
        }
    }

    /**
     * Builds the query appended to guildUrl: serviceVersion, ua, brand, androidApiLevel,
     * systemVersion, model, manufacturer and device, in that order. Text values are form-encoded
     * in UTF-8, so a brand of "A B" becomes "A+B", while the two numbers go in raw, e.g.
     * "&androidApiLevel=30". If anything throws, the string built up to that point is returned.
     */
    public static String buildQueryString(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 372,
                new Class[]{Context.class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("serviceVersion=");
            builder.append(MiAdc.serviceVersionCode);
            builder.append("&ua=");
            builder.append(URLEncoder.encode(DeviceInfo.getUserAgent(context), "utf-8"));
            builder.append("&brand=");
            builder.append(URLEncoder.encode(Build.BRAND, "utf-8"));
            builder.append("&androidApiLevel=");
            builder.append(Build.VERSION.SDK_INT);
            builder.append("&systemVersion=");
            builder.append(URLEncoder.encode(Build.VERSION.RELEASE, "utf-8"));
            builder.append("&model=");
            builder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
            builder.append("&manufacturer=");
            builder.append(URLEncoder.encode(Build.MANUFACTURER, "utf-8"));
            builder.append("&device=");
            builder.append(URLEncoder.encode(Build.DEVICE, "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
}
