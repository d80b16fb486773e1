package com.xiaomi.gamecenter.sdk.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * Installs the game-center service app (the GameCenterService stand-in) on the Robolectric device
 * at the given version, so that the SDK's bind to it is answered by the stand-in's binder. A run
 * can type: com.xiaomi.gamecenter.sdk.service.GameCenterInstall.install 7000500
 */
public class GameCenterInstall {
    public static final String PACKAGE = "com.xiaomi.gamecenter.sdk.service";

    public static void install(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent bind = new Intent(PACKAGE).setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, GameCenterService.class.getName()), new GameCenterService().onBind(bind));
    }
}
