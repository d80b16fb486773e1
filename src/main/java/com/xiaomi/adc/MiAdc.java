/*
 * Starts the SDK, records the user's privacy consent, and runs payments, all through static state
 * and a shared thread pool. init2 must run first: it stores the context, app id and key that later
 * steps read, and once appContext is set, later init2 calls do nothing. acceptUserPrivacy then
 * sets privacyAccepted, loads a cached device-bound account and the OAID in the background, sends
 * an open report, and registers lifecycle callbacks that track the foreground activity and re-show
 * a blocking fault notice. It also asks the server for that notice. pay needs that consent, the
 * payment permission and no payment in flight, may show an upgrade dialog, and then lets
 * runPayRemoteOrLocal choose the bound service or a local container screen. Nearly every method
 * first asks PatchProxy whether to skip its own body.
 */
package com.xiaomi.adc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wali.gamecenter.report.ReportType;
import com.wali.gamecenter.report.model.Bid522Report;
import com.wali.gamecenter.report.model.EXT;
import com.xiaomi.adc.SdkInitResponse.CrashNotice;
import com.xiaomi.adc.log.LogCache;
import com.xiaomi.gamecenter.channel.v1reader.ChannelUtil;
import com.xiaomi.gamecenter.sdk.IGameCenterSDK;
import com.xiaomi.gamecenter.sdk.ScreenOrientation;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.MiPatchManager;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;
import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.onetrack.OnMainThreadException;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the SDK state is shared process-wide and every screen and background
 * task reads the same fields.
 */
public class MiAdc {

    /**
     * Every method here passes this to PatchProxy.proxy, and most anonymous classes pass their own
     * field of the same name; when the call reports isSupported, the method returns at once, or
     * returns the proxy's result, instead of running its own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    public static final String TAG = "MiAdc";
    /**
     * 使用{@link #acceptUserPrivacy(Activity)} 方法之后保存的 SharePreference 文件名
     */
    public static final String ACCEPT_USER_PRIVACY_SP = "accept_user_privacy_sp";
    /**
     * The background task submitted at the end of acceptUserPrivacy writes true under this key
     * with commit(). That write happens on the executor, so the value may not be on disk yet when
     * acceptUserPrivacy returns.
     */
    public static final String ACCEPT_USER_PRIVACY_KEY = "accept_user_privacy_key";
    /**
     * Set once by init2, and a non-null value is what turns later init2 calls into no-ops. The
     * consent task reads shared preferences and the package name through it, so init2 must have
     * run before acceptUserPrivacy.
     */
    public static Context appContext;
    /**
     * Stored by init2 and sent with the open report, the patch manager setup, the crash-notice
     * request and order creation.
     */
    public static Long appId;
    /**
     * Must be non-null by the time acceptUserPrivacy's background task runs, because that task
     * calls appKey.toString().
     */
    private static Long appKey;
    /**
     * Built by init2 with vertical orientation, the SDK version name and the game's own version
     * name from AppHelper.
     */
    public static MiAppInfo appInfo;
    /**
     * Compared with the updater's versionNumber when the user taps continue in the upgrade dialog.
     * TextUtils.equals treats two nulls as equal and null against a non-null value as different.
     */
    public static String serviceVersionName;
    /**
     * Re-read from VersionUtil before each remote-or-local choice and when the upgrade dialog's
     * continue button is tapped. A value below 7000500 sends payment to the local container.
     */
    public static long serviceVersionCode;
    /**
     * Created lazily by getExecutor as a cached thread pool and shared by the consent,
     * crash-notice, upgrade-check and remote-pay tasks.
     */
    private static ExecutorService executor;
    /**
     * Keeps payments from overlapping. pay sets it before queuing any work, and only the wrapping
     * listener's success or failure callback clears it. A pay call made while it is true returns
     * without ever calling its listener.
     */
    private static boolean payInProgress;
    /**
     * Kept in memory only. The first acceptUserPrivacy call sets it, so repeat calls return at
     * once. init2 hands its current value to the tracking helper, and pay throws while it is
     * false.
     */
    private static boolean privacyAccepted;
    /**
     * Held weakly so the SDK does not keep a finished activity alive; getPayActivity returns null
     * once it has been collected.
     */
    public static WeakReference<Activity> payActivity;
    /**
     * Replaced on every resume by the lifecycle callbacks. The crash-notice task reads it to find
     * an activity that can show the notice.
     */
    public static WeakReference<Activity> foregroundActivity;
    /**
     * Stays null until the server returns a blocking notice and an activity is available to show
     * it. After that, resuming any other activity reopens the notice screen.
     */
    static CrashNotice crashNotice;

    /**
     * Public alias that forwards straight to init2 with the same arguments.
     */
    @Deprecated
    public static void manualInit(Context context, Long appId, Long appKey){
        init2(context,appId,appKey);
    }

