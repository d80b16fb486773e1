/*
 * Holds cached update data in one shared instance: local info, service config and token JSON, with
 * isReady true only when all three are set and clear resetting them and deleting the cache file.
 * Static helpers report whether the market app can open a details link and whether the cloud
 * service package is installed as a system app, the latter remembered in a static field.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.File;

/**
 * 缓存获取的数据用于外部调用的接口
 */
public class UpdateCache {
    public static ChangeQuickRedirect changeQuickRedirect;
    static final boolean assertionsDisabled;
    private static final UpdateCache instance;
    /**
     * Null means not checked yet; after the first check it keeps the result for the rest of the
     * process.
     */
    static Boolean miCloudInstalled;
    ServiceConfig serviceConfig;
    boolean initialized = false;
    LocalInfo localInfo;
    org.json.JSONObject serviceTokenInfo;

    static {
        assertionsDisabled = !UpdateCache.class.desiredAssertionStatus();
        instance = new UpdateCache();
        miCloudInstalled = null;
    }

    static UpdateCache getInstance() {
        return instance;
    }

    private UpdateCache() {
    }

    final boolean isReady() {
        return (this.localInfo == null || this.serviceConfig == null || this.serviceTokenInfo == null) ? false : true;
    }

    /**
     * The delete result is ignored, so clearing when no cache file exists is harmless.
     */
    final void clear(Context context) {
        if (!PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 10, new Class[]{Context.class}, Void.TYPE).isSupported) {
            this.localInfo = null;
            this.serviceConfig = null;
            this.serviceTokenInfo = null;
            getCacheFile(context).delete();
        }
    }

    final File getCacheFile(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 14, new Class[]{Context.class}, File.class);
        if (result.isSupported) {
            return (File) result.result;
        }
        // Dot-prefixed file in the app's external cache directory; clear deletes it.
        return new File(context.getExternalCacheDir(), ".miadc");
    }

    /**
     * True when the Xiaomi app market can open the market's details link.
     */
    static boolean isMarketAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.xiaomi.com/details?id=com.xiaomi.gamecenter.sdk.service"));
        intent.setPackage("com.xiaomi.market");
        // Resolves only against the market package, so false when that app is absent or cannot
        // handle the link.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isMiCloudInstalled(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, (byte) 1}, null, changeQuickRedirect, true, 15, new Class[]{Context.class, Boolean.TYPE}, Boolean.TYPE);
        if (result.isSupported) {
            return (Boolean) result.result;
        }
        Boolean cached = miCloudInstalled;
        if (cached != null) {
            return cached;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // 云服务须为系统应用 (flags & 1 即 FLAG_SYSTEM)
            miCloudInstalled = (packageManager.getPackageInfo("com.miui.cloudservice", 0).applicationInfo.flags & 1) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package counts as not installed, and that answer is cached too.
            miCloudInstalled = Boolean.FALSE;
        }
        return miCloudInstalled;
    }
}
