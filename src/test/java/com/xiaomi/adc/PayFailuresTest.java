/*
 * Drives failing and branching local pays through PayRun and checks the result codes collected, in
 * order, in run.results. payEntryChecks covers calls that throw, a second pay while the login page
 * is up, missing permissions and a mandatory update. The other tests cover bad sign-ins, an
 * unknown product, a cashier without an order, payment methods taken from OrderApi.paymentList, a
 * failed image load on the WeChat page, and pays that start with a cached account.
 * privacyAccepted, isMust and UpdateCache.miCloudInstalled are put back inside the test that
 * changes them.
 */
package com.xiaomi.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syverel.archer.UnityPlayerActivity;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.AccountApi;
import sdkserver.OrderApi;

/** The pay's entry checks, and the local pay's failures and branches: each pay ends in exactly one documented result. */
@RunWith(RobolectricTestRunner.class)
public class PayFailuresTest {

    private PayRun run;

    @Before
    public void startApp() throws Exception {
        run = new PayRun();
    }

    @Test
    public void payEntryChecks() throws Exception {
        MiBuyInfo buyInfo = new MiBuyInfo();
        try {
            // A null callback is rejected with IllegalArgumentException.
            MiAdc.pay(UnityPlayerActivity.myActivity, buyInfo, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // With privacy not accepted, pay throws IllegalStateException and, once pumped, shows a
        // toast. The finally block restores the flag even when fail() throws.
        ReflectionHelpers.setStaticField(MiAdc.class, "privacyAccepted", false);
        try {
            MiAdc.pay(UnityPlayerActivity.myActivity, buyInfo, run);
            fail();
        } catch (IllegalStateException expected) {
        } finally {
            ReflectionHelpers.setStaticField(MiAdc.class, "privacyAccepted", true);
        }
        run.host.pump();
        assertEquals("请在调用MiAdc.acceptUserPrivacy();后再调用支付", ShadowToast.getTextOfLatestToast());

        // the update check (its URL blanked) lets the pay go on; a second pay meanwhile is ignored
        run.pay("gem_60");
        OauthLoginFragment page = run.loginPage();
        // A second pay while the first one's login page is open is ignored: the same page stays,
        // and it adds no result.
        run.pay("gem_300");
        assertTrue(page != null && page == run.loginPage());
        // Denying sign-in ends the first pay with 4509.
        run.redirect("error=access_denied&state=STATE");
        assertEquals(List.of(4509), run.results);

        PackageInfo app = shadowOf(run.host.app.getPackageManager()).getInternalMutablePackageInfo(run.host.app.getPackageName());
        String[] requested = app.requestedPermissions;
        // With the app requesting only INTERNET, pay shows the SDK error dialog and reports no
        // result. The real list is restored right after the call.
        app.requestedPermissions = new String[]{"android.permission.INTERNET"};
        run.pay("gem_60");
        app.requestedPermissions = requested;
        assertEquals("SDK接入错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(List.of(4509), run.results);

        // a mandatory update: back on its dialog ends the pay as its close button does
        ReflectionHelpers.setField(MiAdcUpdater.getInstance(), "isMust", true);
        // With isMust forced on, back on the update dialog ends the pay with -1.
        run.pay("gem_60");
        ShadowDialog.getLatestDialog().onBackPressed();
        run.host.pump();
        ReflectionHelpers.setField(MiAdcUpdater.getInstance(), "isMust", false);
        assertEquals(List.of(4509, -1), run.results);
    }

    @Test
    public void signInFailures() {
        run.pay("gem_60");
        // A state other than STATE fails with 102003.
        run.redirect("code=c-3&state=forged");
        run.pay("gem_60");
        run.redirect("error=access_denied&state=STATE");
        AccountApi.refusedCodes.add("c-refused");
        run.pay("gem_60");
        run.redirect("code=c-refused&state=STATE");
        run.pumpUntil(UnityPlayerActivity.class);
        // The three failures arrive in call order: forged state, denied access, refused code.
        assertEquals(List.of(102003, 4509, 102007), run.results);
        assertTrue(run.top() instanceof UnityPlayerActivity);
    }

    @Test
    public void orderAndCashierFailures() {
        // An unknown product fails at order creation with 103005.
        run.pay("no_such_product");
        run.redirect("code=c-4&state=STATE");
        run.pumpUntil(UnityPlayerActivity.class);
        assertEquals(List.of(103005), run.results);
        // a cashier opened without an order closes at once
        assertTrue(Robolectric.buildActivity(MiAdcPayActivity.class).setup().get().isFinishing());

        // signed in now: the login-wait dialog runs out and the order is made
        OrderApi.paymentList = new String[]{"ALIPAY"};
        // With only ALIPAY offered, the WeChat row is hidden. The Alipay tap, without
        // PayTask.paid, ends with 103013.
        run.pay("gem_60");
        run.pumpUntil(MiAdcPayActivity.class);
        assertEquals(View.GONE, row("wx_pay_item").getVisibility());
        assertEquals(View.VISIBLE, row("ali_pay_item").getVisibility());
        run.tap("ali_pay_item");
        run.pumpUntil(UnityPlayerActivity.class);

        OrderApi.paymentList = new String[]{"WXMWEB", "ALIPAY"};
        run.pay("gem_300");
        run.pumpUntil(MiAdcPayActivity.class);
        run.tap("wx_pay_item");
        // an image of the WeChat page that fails to load leaves the pay going
        MiAdcPayActivity cashier = run.cashier();
        // imageRequest answers false to every boolean method, so the error is not for the main
        // page and the cashier must stay open.
        shadowOf(cashier.webView).getWebViewClient().onReceivedError(cashier.webView, imageRequest(), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        run.host.pump();
        assertTrue(run.top() == cashier && !cashier.isFinishing());
        // The order was never added to OrderApi.paid, so the WeChat pay ends with 103016.
        run.payInWeChat();
        run.pumpUntil(UnityPlayerActivity.class);

        run.pay("gem_60");
        run.pumpUntil(MiAdcPayActivity.class);
        // Back on the cashier ends the pay with 103017.
        run.cashier().onBackPressed();
        run.pumpUntil(UnityPlayerActivity.class);
        assertEquals(List.of(103005, 103013, 103016, 103017), run.results);
    }

    @Test
    public void cachedAccountBranches() {
        run.pay("gem_60");
        // The first pay signs in and is backed out, leaving an account cached for the two pays
        // that follow.
        run.redirect("code=c-5&state=STATE");
        run.pumpUntil(MiAdcPayActivity.class);
        run.cashier().onBackPressed();
        run.pumpUntil(UnityPlayerActivity.class);

        // MiCloud on the device: straight to the order
        UpdateCache.miCloudInstalled = true;
        // No login-wait dialog is shown; the pay goes straight to the cashier.
        run.pay("gem_60");
        run.pumpUntil(MiAdcPayActivity.class);
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof NoticeDialog));
        run.cashier().onBackPressed();
        run.pumpUntil(UnityPlayerActivity.class);
        UpdateCache.miCloudInstalled = null;

        // the login-wait dialog, switch account. Animations off: Robolectric moves its clock through
        // the progress bar's frames, which would run the wait out before the tap.
        ValueAnimator.setDurationScale(0);
        // pay is given a Duration here, and the login-wait dialog must still be showing afterwards
        // so that it can be tapped.
        run.pay("gem_60", Duration.ofMillis(500));
        NoticeDialog dialog = (NoticeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LoginWaitDialogView wait = (LoginWaitDialogView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SessionManager.getInstance().account.nickname, wait.accountNameView.getText().toString());
        assertEquals(",登录中", wait.loginStatusView.getText().toString());
        // The third child of the dialog's root is the switch-account control. Tapping it drops the
        // cached account, so the login page opens and the cache is not ready.
        wait.rootLayout.getChildAt(2).performClick();
        ValueAnimator.setDurationScale(1);
        run.host.pump();
        assertTrue(run.loginPage() != null && !UpdateCache.getInstance().isReady());
        run.redirect("code=c-6&state=STATE");
        run.pumpUntil(MiAdcPayActivity.class);
        run.cashier().onBackPressed();
        run.pumpUntil(UnityPlayerActivity.class);
        // All three pays were backed out of the cashier, so each ends with 103017.
        assertEquals(List.of(103017, 103017, 103017), run.results);
    }

    /** A request for an image on the page, not for the page itself. */
    private static WebResourceRequest imageRequest() {
        // A dynamic proxy implements the interface: getUrl returns a png address, methods
        // returning boolean return false, and all others return null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://pay.example/logo.png")
                        : method.getReturnType() == boolean.class ? false : null);
    }

    private View row(String id) {
        // Looks the row up by its resource name through ResourceHelper.
        return run.cashier().findViewById(ResourceHelper.getViewId(run.cashier(), id));
    }
}
