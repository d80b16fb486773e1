/*
 * Loads images into ImageViews through a singleton that keeps per-request state and replies on a
 * Handler. init must run first: it builds the maps and counter, reserves id 0, and starts
 * CacheInitTask, which sets up a memory cache and a disk directory and then posts a message under
 * id 0. Until ResultHandler gets that message, submit queues tasks in pendingTasks; afterwards
 * tasks go straight to the executor, marked network-only if the cache did not come up. load
 * records an ImageRequest under a new id, binds the view to it and submits an ImageLoadTask, whose
 * reply ResultHandler applies to the view before dropping the request.
 */
package com.xiaomi.adc.imgLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.xiaomi.adc.MiAdc;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader implements ImageCallback {
    /**
     * Checked at the start of several methods: when PatchProxy reports the call as supported, its
     * result replaces the method body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    public Executor executor;
    /**
     * Maps each live request id to its ImageRequest until ResultHandler has applied the reply; id
     * 0 stands for the cache set-up.
     */
    public ConcurrentHashMap<Integer, ImageRequest> imageTargets;
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance.
     */
    private static volatile ImageLoader instance;
    public Handler handler;
    public AtomicInteger requestCounter;
    /**
     * Maps each view to the id of its newest request, so an older request for the same view can be
     * detached.
     */
    public ConcurrentHashMap<ImageView, Integer> viewTaskIndex;
    public int currentIndex;
    public String logTag;
    /**
     * Set by the first init call so every later call returns at once.
     */
    public volatile boolean running;
    /**
     * Tasks submitted before the cache set-up has reported; ResultHandler hands them to the
     * executor once it does.
     */
    LinkedList<ImageLoadTask> pendingTasks;
    /**
     * Becomes true when the cache set-up reports, success or failure; until then submit queues
     * instead of running.
     */
    volatile boolean started;
    /**
     * True only after a successful cache set-up; otherwise tasks are flagged network-only.
     */
    boolean cacheReady;

    private ImageLoader() {
        this.running = false;
        this.started = false;
        this.cacheReady = false;
        this.currentIndex = -1;
    }

    public static ImageLoader getInstance() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 500, new Class[0], ImageLoader.class);
        if (result.isSupported) {
            return (ImageLoader) result.result;
        }
        // Double-checked locking: once the instance exists, callers skip the lock.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public static void resetView(Context context, ImageView imageView, int res) {
        if (PatchProxy.proxy(new Object[]{context, imageView, res}, null, changeQuickRedirect, true, 501, new Class[]{Context.class, ImageView.class, Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        try {
            // A res of 0 leaves the background as it is; the drawable is cleared either way.
            if (res != 0) {
                imageView.setBackgroundResource(res);
            }
            imageView.setImageDrawable(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void trackRequest(int requestId) {
        if (PatchProxy.proxy(new Object[]{requestId}, this, changeQuickRedirect, false, 504, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        } else if (this.viewTaskIndex == null) {
            Log.e("MiGameImgLoader", "ImgList is null!");
        } else if (this.viewTaskIndex.containsKey(this.imageTargets.get(Integer.valueOf(requestId)).imageView)) {
            this.imageTargets.get(this.viewTaskIndex.get(this.imageTargets.get(Integer.valueOf(requestId)).imageView)).imageView = null;
            this.viewTaskIndex.put(this.imageTargets.get(Integer.valueOf(requestId)).imageView, Integer.valueOf(requestId));
        } else {
            this.viewTaskIndex.put(this.imageTargets.get(Integer.valueOf(requestId)).imageView, Integer.valueOf(requestId));
        }
    }

    @Override
    public final void submit(ImageLoadTask imageLoadTask) {
        if (PatchProxy.proxy(new Object[]{imageLoadTask}, this, changeQuickRedirect, false, 505, new Class[]{ImageLoadTask.class}, Void.TYPE).isSupported) {
            return;
        }
        // Every task replies through the loader's handler, so results are applied on the thread
        // that ran init.
        imageLoadTask.handler = this.handler;
        if (this.started) {
            // The executor is fetched lazily on the first submit after start.
            if (this.executor == null) {
                this.executor = MiAdc.getExecutor();
            }
            // If the cache is not ready, the task is marked network-only.
            if (!this.cacheReady) {
                imageLoadTask.networkOnly = true;
            }
            this.executor.execute(imageLoadTask);
            return;
        }
        // Not started yet: the task waits here until ResultHandler drains the list.
        if (this.pendingTasks == null) {
            this.pendingTasks = new LinkedList<>();
        }
        this.pendingTasks.add(imageLoadTask);
    }

    /**
     * Starts the loader once: its handler on this thread's looper (call it on the main thread) and
     * the cache set-up on the executor. The set-up reports under id 0, so imageTargets keeps 0 for
     * it until then and requests count from 1.
     */
    public final void init(Context context) {
        if (this.running) {
            return;
        }
        this.running = true;
        this.imageTargets = new ConcurrentHashMap<>();
        this.viewTaskIndex = new ConcurrentHashMap<>();
        this.requestCounter = new AtomicInteger();
        this.imageTargets.put(0, new ImageRequest(0, null, this));
        this.handler = new ResultHandler(this);
        MiAdc.getExecutor().execute(new CacheInitTask(this, context));
    }

    /**
     * Loads url into imageView on the main thread's call, from the cache or the network, decoded
     * at the view's size (full size before layout). On failure the view gets errorResId as its
     * background (-1 for none). A newer load for the same view replaces this one. Returns the id.
     */
    public final int load(ImageView imageView, String url, int errorResId, ImageTransformation transformation) {
        // init does nothing after its first call, so load can call it every time.
        init(imageView.getContext());
        // incrementAndGet starts at 1, leaving 0 to the cache set-up: the first load gets id 1,
        // the second id 2.
        int requestCode = this.requestCounter.incrementAndGet();
        ImageRequest request = new ImageRequest(requestCode, url, this);
        request.requestId = requestCode;
        request.imageView = imageView;
        request.errorResId = errorResId;
        request.transformation = transformation;
        this.imageTargets.put(requestCode, request);
        // Detaches any earlier request still bound to this view before the new task is submitted.
        trackRequest(requestCode);
        submit(new ImageLoadTask(url, imageView.getWidth(), imageView.getHeight(), requestCode, transformation, request.useCache));
        return requestCode;
    }

    /**
     * Runs on the looper of the thread that called init and applies each reply, keyed by
     * message.arg1, to its request.
     */
    static final class ResultHandler extends Handler {
        public static ChangeQuickRedirect changeQuickRedirect;

        final ImageLoader loader;

        ResultHandler(ImageLoader imageLoader) {
            this.loader = imageLoader;
        }

        @Override
        public final void handleMessage(Message message) {
            if (PatchProxy.proxy(new Object[]{message}, this, changeQuickRedirect, false, 506, new Class[]{Message.class}, Void.TYPE).isSupported) {
                return;
            }
            int requestId = message.arg1;
            // Replies for ids no longer in imageTargets are dropped.
            if (this.loader.imageTargets.containsKey(Integer.valueOf(requestId))) {
                // -1: cache init failed, 0: cache ready, 1: image loaded; anything else resets the view
                switch (message.what) {
                    case 0:
                        this.loader.cacheReady = true;
                        // fall through
                    case -1:
                        this.loader.started = true;
                        // The queued tasks get the same network-only rule as submit; this path
                        // returns before the clean-up below, so the id 0 entry stays in
                        // imageTargets.
                        if (this.loader.pendingTasks != null) {
                            for (ImageLoadTask imageLoadTask : this.loader.pendingTasks) {
                                if (!this.loader.cacheReady) {
                                    imageLoadTask.networkOnly = true;
                                }
                                MiAdc.getExecutor().submit(imageLoadTask);
                            }
                            return;
                        }
                        // With nothing queued, id 0 is removed by the clean-up below like any
                        // request.
                        break;
                    case 1:
                        // A success whose obj is not a Bitmap falls through to the failure branch.
                        if (message.obj != null && message.obj instanceof Bitmap) {
                            ImageRequest imageRequest = this.loader.imageTargets.get(Integer.valueOf(requestId));
                            Bitmap bitmap = (Bitmap) message.obj;
                            // A request detached by trackRequest has a null view, so a stale
                            // result draws nothing.
                            if (!PatchProxy.proxy(new Object[]{bitmap}, imageRequest, ImageRequest.changeQuickRedirect, false, 532, new Class[]{Bitmap.class}, Void.TYPE).isSupported && imageRequest.imageView != null) {
                                imageRequest.imageView.setImageBitmap(bitmap);
                                imageRequest.imageView.postInvalidate();
                            }
                            break;
                        }
                        // fall through
                    default:
                        ImageRequest failedRequest = this.loader.imageTargets.get(Integer.valueOf(requestId));
                        // An errorResId of -1 means no error background is set.
                        if (!PatchProxy.proxy(new Object[0], failedRequest, ImageRequest.changeQuickRedirect, false, 533, new Class[0], Void.TYPE).isSupported && failedRequest.imageView != null && failedRequest.errorResId != -1) {
                            failedRequest.imageView.setBackgroundResource(failedRequest.errorResId);
                            failedRequest.imageView.invalidate();
                        }
                        break;
                }
                // The view's index entry and the request are dropped, so any later reply under the
                // same id is ignored.
                if (this.loader.imageTargets.get(Integer.valueOf(requestId)).imageView != null) {
                    this.loader.viewTaskIndex.remove(this.loader.imageTargets.get(Integer.valueOf(requestId)).imageView);
                }
                this.loader.imageTargets.remove(Integer.valueOf(requestId));
            }
        }
    }

    /**
     * Runs on the executor, sets up ImageCache and reports through an empty message, whose arg1 is
     * 0.
     */
    static final class CacheInitTask implements Runnable {
        public static ChangeQuickRedirect changeQuickRedirect;

        final ImageLoader loader;

        final Context context;

        CacheInitTask(ImageLoader imageLoader, Context context) {
            this.loader = imageLoader;
            this.context = context;
        }

        @Override
        public final void run() {
            if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 507, new Class[0], Void.TYPE).isSupported) {
                ImageCache cache = ImageCache.getInstance();
                Context appContext = this.context.getApplicationContext();
                Handler handler = this.loader.handler;
                if (!PatchProxy.proxy(new Object[]{appContext, handler}, cache, ImageCache.changeQuickRedirect, false, 509, new Class[]{Context.class, Handler.class}, Void.TYPE).isSupported) {
                    Log.d("MiGameImgLoader", "Cache start init");
                    if (ImageCache.instance != null) {
                        // memory cache sized to a tenth of the heap, in KB
                        if (!PatchProxy.proxy(new Object[0], cache, ImageCache.changeQuickRedirect, false, 515, new Class[0], Void.TYPE).isSupported) {
                            // Example: a 256 MB heap is 262144 KB, so the memory cache gets 26214
                            // KB.
                            int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
                            cache.memoryCache = new MemoryCache(cache, maxMemoryKb / 10);
                        }
                        // disk cache directory
                        if (!PatchProxy.proxy(new Object[]{appContext}, cache, ImageCache.changeQuickRedirect, false, 516, new Class[]{Context.class}, Void.TYPE).isSupported) {
                            PatchProxyResult result = PatchProxy.proxy(new Object[]{appContext}, cache, ImageCache.changeQuickRedirect, false, 524, new Class[]{Context.class}, String.class);
                            String cachePath;
                            if (result.isSupported) {
                                cachePath = (String) result.result;
                            } else {
                                // The internal files dir is used only when external storage is
                                // unmounted and removable; otherwise the external files dir, which
                                // can be null.
                                if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                                    File filesDir = appContext.getFilesDir();
                                    cachePath = filesDir != null ? filesDir.getPath() : null;
                                } else {
                                    File externalFilesDir = appContext.getExternalFilesDir(null);
                                    cachePath = externalFilesDir != null ? externalFilesDir.getPath() : null;
                                }
                                if (TextUtils.isEmpty(cachePath)) {
                                    // An empty or null path falls back to a fixed path under the
                                    // package's data folder.
                                    cachePath = "data/data/" + appContext.getPackageName() + "/cache/image_manager_disk_cache";
                                }
                            }
                            if (TextUtils.isEmpty(cachePath)) {
                                Log.e("MiGameImgLoader", "Cache file path null!!!");
                            } else {
                                // Images live in an Image_Cache subfolder of the chosen path.
                                cache.cacheDir = new File(cachePath, "/Image_Cache");
                                Log.d("MiGameImgLoader", "Cache dir path:" + cache.cacheDir.getPath());
                                boolean exists = cache.cacheDir.exists();
                                if (cache.timestamps == null) {
                                    cache.timestamps = new ConcurrentHashMap<>();
                                }
                                // An existing directory is scanned into timestamps; a missing one is
                                // created.
                                if (!exists) {
                                    // mkdirs returns false on failure, which nulls cacheDir below.
                                    exists = cache.cacheDir.mkdirs();
                                } else {
                                    cache.openJournal();
                                }
                                // The set-up still reports success afterwards, with cacheDir left
                                // null.
                                if (!exists) {
                                    cache.cacheDir = null;
                                    Log.e("MiGameImgLoader", "Cache file creation failed !!!");
                                }
                            }
                        }
                        // Sent even when the disk path was empty or could not be created, so only
                        // the memory cache may be ready.
                        handler.sendEmptyMessage(0);
                        Log.d("MiGameImgLoader", "Cache init success");
                        return;
                    }
                    // With no ImageCache.instance nothing is set up and -1 is sent, so queued and
                    // later tasks run network-only.
                    Log.e("MiGameImgLoader", "Cache init failed");
                    handler.sendEmptyMessage(-1);
                }
            }
        }
    }
}
