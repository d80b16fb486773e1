package com.xiaomi.adc.imgLoader;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Initialises ImageCache with the loader's handler and reports the outcome: what 0 when the cache
 * singleton exists, -1 otherwise.
 */
public final class ImageLoader$2 implements Runnable {
    public static ChangeQuickRedirect changeQuickRedirect;

    final ImageLoader loader;

    final Context context;

    public ImageLoader$2(ImageLoader imageLoader, Context context) {
        this.loader = imageLoader;
        this.context = context;
    }

    @Override
    public final void run() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 507, new Class[0], Void.TYPE).isSupported) {
            ImageCache instance = ImageCache.getInstance();
            Context context = this.context.getApplicationContext();
            Handler handler = this.loader.handler;
            if (!PatchProxy.proxy(new Object[]{context, handler}, instance, ImageCache.changeQuickRedirect, false, 509, new Class[]{Context.class, Handler.class}, Void.TYPE).isSupported) {
                Log.d("MiGameImgLoader", "Cache start init");
                if (ImageCache.instance != null) {
                    // memory cache sized to a tenth of the heap, in KB
                    if (!PatchProxy.proxy(new Object[0], instance, ImageCache.changeQuickRedirect, false, 515, new Class[0], Void.TYPE).isSupported) {
                        // Example: a 256 MB heap gives 262144 KB, so the memory cache gets 26214
                        // KB.
                        int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
                        instance.memoryCache = new MemoryCache(instance, maxMemoryKb / 10);
                    }
                    // disk cache directory
                    if (!PatchProxy.proxy(new Object[]{context}, instance, ImageCache.changeQuickRedirect, false, 516, new Class[]{Context.class}, Void.TYPE).isSupported) {
                        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, instance, ImageCache.changeQuickRedirect, false, 524, new Class[]{Context.class}, String.class);
                        String cachePath;
                        if (result.isSupported) {
                            cachePath = (String) result.result;
                        } else {
                            // Uses the internal files dir only when external storage is unmounted
                            // and removable; otherwise it uses the external files dir, which may
                            // be null.
                            if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                                File filesDir = context.getFilesDir();
                                cachePath = filesDir != null ? filesDir.getPath() : null;
                            } else {
                                File externalFilesDir = context.getExternalFilesDir(null);
                                cachePath = externalFilesDir != null ? externalFilesDir.getPath() : null;
                            }
                            // Fallback when the chosen directory is unavailable.
                            if (TextUtils.isEmpty(cachePath)) {
                                cachePath = "data/data/" + context.getPackageName() + "/cache/image_manager_disk_cache";
                            }
                        }
                        if (TextUtils.isEmpty(cachePath)) {
                            Log.e("MiGameImgLoader", "Cache file path null!!!");
                        } else {
                            // The leading slash in the child name still yields a subdirectory of
                            // cachePath.
                            instance.cacheDir = new File(cachePath, "/Image_Cache");
                            Log.d("MiGameImgLoader", "Cache dir path:" + instance.cacheDir.getPath());
                            boolean exists = instance.cacheDir.exists();
                            if (instance.timestamps == null) {
                                instance.timestamps = new ConcurrentHashMap<>();
                            }
                            // An existing directory is scanned into timestamps; a missing one is
                            // created.
                            if (!exists) {
                                exists = instance.cacheDir.mkdirs();
                            } else {
                                instance.openJournal();
                            }
                            // A null cacheDir marks the disk cache as unusable, yet initialisation
                            // still reports success.
                            if (!exists) {
                                instance.cacheDir = null;
                                Log.e("MiGameImgLoader", "Cache file creation failed !!!");
                            }
                        }
                    }
                    // Sent even when the disk directory failed, so the loader treats the cache as
                    // ready.
                    handler.sendEmptyMessage(0);
                    Log.d("MiGameImgLoader", "Cache init success");
                    return;
                }
                Log.e("MiGameImgLoader", "Cache init failed");
                handler.sendEmptyMessage(-1);
            }
        }
    }
}
