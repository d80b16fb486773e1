/*
 * Bounds an LruCache of bitmaps by memory in kilobytes rather than by entry count, so the
 * constructor's maxSize is a KiB budget; sizeOf asks PatchProxy twice, with Object and then String
 * and Bitmap parameter types, before using its own formula.
 */
package com.xiaomi.adc.imgLoader;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

public final class MemoryCache extends LruCache<String, Bitmap> {
    public static ChangeQuickRedirect changeQuickRedirect;
    final ImageCache cache;

    MemoryCache(ImageCache cache, int maxSize) {
        super(maxSize);
        this.cache = cache;
    }

    @Override
    protected final int sizeOf(String key, Bitmap value) {
        Object[] objects = new Object[]{key, value};
        ChangeQuickRedirect redirect = changeQuickRedirect;

        PatchProxyResult result = PatchProxy.proxy(objects, this, redirect, false, 529, new Class[]{Object.class,
                Object.class}, Integer.TYPE);
        if (result.isSupported) {
            return ((int) result.result);
        } else {

            Object[] objects2 = new Object[]{key, value};
            ChangeQuickRedirect redirect2 = changeQuickRedirect;

            PatchProxyResult result2 = PatchProxy.proxy(objects2, this, redirect2, false, 528, new Class[]{String.class,
                    Bitmap.class}, Integer.TYPE);
            if (result2.isSupported) {
                return ((int) result2.result);
            } else {
                // Integer division rounds down: a 1000x500 ARGB_8888 bitmap has 4000 row bytes, so
                // 4000*500/1024 = 1953.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        }
    }
}
