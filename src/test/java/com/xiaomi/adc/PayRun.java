package com.xiaomi.adc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alipay.sdk.app.PayTask;
import com.syverel.archer.AppHost;
import com.syverel.archer.UnityPlayerActivity;
import com.syverel.xiaomi.xiaomisdktool;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.util.ReflectionHelpers;

import sdkserver.OrderApi;

/**
 * The local pay as the user goes through it, for the pay tests: the app started and privacy
 * accepted with no signed-in account, WeChat and Alipay installed; the OAuth page, the cashier and
 * the WeChat round trip driven as the user and the outside apps would.
 */
class PayRun implements MiAdcPayResultListener {
    final AppHost host;
    /** What the listener heard: the order id, or the error code. */
    final List<Object> results = new CopyOnWriteArrayList<>();

    PayRun() throws Exception {
        host = AppHost.start();
        host.pump();
        xiaomisdktool.Agree();
        host.pump();
        UpdateCache.getInstance().clear(host.app);
        SessionManager.getInstance().account = null;
        ReflectionHelpers.setStaticField(MiAdc.class, "payInProgress", false);
        PayTask.paid = false;
        OrderApi.paymentList = new String[]{"WXMWEB", "ALIPAY"};
        UnityPlayer.messages.clear();
        install("com.tencent.mm");
        install("com.eg.android.AlipayGphone");
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /** MiAdc.pay with this listener, from the game's activity. */
    void pay(String productCode) {
        pay(productCode, Duration.ofSeconds(30));
    }

    void pay(String productCode, Duration pumpFor) {
        MiBuyInfo buyInfo = new MiBuyInfo();
        buyInfo.setCpOrderId("cp-" + System.nanoTime());
        buyInfo.setProductCode(productCode);
        buyInfo.setCount(1);
        MiAdc.pay(UnityPlayerActivity.myActivity, buyInfo, this);
        host.pump(pumpFor);
    }

    /**
     * Pumps until the given screen is on top, at most a few times: the host may see the SDK's
     * executor idle while it hands a task to a worker thread.
     */
    void pumpUntil(Class<? extends Activity> screen) {
        for (int i = 0; i < 5 && !screen.isInstance(host.top()); i++) {
            host.pump();
        }
    }

    OauthLoginFragment loginPage() {
        return (OauthLoginFragment) host.top().getFragmentManager().findFragmentByTag("LoginWebView");
    }

    /** The OAuth page goes to its redirect_uri with this query; "STATE" stands for the page's state. */
    void redirect(String query) {
        OauthLoginFragment page = loginPage();
        WebView web = (WebView) page.getView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://game.example/oauthcallback/oauth?"
                + query.replace("STATE", page.getArguments().getString("_state")));
        host.pump();
    }

    MiAdcPayActivity cashier() {
        return (MiAdcPayActivity) host.top();
    }

    /** Taps the cashier's row: "wx_pay_item" or "ali_pay_item". */
    void tap(String row) {
        MiAdcPayActivity cashier = cashier();
        cashier.findViewById(ResourceHelper.getViewId(cashier, row)).performClick();
        host.pump();
    }

    /** The cashier's WebView follows the WeChat page's redirect to the WeChat app, then the user comes back. */
    void payInWeChat() {
        MiAdcPayActivity cashier = cashier();
        shadowOf(cashier.webView).getWebViewClient().shouldOverrideUrlLoading(cashier.webView,
                "weixin://wap/pay?orderId=" + cashier.order.orderId);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(cashier);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(cashier);
        host.pump();
    }

    @Override
    public void onPaySucceed(String orderId) {
        results.add(orderId);
    }

    @Override
    public void onPayFailed(MiAdcError error) {
        results.add(error.errorCode);
    }

    Activity top() {
        return host.top();
    }
}
