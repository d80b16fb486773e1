package com.xiaomi.adc;

import android.content.Context;

/**
 * Looks resources up by name in the app's package, since the SDK ships without an R class. 0 means
 * there is no such resource.
 */
public final class ResourceHelper {

    public static int getLayoutId(Context context, String name) {
        return lookup(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return lookup(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return lookup(context, name, "drawable");
    }

    public static int getStyleId(Context context, String name) {
        return lookup(context, name, "style");
    }

    private static int lookup(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
