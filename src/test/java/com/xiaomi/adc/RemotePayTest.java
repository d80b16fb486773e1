/*
 * Each test drives a pay and checks which path it takes: through the game-center service app,
 * whose binder GameCenterInstall registers for the SDK's bind intent, or through the local
 * container activity. Remote results show up in UnityPlayer.messages, and local pays are checked
 * by the container activity being on top. The service connection's failure and timeout dialogs are
 * driven by clicking their buttons, which are looked up by resource name. Static SDK state is
 * reset before every test and the service's paid flag after it, because statics outlive a single
 * test in the same sandbox.
 */
package com.xiaomi.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.syverel.archer.AppHost;
import com.syverel.archer.UnityPlayerActivity;
import com.syverel.xiaomi.xiaomisdktool;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.IGameCenterSDK;
import com.xiaomi.gamecenter.sdk.IServiceCallback;
import com.xiaomi.gamecenter.sdk.account.MilinkAccountProps;
import com.xiaomi.gamecenter.sdk.entry.ErrorInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.service.GameCenterInstall;
import com.xiaomi.gamecenter.sdk.service.GameCenterService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Pay through the game-center service app when it is installed at 7000500 or later, else
 * locally; the service connection's failure and timeout dialogs and their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePayTest {

    private AppHost host;

    @Before
    public void startApp() throws Exception {
        // static state of an earlier test in this sandbox: start as a fresh process does
        MiAdc.appContext = null;
        // These resets must run before new PayRun(), because its constructor accepts privacy again
        // and starts the app on top of this state.
        ReflectionHelpers.setStaticField(MiAdc.class, "privacyAccepted", false);
        // Clearing the connector's binder and timeout dialog makes each test bind and build its
        // dialog afresh, so nothing from an earlier test's service or activity is reused.
        ReflectionHelpers.setField(GameCenterConnector.getInstance(), "sdk", null);
        ReflectionHelpers.setField(GameCenterConnector.getInstance(), "timeoutDialog", null);
        // Only the host is kept. PayRun's constructor has already cleared the account,
        // PayTask.paid and UnityPlayer.messages, and installed WeChat and Alipay.
        host = new PayRun().host;
    }

    @After
    public void unpaid() {
        // servicePaysRemotely sets this static to true, so it is cleared here; otherwise later
        // tests would find the service paying.
        GameCenterService.paid = false;
    }

    @Test
    public void servicePaysRemotely() {
        // 7000500 is the lowest version taken down the remote path, since 7000499 pays locally in
        // missingOrOldServicePaysLocally.
        GameCenterInstall.install(7000500);
        xiaomisdktool.Pay("cp-1", "gem_60");
        host.pump();
        // An unpaid remote pay opens no local container and sends nothing to Unity.
        assertTrue(host.top() instanceof UnityPlayerActivity);
        assertEquals(List.of(), UnityPlayer.messages);

        GameCenterService.paid = true;
        xiaomisdktool.Pay("cp-2", "gem_60");
        host.pump();
        // Exactly one entry is expected, which also shows that the unpaid call above added
        // nothing.
        assertEquals(List.of("XiaoMiSDKTool|PaySuccess| "), UnityPlayer.messages);
    }

    @Test
    public void missingOrOldServicePaysLocally() {
        // No service app is installed here, so the pay is local.
        xiaomisdktool.Pay("cp-1", "gem_60");
        host.pump();
        // Each local pay must be closed before the next one, because closeLocalPay and the next
        // Pay expect the game activity on top again.
        closeLocalPay();

        // One below the remote threshold, so this pay falls back to the local path.
        GameCenterInstall.install(7000499);
        xiaomisdktool.Pay("cp-2", "gem_60");
        host.pump();
        closeLocalPay();
    }

    @Test
    public void failedConnectShowsLoginFailureAndPaysLocally() {
        GameCenterInstall.install(7000500);
        // Robolectric now fails any bind to this action. The connect fails, shows the
        // login-failure dialog, and the pay still opens locally, as closeLocalPay asserts.
        shadowOf(host.app).declareActionUnbindable(GameCenterInstall.PACKAGE);
        xiaomisdktool.Pay("cp-1", "gem_60");
        host.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        closeLocalPay();

        // Without an activity for https VIEW intents, btn_right only shows a toast (see
        // timeoutDialogButtons), so the browser is added first.
        addBrowser();
        click(dialog, "btn_right");
        assertGuildPageOpened();
        click(dialog, "btn_left");
        // getNextStartedActivity hands out started intents in order, and the guild page was
        // already taken by assertGuildPageOpened, so the next one is the relaunch.
        Intent relaunch = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(dialog.isShowing());
    }

    /** A service whose binder dies: when the callback is registered, or else when it is asked to pay. */
    private void installDyingService(boolean atRegister) {
        GameCenterInstall.install(7000500);
        // The same bind intent GameCenterInstall uses, so this binder replaces the one it
        // registered.
        Intent bind = new Intent(GameCenterInstall.PACKAGE).setPackage(GameCenterInstall.PACKAGE);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(GameCenterInstall.PACKAGE, GameCenterService.class.getName()), new IGameCenterSDK.Stub() {
                    public int ConnServiceNew(MiAppInfo info, String channelTag) {
                        return 0;
                    }

                    public void registCallback(IServiceCallback callback, String tag) throws RemoteException {
                        // With atRegister the failure comes at registration. Otherwise
                        // registration passes and adcPay below always throws.
                        if (atRegister) {
                            throw new RemoteException("binder died");
                        }
                    }

                    public void unregistCallBack(IServiceCallback callback, String tag) {
                    }

                    public ErrorInfo getLastConnectError(String appId) {
                        return null;
                    }

                    public MiAdcError adcPay(MiBuyInfo buyInfo) throws RemoteException {
                        throw new RemoteException("binder died");
                    }

                    public MilinkAccountProps getMilinkProps(String appId) {
                        return null;
                    }
                });
    }

    @Test
    public void dyingServiceIsReleasedAndItsFailureHeardOnTheUiThread() {
        installDyingService(true);
        xiaomisdktool.Pay("cp-1", "gem_60");
        host.pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dying binder's connection must have been unbound and not left held.
        assertFalse(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
        closeLocalPay();

        // The second install replaces the first binder for the same intent, so now only adcPay
        // fails.
        installDyingService(false);
        List<String> heard = new ArrayList<>();
        MiBuyInfo buyInfo = new MiBuyInfo();
        buyInfo.setCpOrderId("cp-2");
        buyInfo.setProductCode("gem_60");
        buyInfo.setCount(1);
        // MiAdc.pay is called directly, not through xiaomisdktool, so the listener can record
        // which thread it is called on.
        MiAdc.pay(UnityPlayerActivity.myActivity, buyInfo, new MiAdcPayResultListener() {
            public void onPaySucceed(String orderId) {
                heard.add(orderId);
            }

            public void onPayFailed(MiAdcError error) {
                // The entry is the error code plus a note of whether the callback ran on the main
                // looper.
                heard.add(error.errorCode + (Looper.myLooper() == Looper.getMainLooper() ? " on the UI thread" : " off it"));
            }
        });
        host.pump();
        // A single entry: adcPay's RemoteException reaches the listener once, as -1, on the UI
        // thread.
        assertEquals(List.of("-1 on the UI thread"), heard);
    }

    @Test
    public void timeoutDialogButtons() {
        // The timeout dialog is shown on MiAdc.payActivity, so it must point at a live activity
        // first.
        MiAdc.payActivity = new WeakReference<>(host.main.get());
        GameCenterConnector connector = GameCenterConnector.getInstance();
        // handleMessage is called directly with what 1, not posted to a looper, and that shows the
        // timeout dialog.
        connector.handleMessage(Message.obtain(null, 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog, "btn_close");
        assertFalse(dialog.isShowing());

        connector.handleMessage(Message.obtain(null, 1));
        // The same dialog object is shown again, so the connector reuses it while the pay activity
        // is unchanged.
        assertTrue(dialog.isShowing());
        click(dialog, "btn_left");
        assertFalse(dialog.isShowing());

        connector.handleMessage(Message.obtain(null, 1));
        click(dialog, "btn_right");
        // With no browser installed, btn_right shows this toast and starts nothing.
        assertEquals("需要浏览器才能打开链接", ShadowToast.getTextOfLatestToast());
        addBrowser();
        click(dialog, "btn_right");
        assertGuildPageOpened();

        // the pay activity was replaced: the next timeout shows on the new one
        MiAdc.payActivity = new WeakReference<>(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        connector.handleMessage(Message.obtain(null, 1));
        // Once payActivity changes, the connector builds a new dialog rather than reusing the old
        // one.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The local pay container is on top; closing it fails the pay, which ends it. */
    private void closeLocalPay() {
        Activity top = host.top();
        // The top activity is the failure message, so a failed run shows what was on top instead.
        assertTrue(String.valueOf(top), top instanceof MiAdcContainerActivity);
        top.finish();
        host.pump();
        assertTrue(host.top() instanceof UnityPlayerActivity);
    }

    private void click(AlertDialog dialog, String button) {
        // Ids are resolved by name against the dialog's own context.
        dialog.findViewById(ResourceHelper.getViewId(dialog.getContext(), button)).performClick();
    }

    private void addBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The browser matches only https VIEW intents in the default category, so only an https
        // guild link resolves to it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private void assertGuildPageOpened() {
        Intent page = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the prefix is checked. The value after serviceVersion= may differ, for example when
        // no service is installed.
        assertTrue(page.getDataString(), page.getDataString().startsWith(GameCenterConnector.guildUrl + "serviceVersion="));
    }
}
