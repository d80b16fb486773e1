package com.xiaomi.adc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's version, and the activities of the game that are alive.
 */
public final class AppHelper {
    /**
     * Held weakly so a finished activity can be collected.
     */
    static final List<WeakReference<Activity>> activities = new ArrayList<>();

    /**
     * The game's versionName, "" if it cannot be read.
     */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static synchronized void attach(Activity activity) {
        detach(activity);
        activities.add(new WeakReference<>(activity));
    }

    static synchronized void detach(Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity live = activities.get(i).get();
            if (live == null || live == activity) {
                activities.remove(i);
            }
        }
    }
}
