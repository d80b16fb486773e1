package com.xiaomi.adc.imgLoader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.xiaomi.adc.MiAdc;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton loader. Tasks submitted before the cache reports in wait in pendingTasks; afterwards
 * they go straight to the executor, and are flagged network-only if the cache never became ready.
 */
public class ImageLoader implements ImageCallback {
    public static ChangeQuickRedirect changeQuickRedirect;
    public Executor executor;
    public ConcurrentHashMap<Integer, ImageRequest> imageTargets;
    private static volatile ImageLoader instance;
    public Handler handler;
    public AtomicInteger requestCounter;
    public ConcurrentHashMap<ImageView, Integer> viewTaskIndex;
    public int currentIndex;
    public String logTag;
    public volatile boolean running;
    LinkedList<ImageLoadTask> pendingTasks;
    volatile boolean started;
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
        // Double-checked locking; instance is volatile so a second thread never sees a half-built
        // loader.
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
            // 0 keeps the current background; the drawable is cleared either way, and any error is
            // only printed.
            if (res != 0) {
                imageView.setBackgroundResource(res);
            }
            imageView.setImageDrawable(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * requestId must already be in imageTargets. Each view maps to one request, and a newer
     * request for the same view detaches the older one.
     */
    @Override
    public final void trackRequest(int requestId) {
        if (PatchProxy.proxy(new Object[]{requestId}, this, changeQuickRedirect, false, 504, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        } else if (this.viewTaskIndex == null) {
            Log.e("MiGameImgLoader", "ImgList is null!");
        } else if (this.viewTaskIndex.containsKey(this.imageTargets.get(Integer.valueOf(requestId)).imageView)) {
            // The older request keeps its entry but loses its view, so its later result is not
            // drawn over the newer image.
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
        // Set before either path, so queued and immediate tasks both report to this handler.
        imageLoadTask.handler = this.handler;
        if (this.started) {
            if (this.executor == null) {
                this.executor = MiAdc.getExecutor();
            }
            // The cache is not ready, so the task is marked network-only.
            if (!this.cacheReady) {
                imageLoadTask.networkOnly = true;
            }
            this.executor.execute(imageLoadTask);
            return;
        }
        // The queue is created on first use; the handler drains it once start-up finishes.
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
        this.handler = new ImageLoader$1(this);
        MiAdc.getExecutor().execute(new ImageLoader$2(this, context));
    }

    /**
     * Loads url into imageView on the main thread's call, from the cache or the network, decoded
     * at the view's size (full size before layout). On failure the view gets errorResId as its
     * background (-1 for none). A newer load for the same view replaces this one. Returns the id.
     */
    public final int load(ImageView imageView, String url, int errorResId, ImageTransformation transformation) {
        init(imageView.getContext());
        int requestCode = this.requestCounter.incrementAndGet();
        ImageRequest request = new ImageRequest(requestCode, url, this);
        request.requestId = requestCode;
        request.imageView = imageView;
        request.errorResId = errorResId;
        request.transformation = transformation;
        this.imageTargets.put(requestCode, request);
        trackRequest(requestCode);
        submit(new ImageLoadTask(url, imageView.getWidth(), imageView.getHeight(), requestCode, transformation, request.useCache));
        return requestCode;
    }
}
