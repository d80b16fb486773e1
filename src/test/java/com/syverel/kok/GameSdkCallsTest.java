/*
 * Drives the game's Alipay, WeChat and QQ entry points inside a Robolectric-started app and checks
 * the strings each one sends to Unity through UnityPlayer.messages. Each test starts from a fresh
 * AppHost. Its startup messages are cleared, so assertions see only what the test's own calls
 * produced. PayTask.paid is a static switch that the Alipay test sets and that is reset after
 * every test. The WeChat and QQ checks also read records kept by WXAPIFactory and by the package
 * manager and activity shadows.
 */
package com.syverel.kok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.syverel.archer.AppHost;
import com.syverel.archer.Pay.PayActivity;
import com.syverel.archer.UnityPlayerActivity;
import com.syverel.kok.bilibili.wxapi.WXPayEntryActivity;
import com.syverel.kok.mig.wxapi.WXEntryActivity;
import com.syverel.kok.qqapi.QQLoginActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The game's Alipay, WeChat and QQ calls, made on the running app. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkCallsTest {

    /**
     * Held statically by UnityPlayer and emptied in startApp, so each test's assertions start from
     * an empty list.
     */
    private static final List<String> messages = UnityPlayer.messages;
    private AppHost host;

    @Before
    public void startApp() throws Exception {
        host = AppHost.start();
        host.pump();
        // Cleared only after pumping, so messages the app sends while starting up are kept out of
        // every test's expectations.
        messages.clear();
    }

    @After
    public void unpaid() {
        // The flag is static, so without this reset the next test's first Alipay call would be
        // paid.
        PayTask.paid = false;
    }

    /** The game calls from its own thread, which has no looper. */
    private static void payFromGame(String orderInfo) throws InterruptedException {
        // A new thread reproduces the game's caller, which has no looper. The join only waits for
        // Pay to return, not for the pay result, so callers still sleep and pump before asserting.
        Thread game = new Thread(() -> PayActivity.Pay(orderInfo));
        game.start();
        game.join();
    }

    @Test
    public void alipayPayIsHeardOnlyWhenPaid() throws Exception {
        payFromGame("app_id=1&biz_content={\"out_trade_no\":\"A1\"}&sign=s1");
        // The first order is made with paid false: after 300 ms and a pump no message may have
        // arrived, so an unpaid order sends nothing rather than a failure.
        Thread.sleep(300);
        host.pump();
        assertEquals(List.of(), messages);

        // With the flag set, the second order must produce exactly one PaySuccess message.
        PayTask.paid = true;
        payFromGame("app_id=1&biz_content={\"out_trade_no\":\"A2\"}&sign=s2");
        Thread.sleep(300);
        host.pump();
        assertEquals(List.of("WXSDKTool|PaySuccess|"), messages);
    }

    @Test
    public void weChatLoginPayAndRegistration() {
        // Init binds the entry to the game activity before Login is called.
        new WXEntryActivity().Init(UnityPlayerActivity.myActivity);
        WXEntryActivity.Login();
        host.pump();
        WXEntryActivity.Login();
        host.pump();
        assertEquals(2, messages.size());
        // Both codes match code-<digits>-none, and the next assertion requires them to differ, so
        // each Login yields its own code.
        assertTrue(messages.get(0), messages.get(0).matches("WXSDKTool\\|ReceiveCode\\|code-\\d+-none"));
        assertTrue(messages.get(1), messages.get(1).matches("WXSDKTool\\|ReceiveCode\\|code-\\d+-none"));
        assertTrue(!messages.get(0).equals(messages.get(1)));
        // The login round trip leaves the Unity activity on top.
        assertEquals(UnityPlayerActivity.class, host.top().getClass());

        WXEntryActivity.AwakePay("wx1", "partner1", "prepay1", "Sign=WXPay", "nonce1", "1700000000", "sign1");
        // WXAPIFactory.sent records the requests sent; the last one is the PayReq that AwakePay
        // just built.
        PayReq pay = (PayReq) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        // AwakePay copies its seven arguments, in order, into appId, partnerId, prepayId,
        // packageValue, nonceStr, timeStamp and sign.
        assertEquals(Arrays.asList("wx1", "partner1", "prepay1", "Sign=WXPay", "nonce1", "1700000000", "sign1"),
                Arrays.asList(pay.appId, pay.partnerId, pay.prepayId, pay.packageValue, pay.nonceStr, pay.timeStamp, pay.sign));

        // Cleared so that only the registration caused by the refresh broadcast is counted.
        WXAPIFactory.registered.clear();
        host.app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        host.pump();
        // The refresh broadcast registers exactly one app id, the value shown.
        assertEquals(List.of("YOUR_WECHAT_APP_ID"), WXAPIFactory.registered);

        // Started as WeChat would start it, the pay entry activity stays on top, unlike
        // WXEntryActivity in the next test.
        startFromWeChat(new Intent(host.app, WXPayEntryActivity.class));
        assertEquals(WXPayEntryActivity.class, host.top().getClass());
    }

    @Test
    public void weChatErrorsAndRequestsFinishTheEntryQuietly() {
        new WXEntryActivity().Init(UnityPlayerActivity.myActivity);
        // A denied auth response and two kinds of request from WeChat; after each one,
        // WXEntryActivity must be gone and the game activity back on top.
        Intent denied = new Intent(host.app, WXEntryActivity.class).putExtra("wx_resp_type", ConstantsAPI.COMMAND_SENDAUTH).putExtra("wx_err_code", -4);
        Intent getMessage = new Intent(host.app, WXEntryActivity.class).putExtra("wx_req_type", ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX);
        Intent showMessage = new Intent(host.app, WXEntryActivity.class).putExtra("wx_req_type", ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX);
        for (Intent fromWeChat : List.of(denied, getMessage, showMessage)) {
            startFromWeChat(fromWeChat);
            assertEquals(UnityPlayerActivity.class, host.top().getClass());
        }
        // None of the three intents sends anything to Unity.
        assertEquals(List.of(), messages);
    }

    @Test
    public void qqInstalledAndLogin() {
        Activity game = UnityPlayerActivity.myActivity;
        QQLoginActivity qq = new QQLoginActivity();
        qq.Init(game);
        // The first check runs before the QQ package exists and reports false; after
        // com.tencent.mobileqq is installed in the shadow, the same call reports true.
        qq.QQisInstall();
        PackageInfo mobileQq = new PackageInfo();
        mobileQq.packageName = "com.tencent.mobileqq";
        shadowOf(host.app.getPackageManager()).installPackage(mobileQq);
        qq.QQisInstall();
        assertEquals(List.of("QQSDKTool|QQisInstall|false", "QQSDKTool|QQisInstall|true"), messages);
        messages.clear();

        qq.LoginQQ();
        // A successful result yields token, expiry and openid joined by commas, and the expiry
        // sent is 7776000 rather than the 600 in the result.
        answerFromQq(game, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "T1").putExtra("expires_in", "600").putExtra("openid", "O1"));
        assertEquals(List.of("QQSDKTool|LoginCallBack|T1,7776000,O1"), messages);

        // A cancelled login and a result carrying error_code each send nothing, so the list still
        // holds only the one success message.
        qq.LoginQQ();
        answerFromQq(game, Activity.RESULT_CANCELED, null);
        qq.LoginQQ();
        answerFromQq(game, Activity.RESULT_OK, new Intent().putExtra("error_code", 100).putExtra("error_msg", "denied"));
        assertEquals(1, messages.size());
    }

    private void startFromWeChat(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // as it would from another app.
        host.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
    }

    /** The QQ app answers the login it was asked for. */
    private void answerFromQq(Activity game, int resultCode, Intent result) {
        // Takes the launch that LoginQQ made for a result and requires it to target the QQ
        // package. The answer is then delivered back to the game activity that asked for it.
        IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", asked.intent.getComponent().getPackageName());
        shadowOf(game).receiveResult(asked.intent, resultCode, result);
        host.pump();
    }
}
