/*
 * Does its work in onCreate. That method reads miAdcAppId and miAdcAppKey from the application's
 * manifest meta-data, strips the mi_ prefix from both, parses the rest as longs, and passes them
 * to MiAdc.init2. The query, insert, update, delete and getType methods return fixed values and
 * store nothing.
 */
package com.xiaomi.adc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

/**
 * miadc sdk自动初始化
 */
public class MiAdcProvider extends ContentProvider {
    public static ChangeQuickRedirect changeQuickRedirect;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 276, new Class[0], Boolean.TYPE);
        if (proxy.isSupported) {
            return (Boolean) proxy.result;
        }
            // A null context skips initialization but still reports success.
            Context context = this.getContext();
            if (context != null) {
                try {
                    String errorMsg = "AndroidManifest.xml中\n" +
                            "miAdcAppId和miAdcAppKey必须加上前缀mi_,例如\n" +
                            "        <meta-data\n" +
                            "            android:name=\"miAdcAppId\"\n" +
                            "            android:value=\"mi_288xxxxxxxxxxxxxxxx\" />";

                    IllegalArgumentException prefixError = new IllegalArgumentException(errorMsg);
                    // GET_META_DATA is needed for metaData to be filled in on the returned
                    // ApplicationInfo.
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
                    // With no meta-data, or with either the id or the key missing, onCreate
                    // returns true without calling init2.
                    if (applicationInfo.metaData == null) {
                        return true;
                    }
                    String miAdcAppId = applicationInfo.metaData.getString("miAdcAppId");
                    String miAdcAppKey = applicationInfo.metaData.getString("miAdcAppKey");
                    if (miAdcAppId == null || miAdcAppKey == null) {
                        return true;
                    }
                    // Bundle.getString returns null for meta-data the manifest stores as a number;
                    // the mi_ prefix keeps both values strings. For example, mi_12345 becomes
                    // 12345 after substring(3).
                    if (!miAdcAppId.startsWith("mi_")) {
                        throw prefixError;
                    }
                    String miAdcAppIdValue = miAdcAppId.substring(3);
                    if (!miAdcAppKey.startsWith("mi_")) {
                        throw prefixError;
                    }
                    String miAdcAppKeyValue = miAdcAppKey.substring(3);
                    MiAdc.init2(context, Long.valueOf(Long.parseLong(miAdcAppIdValue)),
                            Long.valueOf(Long.parseLong(miAdcAppKeyValue)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
