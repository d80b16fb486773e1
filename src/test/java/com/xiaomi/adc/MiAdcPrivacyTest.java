/*
 * Checks what accepting privacy through xiaomisdktool.Agree does. The acceptance is stored in
 * shared preferences, the cached account file is loaded back into UpdateCache and SessionManager,
 * and one init request goes to AccountApi with the package name. An init answer with notice type 1
 * opens ViewFaultNoticeActivity. That activity ignores back, opens its link in a new task, brings
 * itself forward when the game resumes and kills the process on close. Setup clears MiAdc's
 * statics and the notice, drops the in-memory account and sets the device id, because the cache
 * file is not loaded for another device.
 */
package com.xiaomi.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syverel.archer.AppHost;
import com.syverel.archer.UnityPlayerActivity;
import com.syverel.xiaomi.xiaomisdktool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import sdkserver.AccountApi;

/** Privacy accepted loads the cached account and asks the server for the crash notice. */
@RunWith(RobolectricTestRunner.class)
public class MiAdcPrivacyTest {

    private AppHost host;

    @Before
    public void freshProcess() throws Exception {
        // MiAdc keeps its context, notice and privacy flag in statics, so each test resets them as
        // a fresh process would have them.
        MiAdc.appContext = null;
        MiAdc.crashNotice = null;
        ReflectionHelpers.setStaticField(MiAdc.class, "privacyAccepted", false);
        // Type 0 with empty texts; the first test replaces it with type 1 before agreeing.
        AccountApi.setNotice(0, "", "", "");
        forgetAccount();
        host = AppHost.start();
        setDeviceId("device-a");
    }

    @Test
    public void interceptingNoticeBlocksTheGame() {
        // A successful login writes the cache file, and forgetAccount then drops only the
        // in-memory copy, so Agree must read the account from the file.
        assertFalse(XmLogin.login(host.main.get(), MiAdc.appId, "code-x2").hasError());
        long fuid = SessionManager.getInstance().account.fuid;
        forgetAccount();
        AccountApi.setNotice(1, "维护公告", "服务器维护中", "https://example.com/notice");
        // AccountApi.inits is not cleared between tests, so requests are counted from its size
        // here.
        int inits = AccountApi.inits.size();

        xiaomisdktool.Agree();
        host.pump();

        assertTrue(host.app.getSharedPreferences(MiAdc.ACCEPT_USER_PRIVACY_SP, Context.MODE_PRIVATE)
                .getBoolean(MiAdc.ACCEPT_USER_PRIVACY_KEY, false));
        assertTrue(UpdateCache.getInstance().isReady());
        assertEquals(fuid, SessionManager.getInstance().account.fuid);
        // Exactly one init request per Agree.
        assertEquals(inits + 1, AccountApi.inits.size());
        assertEquals(host.app.getPackageName(), AccountApi.inits.get(inits).get("packageName"));

        Activity top = host.top();
        assertTrue(top instanceof ViewFaultNoticeActivity);
        FaultNoticeView view = (FaultNoticeView) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("维护公告", view.titleView.getText().toString());
        assertEquals("服务器维护中", view.contentView.getText().toString());
        assertEquals(View.VISIBLE, view.linkView.getVisibility());

        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A full back press, down then up, leaves the notice activity on top and not finishing.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.pump();
        assertSame(top, host.top());
        assertFalse(top.isFinishing());

        view.linkView.performClick();
        Intent link = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/notice", link.getDataString());
        // The link opens as ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        host.main.resume();
        Intent back = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ViewFaultNoticeActivity.class.getName(), back.getComponent().getClassName());
        // Resuming the game activity starts the notice again with FLAG_ACTIVITY_REORDER_TO_FRONT,
        // so the game cannot be used while the notice stands.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        view.closeView.performClick();
        // Close kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void otherNoticeLetsTheGameRun() {
        int inits = AccountApi.inits.size();
        xiaomisdktool.Agree();
        host.pump();
        assertEquals(inits + 1, AccountApi.inits.size());
        assertTrue(host.top() instanceof UnityPlayerActivity);
        // With the default type-0 notice, nothing is stored in crashNotice and the game activity
        // stays on top.
        assertNull(MiAdc.crashNotice);
    }

    @Test
    public void cacheFileOfAnotherDeviceIsIgnored() {
        assertFalse(XmLogin.login(host.main.get(), MiAdc.appId, "code-other").hasError());
        forgetAccount();
        // The cache file was written under device-a. Under device-b it is not loaded, so localInfo
        // stays null and the cache is not ready.
        setDeviceId("device-b");
        xiaomisdktool.Agree();
        host.pump();
        assertNull(UpdateCache.getInstance().localInfo);
        assertFalse(UpdateCache.getInstance().isReady());
    }

    @Test
    public void loginErrors() {
        AccountApi.refusedCodes.add("code-refused");
        // A refused code fails with error 102007 and sub-code 70016.
        MiAdcError refused = XmLogin.login(host.main.get(), MiAdc.appId, "code-refused").error;
        assertEquals(102007, refused.errorCode);
        assertEquals(70016, refused.subErrorCode);

        assertFalse(XmLogin.login(host.main.get(), MiAdc.appId, "code-stale").hasError());
        UpdateCache.getInstance().localInfo.token = "stale";
        // A null code makes login use the cached account. With its token altered, login fails with
        // 102011, leaves the cache not ready and deletes the cache file.
        assertEquals(102011, XmLogin.login(host.main.get(), MiAdc.appId, null).error.errorCode);
        assertFalse(UpdateCache.getInstance().isReady());
        assertFalse(UpdateCache.getInstance().getCacheFile(host.app).exists());
    }

    /** As after a restart: the account is only in the cache file. */
    private static void forgetAccount() {
        UpdateCache cache = UpdateCache.getInstance();
        cache.localInfo = null;
        cache.serviceConfig = null;
        cache.serviceTokenInfo = null;
        // The session account is cleared too, so a matching fuid later proves it came from the
        // file.
        SessionManager.getInstance().account = null;
    }

    private void setDeviceId(String id) {
        // ANDROID_ID in secure settings is the device id that the cache file is matched against.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }
}