    /**
     * Runs once per process: once appContext is set, later calls return even if they pass
     * different ids. appId and appKey must both be non-null, because toString is called on each.
     */
    static void init2(Context context, Long appId, Long appKey){
        if(PatchProxy.proxy(new Object[]{context, appId, appKey}, null, changeQuickRedirect, true, 128, new Class[]{Context.class, Long.class, Long.class}, Void.TYPE).isSupported) {
            return;
        }

        if (appContext != null) {
            return;
        }

        MiAdc.appContext = context;
        // Config is initialised right after the context is stored and before anything else here
        // reads a host from it.
        Config.init(context);
        MiAdc.appId = appId;
        MiAdc.appKey = appKey;

        appInfo = new MiAppInfo();
        appInfo.setAppId(appId.toString());
        appInfo.setAppKey(appKey.toString());
        appInfo.setOrientation(ScreenOrientation.vertical);
        appInfo.setSdkVerName("MIO_SDK_ADC_1.5.8");
        appInfo.setGameVerName(AppHelper.getVersionName(context));
        // The tracking helper gets the consent flag as it is at this moment. acceptUserPrivacy
        // later marks the policy as accepted on the tracker.
        OneTrackHelper.getInstance().init(context, privacyAccepted);

        GameCenterConnector.getInstance().setAppContext2(context);

        // The log cache needs init with a context before start; calling start first would leave it
        // without one.
        LogCache.getInstance().init(context);
        LogCache.getInstance().start();

        AdcLogger.error(TAG, "miadc init : MIO_SDK_ADC_1.5.8 : " + appId + " : " + appKey);
    }

