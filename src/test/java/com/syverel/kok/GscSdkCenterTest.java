/*
 * Calls GSCSdkCenter's static entry points and turns each callback Unity receives into a short
 * "type code data" string for comparison. Every message must go to Main Camera's OnGSCSdkCallback
 * with a JSON body holding callbackType, code and data. The static sdk field is nulled before each
 * app start, so init state never carries over between tests. Calls made before init send nothing.
 */
package com.syverel.kok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syverel.archer.AppHost;
import com.syverel.kok.bilibili.GSCSdkCenter;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game's bilibili SDK calls: each answer reaches "Main Camera" as JSON. */
@RunWith(RobolectricTestRunner.class)
public class GscSdkCenterTest {

    private AppHost host;

    @Before
    public void startApp() throws Exception {
        // Setting the private static to null through reflection returns GSCSdkCenter to its
        // not-initialised state, which the first test relies on.
        ReflectionHelpers.setStaticField(GSCSdkCenter.class, "sdk", null);
        host = AppHost.start();
        host.pump();
        UnityPlayer.messages.clear();
    }

    /** The callbacks Unity got since the last call, as "type code data". */
    private List<String> heard() throws JSONException {
        // Pumps first so that callbacks posted by the calls have arrived. It then clears the list,
        // so the next heard() sees only newer messages.
        host.pump();
        List<String> heard = new ArrayList<>();
        for (String message : UnityPlayer.messages) {
            // A limit of 3 keeps any bar inside the JSON body in the third part.
            String[] parts = message.split("\\|", 3);
            assertEquals("Main Camera|OnGSCSdkCallback", parts[0] + "|" + parts[1]);
            JSONObject json = new JSONObject(parts[2]);
            // data is read with get, so it may be text or a nested object; tests that need its
            // fields parse again whatever follows the fixed "type code " prefix.
            heard.add(json.getString("callbackType") + " " + json.getInt("code") + " " + json.get("data"));
        }
        UnityPlayer.messages.clear();
        return heard;
    }

    @Test
    public void initOnAndOffTheMainThreadAndNothingBefore() throws Exception {
        // Before init, both calls are silent.
        GSCSdkCenter.getSdkType();
        GSCSdkCenter.login();
        assertEquals(List.of(), heard());

        // Init called from a thread other than the main one still delivers its callback once
        // pumped.
        Thread unity = new Thread(() -> GSCSdkCenter.init("m-1", "a-1", "s-1", "k-1"));
        unity.start();
        unity.join();
        assertEquals(List.of("init 10010 init gamesdk success"), heard());
        // A second init with other arguments answers with the same success text.
        GSCSdkCenter.init("m-2", "a-2", "s-2", "k-2");
        assertEquals(List.of("init 10010 init gamesdk success"), heard());
    }

    @Test
    public void accountCallsFollowTheSignedInAccount() throws Exception {
        GSCSdkCenter.init("m-1", "a-1", "s-1", "k-1");
        heard();
        GSCSdkCenter.login();
        // The login data is a JSON object whose uid, access_token and username are compared with
        // later answers.
        JSONObject login = new JSONObject(heard().get(0).substring("login 10010 ".length()));
        GSCSdkCenter.checkLogin();
        GSCSdkCenter.isRealNameAuth();
        GSCSdkCenter.getUserInfo();
        List<String> heard = heard();
        // Right after login, isLogin is true and isRealNameAuth is false.
        assertEquals(List.of("isLogin 10010 true", "isRealNameAuth 10010 false"), heard.subList(0, 2));
        JSONObject info = new JSONObject(heard.get(2).substring("getUserInfo 10010 ".length()));
        assertEquals(login.getString("uid"), info.getString("uid"));
        assertEquals(login.getString("access_token"), info.getString("access_token"));
        assertFalse(info.getString("lastLoginTime").isEmpty());

        // The pay answers with code 1003 and a JSON body naming the order o-1.
        GSCSdkCenter.pay(600, "o-1", "gem", "60 gems", 1, 60, "http://game/notify", "r-1", "hero", "gem", "", "zone 1");
        assertEquals(List.of("pay 1003 {\"message\":\"payment canceled\",\"out_trade_no\":\"o-1\"}"), heard());

        GSCSdkCenter.logout();
        GSCSdkCenter.checkLogin();
        GSCSdkCenter.getUserInfo();
        GSCSdkCenter.accountProtect();
        // After logout, account calls answer 1002 "not logged in", and the logout text names the
        // username from the login answer.
        assertEquals(List.of("logout 10010 " + login.getString("username") + " logged out", "isLogin 10010 false",
                "getUserInfo 1002 not logged in", "accountProtect 1002 not logged in"), heard());
    }

    @Test
    public void gettersExitAgreementsCaptchaAndToast() throws Exception {
        GSCSdkCenter.init("m-1", "a-1", "s-1", "k-1");
        heard();
        GSCSdkCenter.getSdkType();
        GSCSdkCenter.getChannelId();
        GSCSdkCenter.notifyZone("s-1", "zone 1", "r-1", "hero");
        GSCSdkCenter.createRole("r-1", "hero");
        GSCSdkCenter.stop();
        GSCSdkCenter.start();
        GSCSdkCenter.exit();
        GSCSdkCenter.showAgreementWithLicence();
        GSCSdkCenter.showAgreementWithPrivacy();
        // notifyZone, createRole, stop and start send no callback; the other five answer in call
        // order.
        assertEquals(List.of("sdkType 10010 1", "channelId 10010 1", "exit 10010 user exit game",
                "agreementWithLicence 10010 success", "agreementWithPrivacy 10010 success"), heard());

        GSCSdkCenter.getFingerprint();
        GSCSdkCenter.showGeetestView();
        List<String> heard = heard();
        // The fingerprint varies, so only its prefix is checked. The captcha must have a non-empty
        // challenge and an empty image_token.
        assertTrue(heard.get(0).startsWith("fingerprint 10010 "));
        JSONObject captcha = new JSONObject(heard.get(1).substring("geetestView 10010 ".length()));
        assertFalse(captcha.getString("challenge").isEmpty());
        assertEquals("", captcha.getString("image_token"));

        GSCSdkCenter.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
