/*
 * Reports whether the app's own manifest requests a permission by scanning the
 * requestedPermissions of its package info; it does not check whether the permission is granted.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class PermissionChecker {

    public static boolean hasPermission(Context context, String permission) {

        PackageManager pkgManager = context.getPackageManager();
        String pkgName = context.getPackageName();
        try {
            PackageInfo info = pkgManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;

            if (permissions != null) {
                for (String p : permissions) {
                    // TextUtils.equals accepts a null permission argument instead of throwing.
                    if (TextUtils.equals(permission, p)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info falls through to false.
            e.printStackTrace();
        }
        return false;
    }

}