    /**
     * Must follow init2, because the tasks it submits read appContext, appId and appKey. Only the
     * first call per process does anything. Later calls, even from other activities, neither
     * re-send reports nor re-register callbacks.
     */
    public static void acceptUserPrivacy(final Activity activity) {

        if(PatchProxy.proxy(new Object[]{activity}, null, changeQuickRedirect, true, 129, new Class[]{Activity.class}, Void.TYPE).isSupported) {
            return;
        }

        // The flag is set before any work starts, so a second call arriving while this one is
        // still running also returns early.
        if (privacyAccepted) {
            return;
        }
        privacyAccepted = true;

        // The application context is captured for the background task so that it does not hold on
        // to the activity.
        final Context applicationContext = activity.getApplicationContext();

        // Loading the cached account and reading the OAID both run on the executor, so the calling
        // thread is not blocked by file reads or decryption.
        if (!PatchProxy.proxy(new Object[]{applicationContext}, null, changeQuickRedirect, true, 130, new Class[]{Context.class}, Void.TYPE).isSupported) {
            getExecutor().submit(new Runnable() {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public final void run() {
                    if(PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 160, new Class[0], Void.TYPE).isSupported) {
                        return;
                    }
                    UpdateCache updateCache = UpdateCache.getInstance();
                    if (!PatchProxy.proxy(new Object[]{applicationContext}, updateCache, UpdateCache.changeQuickRedirect, false, 9, new Class[]{Context.class}, Void.TYPE).isSupported) {
                        // The initialized flag is set whether or not the load below finds or
                        // parses a file.
                        if (!updateCache.initialized) {
                            updateCache.initialized = true;
                        }
                        // load the cached account, stored encrypted and bound to this device
                        if (!PatchProxy.proxy(new Object[]{applicationContext}, updateCache, UpdateCache.changeQuickRedirect, false, 13, new Class[]{Context.class}, Void.TYPE).isSupported) {
                            // The file holds bytes decrypted by AesCipher with
                            // AdcConstants.CACHE_KEY into UTF-8 text. After splitting on
                            // AdcConstants.SEPARATOR, part 0 must equal this device's id and part
                            // 1 is Base64 JSON with "oauth" and "serviceToken" objects. A file
                            // copied from another device therefore loads nothing.
                            File cacheFile = updateCache.getCacheFile(applicationContext);
                            if (cacheFile.exists()) {
                                String separator = AdcConstants.SEPARATOR;
                                RandomAccessFile randomAccessFile = null;
                                try {
                                    randomAccessFile = new RandomAccessFile(cacheFile, "r");
                                    byte[] encrypted = new byte[(int) randomAccessFile.length()];
                                    randomAccessFile.read(encrypted);
                                    byte[] decrypted = AesCipher.decrypt(encrypted, AdcConstants.CACHE_KEY.getBytes());
                                    // If the text contains no separator, parts has one element.
                                    // parts[1] is then reached only when the whole text equals the
                                    // device id, and it throws, which the outer catch logs.
                                    String[] parts = new String(decrypted, "UTF-8").split(separator);
                                    String deviceId = DeviceInfo.getDeviceId(applicationContext);
                                    if (parts[0].equals(deviceId)) {
                                        String json = new String(Base64Codec.decode(parts[1]), "UTF-8");
                                        try {
                                            JSONObject object = new JSONObject(json);
                                            // The same LocalInfo object is shared by the cache and
                                            // the session manager, so both see the cached account.
                                            updateCache.localInfo = LocalInfo.fromJson(new JSONObject(object.optString("oauth")));
                                            SessionManager.getInstance().account = updateCache.localInfo;
                                            // serviceConfig must be set before serviceTokenInfo,
                                            // because the payload is parsed from its token. A JSON
                                            // error partway through leaves the later fields
                                            // unchanged.
                                            updateCache.serviceConfig = ServiceConfig.fromJson(new JSONObject(object.optString("serviceToken")));
                                            updateCache.serviceTokenInfo = ServiceTokenParser.parse(updateCache.serviceConfig.serviceToken);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The decoded JSON is logged even when parsing it failed
                                        // above.
                                        AdcLogger.debug(TAG, "loadAccountFromCache: ".concat(json));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        assert randomAccessFile != null;
                                        randomAccessFile.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // The OAID is written while holding the DeviceInfo class lock. If the
                        // tracker instance was never created, the OAID becomes an empty string
                        // rather than null.
                        synchronized (DeviceInfo.class) {
                            OneTrackHelper oneTrackHelper = OneTrackHelper.getInstance();
                            PatchProxyResult oaidResult = PatchProxy.proxy(new Object[]{applicationContext}, oneTrackHelper, OneTrackHelper.changeQuickRedirect, false, 291, new Class[]{Context.class}, String.class);
                            DeviceInfo.oaid = oaidResult.isSupported ? (String) oaidResult.result
                                    : oneTrackHelper.oneTrack == null ? "" : oneTrackHelper.oneTrack.getOAID(applicationContext);
                        }
                        AdcLogger.info(TAG, "oaid : " + DeviceInfo.getOaid(applicationContext));
                    } catch (OnMainThreadException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Consent reaches the tracker on the calling thread: the custom privacy flag is set to
        // true and tracking is re-enabled, but only when a tracker instance exists.
        OneTrackHelper oneTrackHelper = OneTrackHelper.getInstance();
        Boolean accepted = Boolean.TRUE;
        if (!PatchProxy.proxy(new Object[]{accepted}, oneTrackHelper, OneTrackHelper.changeQuickRedirect, false, 292, new Class[]{Boolean.class}, Void.TYPE).isSupported && oneTrackHelper.oneTrack != null) {
            oneTrackHelper.oneTrack.setCustomPrivacyPolicyAccepted(accepted);
            OneTrack.setDisable(!accepted);
        }

        // Set before the crash-notice task is submitted, so that task always finds a reference
        // here even if no activity has resumed yet.
        foregroundActivity = new WeakReference<>(activity);

        // The consenting activity is attached by hand, because the lifecycle callbacks registered
        // below never see its onCreate.
        AppHelper.attach(activity);
        ReportManager.init(activity, String.valueOf(appId));
        ReportManager reportManager = ReportManager.getInstance();
        // Sends one open report per process. It runs right after the account-loading task is
        // queued and does not wait for it, so the cached mid and the OAID are attached only if
        // that task has already finished.
        if(!PatchProxy.proxy(new Object[0], reportManager, ReportManager.changeQuickRedirect, false, 325, new Class[0], Void.TYPE).isSupported) {
            Bid522Report report = new Bid522Report(reportManager.context);
            report.setAppid(ReportManager.appIdForReport);
            report.ver = "MIO_SDK_ADC_1.5.8";
            report.setChannelId(ChannelUtil.readChannelId(reportManager.context));
            report.setCpChannel(ChannelUtil.readChannelId(reportManager.context));
            report.setClient("miadc");
            if (UpdateCache.getInstance().localInfo != null) {
                report.setMid(UpdateCache.getInstance().localInfo.mid);
            }
            final EXT ext = report.getExt();
            ext.from = "miadc";
            String md5imei = DeviceInfo.getImeiMd5(reportManager.context);
            report.imei = DeviceInfo.getImei(reportManager.context);
            report.setBidImei(report.imei);
            report.setMd5imei(md5imei);
            // Udid and OAID are attached only when non-empty, so the report never carries blank
            // values for them.
            if (!TextUtils.isEmpty(DeviceInfo.getUdid())) {
                report.setUdid(DeviceInfo.getUdid());
            }
            if (!TextUtils.isEmpty(DeviceInfo.getOaid(reportManager.context))) {
                report.setOaid(DeviceInfo.getOaid(reportManager.context));
            }
            AdcLogger.debug("MiAdc.ReporterUtils", report.toString());
            report.send();
            // The same EXT object sent in the report is serialized with Gson as the tracked
            // event's payload.
            reportManager.track("EVENT_OPEN", "", "", "bid522", reportManager.gson.toJson(ext));
        }

        String appIdText = String.valueOf(appId);
        // The patch manager is initialised with the app id as text and the application context,
        // after consent has been given.
        if (!PatchProxy.proxy(new Object[]{applicationContext, appIdText}, null, PatchHelper.changeQuickRedirect, true, 206, new Class[]{Context.class, String.class}, Void.TYPE).isSupported) {
            new MiPatchManager().init(applicationContext, new PatchHelper.PatchLoader(appIdText, applicationContext), new PatchHelper.PatchCallback());
        }

        // Registered on the application, so the callbacks cover every activity in the process.
        // Since this method's body runs once, they are registered once.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if(PatchProxy.proxy(new Object[]{activity, savedInstanceState}, this, changeQuickRedirect, false, 153, new Class[]{Activity.class, Bundle.class}, Void.TYPE).isSupported) {
                    return;
                }
                // Attach on create and detach on destroy keep AppHelper's view of live activities
                // in step with the process.
                AppHelper.attach(activity);
            }

            @Override
            public final void onActivityStarted(Activity activity) {
            }

            @Override
            public final void onActivityResumed(Activity activity) {
                if(PatchProxy.proxy(new Object[]{activity}, this, changeQuickRedirect, false, 154, new Class[]{Activity.class}, Void.TYPE).isSupported) {
                    return;
                }
                // Each resumed activity becomes the foreground one that the crash-notice task and
                // fault notice use.
                foregroundActivity = new WeakReference<>(activity);
                AdcLogger.error("onActivityResumed==", "activity=====" + activity.getLocalClassName());
                // While a notice with isInterception == 1 is stored, resuming any other activity
                // brings the notice screen back, so the user cannot get past it. The class-name
                // check stops the notice screen from relaunching itself when it resumes.
                if (!activity.getLocalClassName().equals("com.xiaomi.adc.ViewFaultNoticeActivity") && crashNotice != null && crashNotice.isInterception == 1) {
                    AdcLogger.error("onActivityResumed==", "activitybring2Front=====");
                    bring2Front(activity, ViewFaultNoticeActivity.class, crashNotice);
                }
            }

            @Override
            public final void onActivityPaused(Activity activity) {
            }

            @Override
            public final void onActivityStopped(Activity activity) {
            }

            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
                if(PatchProxy.proxy(new Object[]{activity}, this, changeQuickRedirect, false, 155, new Class[]{Activity.class}, Void.TYPE).isSupported) {
                    return;
                }
                AppHelper.detach(activity);
            }
        });

        // Persists consent, then asks the server for a crash notice. Every failure becomes an
        // AdcResult built from a MiAdcError whose first code is 103018, and such results are
        // dropped at the check below.
        getExecutor().submit(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public final void run() {
                if(PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 159, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                // commit() writes synchronously, which is acceptable here because this runs on the
                // executor and not on the UI thread.
                SharedPreferences.Editor edit = appContext.getSharedPreferences(ACCEPT_USER_PRIVACY_SP, Context.MODE_PRIVATE).edit();
                edit.putBoolean(ACCEPT_USER_PRIVACY_KEY, true);
                edit.commit();
                Context context = appContext;
                Long id = appId;
                String packageName = appContext.getPackageName();
                String key = appKey.toString();
                PatchProxyResult tokenResult = PatchProxy.proxy(new Object[]{context, id, packageName, key}, null, XmLogin.changeQuickRedirect, true, 23, new Class[]{Context.class, Long.class, String.class, String.class}, AdcResult.class);
                AdcResult<SdkInitResponse> sdkInitResponseAdcResult;
                // When the proxy supplies the result, the HTTP request below is skipped entirely.
                if (tokenResult.isSupported) {
                    sdkInitResponseAdcResult = (AdcResult<SdkInitResponse>) tokenResult.result;
                } else {
                    AdcLogger.debug(TAG, "getCrashNotice: " + Config.getLoginHost() + AdcConstants.CRASH_NOTICE_PATH);
                    // The body is XmLogin's signed login request, posted to the configured login
                    // host plus the crash-notice path.
                    HttpRequest request = HttpRequest.create(Config.getLoginHost() + AdcConstants.CRASH_NOTICE_PATH, HttpRequest.Method.POST, XmLogin.buildSignedLoginRequest(context, id, packageName, key).getBytes(), null, true);
                    HttpResponse response = new HttpClient().execute(request);
                    if (response != null) {
                        if (response.statusCode == 200) {
                            SdkInitResponse sdkInitResponse = XmLogin.parseAppServiceToken(response.body);
                            // For example, HTTP 200 with an unparseable body gives (103018,
                            // 102006). HTTP 200 with retCode 500 gives (103018, 500, response
                            // text). HTTP 404 gives (103018, 404, "http get 404"). A null response
                            // gives "SdkInitRsp  return null". Only retCode 200 carries data.
                            if (sdkInitResponse == null) {
                                sdkInitResponseAdcResult = new AdcResult<>(new MiAdcError(103018, 102006));
                            } else if (sdkInitResponse.retCode == 200) {
                                sdkInitResponseAdcResult = new AdcResult<>(sdkInitResponse);
                            } else {
                                sdkInitResponseAdcResult = new AdcResult<>(new MiAdcError(103018, sdkInitResponse.retCode, sdkInitResponse.toString()));
                            }
                        } else {
                            sdkInitResponseAdcResult = new AdcResult<>(new MiAdcError(103018, response.statusCode, "http get " + response.statusCode));
                        }
                    } else {
                        sdkInitResponseAdcResult = new AdcResult<>(new MiAdcError(103018, "SdkInitRsp  return null"));
                    }
                }

                // Only a successful result whose notice has isInterception == 1 leads to any
                // action; every other outcome ends the task silently.
                if (sdkInitResponseAdcResult.data != null) {
                    final CrashNotice crashNotice = sdkInitResponseAdcResult.data.crashNotice;
                    if (crashNotice != null && crashNotice.isInterception == 1) {
                        AdcLogger.info("crashNotice==", "强拦截=====");
                        // The blocking notice is reported as LOGIN event 4160 before anything is
                        // shown.
                        ReportManager.getInstance().report(ReportType.LOGIN, 4160);
                        // The weak reference may already be cleared. In that case the notice is
                        // neither stored nor shown, and the resume callback will not enforce it
                        // later.
                        final Activity activity = MiAdc.foregroundActivity.get();
                        if (activity != null) {
                            if (!PatchProxy.proxy(new Object[]{activity, crashNotice}, null, MiAdc.changeQuickRedirect, true, 133, new Class[]{Activity.class, CrashNotice.class}, Void.TYPE).isSupported) {
                                activity.runOnUiThread(new Runnable() {
                                    public static ChangeQuickRedirect changeQuickRedirect;

                                    @Override
                                    public final void run() {
                                        if(PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 167, new Class[0], Void.TYPE).isSupported) {
                                            return;
                                        }
                                        // The notice is stored on the UI thread, the same thread
                                        // that resume callbacks read it on, before the notice
                                        // screen opens.
                                        MiAdc.crashNotice = crashNotice;
                                        showFaultNotice(activity, crashNotice);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Can be called from any thread, since its UI work goes through runOnUiThread. Results reach
     * the caller only through listener, except that a missing permission or a payment already in
     * flight returns without any callback.
     */
    public static void pay(final Activity activity,
                           final MiBuyInfo buyInfo,
                           final MiAdcPayResultListener listener) {
        if(PatchProxy.proxy(new Object[]{activity, buyInfo, listener}, null, changeQuickRedirect, true, 136, new Class[]{Activity.class, MiBuyInfo.class, MiAdcPayResultListener.class}, Void.TYPE).isSupported) {
            return;
        }
        // A null listener is rejected before any state changes, so payInProgress stays false.
        if (listener == null) {
            throw new IllegalArgumentException("MiAdcPayResultListener can not be null");
        }

        // Without consent a toast is posted, and the exception is thrown on the caller's thread;
        // payInProgress is not touched.
        if (!privacyAccepted) {
            activity.runOnUiThread(new Runnable() {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public final void run() {
                    if(PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 170, new Class[0], Void.TYPE).isSupported) {
                        return;
                    }
                    Toast.makeText(appContext, "请在调用MiAdc.acceptUserPrivacy();后再调用支付", Toast.LENGTH_LONG).show();
                }
            });
            throw new IllegalStateException("请在调用MiAdc.acceptUserPrivacy();后再调用支付");
        }
        // Checks that the host app declares the payment permission; without it no payment work is
        // queued.
        boolean permission = PermissionChecker.hasPermission(activity, "com.xiaomi.sdk.permission.PAYMENT");
        if (!permission) {
            activity.runOnUiThread(new Runnable() {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public final void run() {
                    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 171, new Class[0], Void.TYPE).isSupported) {
                        return;
                    }
                    // Posts a dialog explaining the missing manifest permission. Its only button
                    // dismisses the dialog and finishes the calling activity, and the listener is
                    // never called on this path.
                    if(PatchProxy.proxy(new Object[]{activity}, null, MiAdc.changeQuickRedirect, true, 151, new Class[]{Activity.class}, Void.TYPE).isSupported) {
                        return;
                    }
                    if(PatchProxy.proxy(new Object[]{activity}, null, MiAdc.changeQuickRedirect, true, 140, new Class[]{Activity.class}, Void.TYPE).isSupported) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public final void run() {
                            if(PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 157, new Class[0], Void.TYPE).isSupported) {
                                return;
                            }
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("SDK接入错误");
                            builder.setMessage("请确保AndroidManifest.xml中配置了<uses-permission android:name=\"com.xiaomi.sdk.permission.PAYMENT\" />");
                            builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
                                public static ChangeQuickRedirect changeQuickRedirect;

                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if(PatchProxy.proxy(new Object[]{dialog, which}, this, changeQuickRedirect, false, 158, new Class[]{DialogInterface.class, Integer.TYPE}, Void.TYPE).isSupported) {
                                        return;
                                    }
                                    dialog.dismiss();
                                    activity.finish();

                                }
                            });
                            builder.create().show();
                        }
                    });
                }
            });
            // Returning here leaves payInProgress unchanged, so a later call can try again after
            // the manifest is corrected.
            return;
        }
        // A second call while the first is still running is dropped with only a debug log.
        if (payInProgress) {
            AdcLogger.debug(TAG, "last pay not finished");
            return;
        }

        // Set before any background work is queued, so a call that arrives after this line returns
        // early at the check above.
        payInProgress = true;
        // The wrapper clears payInProgress before forwarding, so the caller's own callback may
        // start a new payment right away.
        final MiAdcPayResultListener payListener = new MiAdcPayResultListener() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public final void onPaySucceed(String orderId) {
                if(PatchProxy.proxy(new Object[]{orderId}, this, changeQuickRedirect, false, 173, new Class[]{String.class}, Void.TYPE).isSupported) {
                    return;
                }
                payInProgress = false;
                listener.onPaySucceed(orderId);
            }

            @Override
            public final void onPayFailed(MiAdcError error) {
                if(PatchProxy.proxy(new Object[]{error}, this, changeQuickRedirect, false, 172, new Class[]{MiAdcError.class}, Void.TYPE).isSupported) {
                    return;
                }
                payInProgress = false;
                listener.onPayFailed(error);
            }
        };

        // Recorded for getPayActivity so that other screens can reach the paying activity without
        // owning it.
        payActivity = new WeakReference<>(activity);

        // The update check and everything after it run on the executor. This method itself returns
        // right after queuing them.
        getExecutor().submit(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                if(PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 156, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                // When checkUpdate reports an available update, the upgrade dialog decides whether
                // and when to pay. Otherwise payment goes straight to runPayRemoteOrLocal.
                if (MiAdcUpdater.getInstance().checkUpdate(activity)) {

                    if(PatchProxy.proxy(new Object[]{activity, buyInfo, payListener}, null, MiAdc.changeQuickRedirect, true, 152, new Class[]{Activity.class, MiBuyInfo.class, MiAdcPayResultListener.class}, Void.TYPE).isSupported) {
                        return;
                    }

                    if(PatchProxy.proxy(new Object[]{activity, buyInfo, payListener}, null, MiAdc.changeQuickRedirect, true, 132, new Class[]{Activity.class, MiBuyInfo.class, MiAdcPayResultListener.class}, Void.TYPE).isSupported) {
                        return;
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The layout "mi_adc_upgrade" and its view ids are looked up by name through
                    // ResourceHelper. The views are inflated on the executor thread but shown only
                    // on the UI thread below.
                    final View diyView = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId(activity, "mi_adc_upgrade"), null);
                    final Button btn_close = diyView.findViewById(ResourceHelper.getViewId(activity, "btn_close"));
                    final Button btn_left = diyView.findViewById(ResourceHelper.getViewId(activity, "btn_left"));
                    final Button btn_right = diyView.findViewById(ResourceHelper.getViewId(activity, "btn_right"));
                    final TextView tv_info = diyView.findViewById(ResourceHelper.getViewId(activity, "tv_info"));
                    final TextView tv_title = diyView.findViewById(ResourceHelper.getViewId(activity, "tv_title"));
                    AdcLogger.info(TAG, MiAdcUpdater.getInstance().message);

                    tv_info.setText(MiAdcUpdater.getInstance().message);
                    tv_title.setText(MiAdcUpdater.getInstance().messagePage);
                    // A forced update hides the skip button, leaving close, back and the update
                    // button as the only ways on.
                    if (MiAdcUpdater.getInstance().isMust) {
                        btn_left.setVisibility(View.GONE);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public final void run() {
                    if(PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 161, new Class[0], Void.TYPE).isSupported) {
                        return;
                    }
                    ReportManager.getInstance().reportEvent(102204);
                    // The custom view replaces the window content after show(), so the builder's
                    // default layout is never used.
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getWindow().setContentView(diyView);
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.CENTER);
                    // Back closes the dialog as its close button does. Touches outside it cannot.
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(false);//点击外部不可dismiss
                    // Cancelling runs the close button's handler, so back gives the same outcome
                    // as tapping close.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface canceled) {
                            btn_close.performClick();
                        }
                    });


                    btn_close.setOnClickListener(new View.OnClickListener() {
                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public final void onClick(View view) {
                            if(PatchProxy.proxy(new Object[]{view}, this, changeQuickRedirect, false, 162, new Class[]{View.class}, Void.TYPE).isSupported) {
                                return;
                            }
                            dialog.dismiss();
                            // Closing a forced update fails the payment with (-1, "force update
                            // service"). Closing an optional one reports 102206 and pays anyway.
                            if (MiAdcUpdater.getInstance().isMust) {
                                ReportManager.getInstance().reportEvent(102207);
                                payListener.onPayFailed(new MiAdcError(-1, "force update service"));
                            } else {
                                ReportManager.getInstance().reportEvent(102206);
                                runPayRemoteOrLocal(activity, buyInfo, payListener);
                            }
                        }
                    });

                    btn_left.setOnClickListener(new View.OnClickListener() {
                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public final void onClick(View view) {
                            if(PatchProxy.proxy(new Object[]{view}, this, changeQuickRedirect, false, 163, new Class[]{View.class}, Void.TYPE).isSupported) {
                                return;
                            }
                            // The skip button reports 102205 and pays with whatever service is
                            // installed. Its listener is never replaced, even after it is
                            // relabelled.
                            dialog.dismiss();
                            ReportManager.getInstance().reportEvent(102205);
                            runPayRemoteOrLocal(activity, buyInfo, payListener);
                        }
                    });

                    btn_right.setOnClickListener(new View.OnClickListener() {
                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public final void onClick(View view) {
                            if(PatchProxy.proxy(new Object[]{view}, this, changeQuickRedirect, false, 164, new Class[]{View.class}, Void.TYPE).isSupported) {
                                return;
                            }
                            // The update button opens the download page, then 300 ms later
                            // relabels both buttons and swaps its own listener, so the next tap
                            // checks whether the service was updated instead of opening the page
                            // again.
                            ReportManager.getInstance().reportEvent(102208);
                            openBrowser(activity);

                            view.postDelayed(new Runnable() {
                                public static ChangeQuickRedirect changeQuickRedirect;

                                @Override
                                public final void run() {
                                    if(PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 165, new Class[0], Void.TYPE).isSupported) {
                                        return;
                                    }
                                    btn_left.setText("下次再说");
                                    btn_right.setText(MiAdcUpdater.getInstance().isMust ? "已安装，继续支付" : "继续");


                                    btn_right.setOnClickListener(new View.OnClickListener() {
                                        public static ChangeQuickRedirect changeQuickRedirect;

                                        @Override
                                        public final void onClick(View view) {
                                            if(PatchProxy.proxy(new Object[]{view}, this, changeQuickRedirect, false, 166, new Class[]{View.class}, Void.TYPE).isSupported) {
                                                return;
                                            }
                                            serviceVersionCode = VersionUtil.getServiceVersionCode(activity);

                                            // There are three outcomes. If the name matches the
                                            // updater's version, the app reports 102209 and pays.
                                            // If the update is forced and the name does not match,
                                            // it shows a toast and reopens the download page with
                                            // the dialog still up. If the update is optional, it
                                            // reports 102210 and pays anyway.
                                            if (TextUtils.equals(serviceVersionName, MiAdcUpdater.getInstance().versionNumber)) {
                                                ReportManager.getInstance().reportEvent(102209);
                                                dialog.dismiss();

                                                runPayRemoteOrLocal(activity, buyInfo, payListener);
                                            } else if (MiAdcUpdater.getInstance().isMust) {
                                                ReportManager.getInstance().reportEvent(102211);
                                                Toast.makeText(activity, "请升级后继续支付", Toast.LENGTH_SHORT).show();
                                                openBrowser(activity);
                                            } else {
                                                ReportManager.getInstance().reportEvent(102210);
                                                dialog.dismiss();
                                                runPayRemoteOrLocal(activity, buyInfo, payListener);
                                            }
                                        }
                                    });
                                }
                            }, 300L);
                        }
                    });

                        }
                    });

                } else {
                    // The path where checkUpdate reported no update: payment goes straight to
                    // runPayRemoteOrLocal without a dialog.
                    if(PatchProxy.proxy(new Object[]{activity, buyInfo, payListener}, null, MiAdc.changeQuickRedirect, true, 147, new Class[]{Activity.class, MiBuyInfo.class, MiAdcPayResultListener.class}, Void.TYPE).isSupported) {
                        return;
                    }
                    runPayRemoteOrLocal(activity, buyInfo, payListener);
                }
            }
        });

    }

    /**
     * Opens the service download page in the market app or else in a browser.
     */
    private static void openBrowser(Activity activity) {
        if (PatchProxy.proxy(new Object[]{activity}, null, changeQuickRedirect, true, 134, new Class[]{Activity.class}, Void.TYPE).isSupported) {
            return;
        }
        // When a market app is available, the fixed market details page is opened. Otherwise the
        // updater's downloadPath is used, and a toast appears if no activity can handle it.
        if (UpdateCache.isMarketAvailable(activity)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.xiaomi.com/details?id=com.xiaomi.gamecenter.sdk.service&back=true&ref=gamesdkjar&startDownload=true"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MiAdcUpdater.getInstance().downloadPath));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(appContext.getPackageManager()) != null) {
            activity.startActivity(intent);
            return;
        }
        // This toast is reached only when neither the market app nor any activity can open the
        // download link.
        Toast.makeText(appContext, "需要浏览器才能打开链接", Toast.LENGTH_SHORT).show();
    }

    /**
     * Brings the fault notice screen back to the front.
     */
    private static void bring2Front(Context context, Class<?> activityClass, CrashNotice notice) {
        if (PatchProxy.proxy(new Object[]{context, activityClass, notice}, null, changeQuickRedirect, true, 138, new Class[]{Context.class, Class.class, CrashNotice.class}, Void.TYPE).isSupported) {
            return;
        }
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("crashNotice", notice);
        // REORDER_TO_FRONT brings an existing notice screen in the task forward instead of
        // stacking a new one; the notice extra is still attached.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    private static void showFaultNotice(Activity activity, CrashNotice notice) {
        if (PatchProxy.proxy(new Object[]{activity, notice}, null, changeQuickRedirect, true, 139, new Class[]{Activity.class, CrashNotice.class}, Void.TYPE).isSupported) {
            return;
        }
        // Unlike bring2Front, this starts the notice screen with no flags, so it opens a new
        // instance on top of the activity.
        Intent intent = new Intent(activity, ViewFaultNoticeActivity.class);
        intent.putExtra("crashNotice", notice);
        activity.startActivity(intent);
    }

    /**
     * Pays through the installed game service when it is new enough, else locally.
     */
    private static void runPayRemoteOrLocal(final Activity activity, final MiBuyInfo buyInfo, final MiAdcPayResultListener listener) {
        if (PatchProxy.proxy(new Object[]{activity, buyInfo, listener}, null, changeQuickRedirect, true, 135, new Class[]{Activity.class, MiBuyInfo.class, MiAdcPayResultListener.class}, Void.TYPE).isSupported) {
            return;
        }
        // For example, a service code of 7000400 pays locally in the container screen, while
        // 7000500 or higher tries the bound service first. The version is re-read on every call,
        // so a service updated during the dialog is seen here.
        serviceVersionCode = VersionUtil.getServiceVersionCode(activity);
        AdcLogger.info(TAG, "service version code : " + serviceVersionCode);
        // older services do not support remote payment
        if (serviceVersionCode < 7000500L) {
            AdcLogger.info(TAG, "pay local");
            startContainer(activity, buyInfo, listener);
            return;
        }
        // adcPay is a blocking remote call that can throw RemoteException, so it runs on the
        // executor and its result is posted back to the UI thread.
        getExecutor().submit(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public final void run() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 168, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                try {
                    // A null sdk means no service is bound, and payment falls back to the local
                    // container.
                    IGameCenterSDK sdk = GameCenterConnector.getSdk();
                    if (sdk != null) {
                        AdcLogger.info(TAG, "connected to service, pay remote");
                        final MiAdcError result = sdk.adcPay(buyInfo);
                        activity.runOnUiThread(new Runnable() {
                            public static ChangeQuickRedirect changeQuickRedirect;

                            @Override
                            public final void run() {
                                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 169, new Class[0], Void.TYPE).isSupported) {
                                    return;
                                }
                                // errorCode 0 counts as success, and the error object's message is
                                // passed to onPaySucceed as the order id. Any other code is handed
                                // to onPayFailed as it is.
                                if (result.errorCode == 0) {
                                    listener.onPaySucceed(result.message);
                                    return;
                                }
                                listener.onPayFailed(result);
                            }
                        });
                        return;
                    }
                    AdcLogger.info(TAG, "connect to service failed , pay local");
                    startContainer(activity, buyInfo, listener);
                } catch (RemoteException e) {
                    // A RemoteException fails the payment with (-1, "服务异常") on the UI thread, and
                    // no local fallback is tried.
                    e.printStackTrace();
                    final MiAdcError error = new MiAdcError(-1, "服务异常");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPayFailed(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * start MiAdcContainerActivity
     */
    static void startContainer(Activity activity, MiBuyInfo buyInfo, MiAdcPayResultListener listener) {
        if(PatchProxy.proxy(new Object[]{activity, buyInfo, listener}, null, changeQuickRedirect, true, 137, new Class[]{Activity.class, MiBuyInfo.class, MiAdcPayResultListener.class}, Void.TYPE).isSupported) {
            return;
        }
        final Intent intent = new Intent(activity, MiAdcContainerActivity.class);
        // A listener cannot travel inside an Intent, so PayListenerRegistry.register returns a
        // value that is put in the "callback" extra, letting the container find the listener
        // again.
        intent.putExtra("callback", PayListenerRegistry.register(listener));
        intent.putExtra("buyInfo", buyInfo);
        activity.startActivity(intent);
    }

    public static Activity getPayActivity() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 141, new Class[0], Activity.class);
        // Returns null when no payment has started yet or when the paying activity has been
        // collected.
        if (result.isSupported) {
            return (Activity) result.result;
        } else if (payActivity != null) {
            return payActivity.get();
        } else {
            return null;
        }
    }

    /**
     * start MiAdcPayActivity
     */
    static AdcResult<Boolean> startPayment(Activity activity, MiBuyInfo buyInfo, MiAdcPayResultListener listener) {

        // Reports PAY 3006, creates an order on the order host, and on success opens
        // MiAdcPayActivity and returns true. Any failure is returned as an error, and nothing is
        // launched.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{activity, buyInfo, listener}, null, changeQuickRedirect, true, 142, new Class[]{Activity.class, MiBuyInfo.class, MiAdcPayResultListener.class}, AdcResult.class);
        if(result.isSupported) {
            return (AdcResult<Boolean>) result.result;
        }

        ReportManager.getInstance().report(ReportType.PAY, 3006);

        Long id = appId;
        Long key = appKey;
        PatchProxyResult orderProxy = PatchProxy.proxy(new Object[]{activity, id, key, buyInfo}, null, OrderHelper.changeQuickRedirect, true, 298, new Class[]{Activity.class, Long.class, Long.class, MiBuyInfo.class}, AdcResult.class);
        AdcResult<MiAdcOrder> orderResult;
        if (orderProxy.isSupported) {
            orderResult = (AdcResult<MiAdcOrder>) orderProxy.result;
        } else {
            // OrderHelper's static ids are set before the request parameters are built from them.
            OrderHelper.appId = id;
            OrderHelper.appKey = key;
            String url = Config.getOrderHost() + "/order-manager/order/v1/createTUnifiedOrder";
            AdcLogger.debug(TAG, "createOrder: ".concat(url));
            AdcResult<String> requestParams = OrderHelper.buildOrderParams(activity, buyInfo);
            AdcResult<MiAdcOrder> created = null;
            MiAdcError createError;
            // Error codes: a parameter-building error passes through as it is; a null response
            // gives 103001; a non-200 status gives 103002 with the status; a JSON order that
            // parses to null gives 103000 with the JSON.
            if (!requestParams.hasError()) {
                AdcLogger.debug(TAG, "createOrder: " + requestParams.data);
                HttpRequest request = HttpRequest.create(url, HttpRequest.Method.POST, requestParams.data.getBytes(), null, true);
                HttpResponse response = new HttpClient().execute(request);
                if (response != null) {
                    if (response.statusCode == 200) {
                        AdcResult<String> responseResult = OrderHelper.parseResponse(response.body, "/order-manager/order/v1/createTUnifiedOrder");
                        if (!responseResult.hasError() && responseResult.data != null) {
                            String orderJson = responseResult.data;
                            PatchProxyResult parseProxy = PatchProxy.proxy(new Object[]{orderJson}, null, OrderHelper.changeQuickRedirect, true, 300, new Class[]{String.class}, AdcResult.class);
                            AdcResult<MiAdcOrder> parsed;
                            if (parseProxy.isSupported) {
                                parsed = (AdcResult<MiAdcOrder>) parseProxy.result;
                            } else {
                                MiAdcOrder order = MiAdcOrder.fromJson(orderJson);
                                if (order == null) {
                                    parsed = new AdcResult<>(new MiAdcError(103000, "parse order result null ".concat(orderJson)));
                                } else {
                                    parsed = new AdcResult<>(order);
                                }
                            }
                            if (!parsed.hasError()) {
                                created = parsed;
                            }
                            // createError also takes parsed.error on success, but it is ignored
                            // then, because a non-null created wins below.
                            createError = parsed.error;
                        } else {
                            createError = responseResult.error;
                        }
                    } else {
                        createError = new MiAdcError(103002, response.statusCode, "http get " + response.statusCode);
                    }
                } else {
                    createError = new MiAdcError(103001, "create order got null");
                }
            } else {
                createError = requestParams.error;
            }
            if (created != null) {
                orderResult = created;
            } else {
                orderResult = new AdcResult<>(createError);
            }
        }

        MiAdcError orderError;
        if (orderResult.hasError()) {
            orderError = orderResult.error;
        } else {
            ReportManager.getInstance().report(ReportType.PAY, 3011);
            final Intent intent = new Intent(activity, MiAdcPayActivity.class);
            intent.putExtra("order", orderResult.data);
            intent.putExtra("callback", PayListenerRegistry.register(listener));
            // Request code 99999 marks the payment screen's result in the calling activity's
            // onActivityResult.
            activity.startActivityForResult(intent, 99999);
            orderError = null;
        }
        if (orderError != null) {
            return new AdcResult<>(orderError);
        } else {
            return new AdcResult<>(true);
        }

    }

    /**
     * Returns the proxy's executor when one is supplied. Otherwise it lazily creates one cached
     * thread pool and reuses it, so tasks never wait for a free thread.
     */
    public static ExecutorService getExecutor() {

        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 143, new Class[0], ExecutorService.class);
        if(result.isSupported) {
            return (ExecutorService) result.result;
        }

        // The second null check inside the lock keeps two threads that pass the first check from
        // each creating a pool.
        if (executor == null) {
            synchronized (MiAdc.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        return executor;
    }
}
