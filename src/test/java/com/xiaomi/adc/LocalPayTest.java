/*
 * Runs a full local pay through PayRun: xiaomisdktool.Pay, a sign-in redirect carrying a code,
 * then the cashier activity, where a tap on a pay row completes the order. Both paths add the
 * order id to OrderApi.paid before finishing. The Alipay path also needs PayTask.paid. Unity must
 * then receive exactly one PaySuccess message, with the game activity back on top.
 */
package com.xiaomi.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.syverel.archer.UnityPlayerActivity;
import com.syverel.xiaomi.xiaomisdktool;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.OrderApi;

/** The game's pay, paid: OAuth sign-in, order, cashier, Alipay or WeChat, receipt, PaySuccess to Unity. */
@RunWith(RobolectricTestRunner.class)
public class LocalPayTest {

    private PayRun run;

    @Before
    public void startApp() throws Exception {
        run = new PayRun();
    }

    @After
    public void unpaid() {
        // Static flag, reset so that the next test does not pay without setting it.
        PayTask.paid = false;
    }

    @Test
    public void alipayPaySucceeds() {
        xiaomisdktool.Pay("cp-1", "gem_60");
        run.host.pump();
        // The redirect must carry state=STATE; PayFailuresTest shows that any other state fails
        // the sign-in.
        run.redirect("code=c-1&state=STATE");
        run.pumpUntil(MiAdcPayActivity.class);
        MiAdcPayActivity cashier = run.cashier();
        // The cashier shows the product name, price and the signed-in account's fuid; gem_60 is
        // 6.00 here and gem_300 is 30.00 in the next test.
        assertEquals("60钻石", text(cashier, "tv_purchase_name"));
        assertEquals("6.00元", text(cashier, "tv_price"));
        assertEquals("小米账号：" + SessionManager.getInstance().account.fuid, text(cashier, "tv_fuid"));
        assertEquals(View.VISIBLE, cashier.findViewById(ResourceHelper.getViewId(cashier, "wx_pay_item")).getVisibility());

        PayTask.paid = true;
        // Both the SDK flag and the order's entry in OrderApi.paid are set before the tap, so this
        // pay can end in success.
        OrderApi.paid.add(cashier.order.orderId);
        run.tap("ali_pay_item");
        run.pumpUntil(UnityPlayerActivity.class);
        // The message ends with a single space after the last bar.
        assertEquals(List.of("XiaoMiSDKTool|PaySuccess| "), UnityPlayer.messages);
        assertTrue(run.top() instanceof UnityPlayerActivity);
    }

    @Test
    public void weChatPaySucceeds() {
        xiaomisdktool.Pay("cp-2", "gem_300");
        run.host.pump();
        run.redirect("code=c-2&state=STATE");
        run.pumpUntil(MiAdcPayActivity.class);
        assertEquals("30.00元", text(run.cashier(), "tv_price"));
        run.tap("wx_pay_item");
        // Tapping the WeChat row loads a page into the cashier's WebView that points at the wxpay
        // h5 path for this order id.
        String page = shadowOf(run.cashier().webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("/order-manager/wxpay/h5?orderId=" + run.cashier().order.orderId));
        OrderApi.paid.add(run.cashier().order.orderId);
        run.payInWeChat();
        run.pumpUntil(UnityPlayerActivity.class);
        assertEquals(List.of("XiaoMiSDKTool|PaySuccess| "), UnityPlayer.messages);
    }

    private static String text(MiAdcPayActivity cashier, String id) {
        return ((TextView) cashier.findViewById(ResourceHelper.getViewId(cashier, id))).getText().toString();
    }
}
