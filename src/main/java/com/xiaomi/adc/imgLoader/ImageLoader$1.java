package com.xiaomi.adc.imgLoader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.xiaomi.adc.MiAdc;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

/**
 * Runs on the handler's thread. message.arg1 is the request id and message.what is the outcome.
 */
public final class ImageLoader$1 extends Handler {
    public static ChangeQuickRedirect changeQuickRedirect;

    final ImageLoader loader;

    public ImageLoader$1(ImageLoader imageLoader) {
        this.loader = imageLoader;
    }

    @Override
    public final void handleMessage(Message message) {
        if (PatchProxy.proxy(new Object[]{message}, this, changeQuickRedirect, false, 506, new Class[]{Message.class}, Void.TYPE).isSupported) {
            return;
        }
        int taskIndex = message.arg1;
        // Ids no longer in imageTargets are ignored, so a late message for a finished request does
        // nothing.
        if (this.loader.imageTargets.containsKey(Integer.valueOf(taskIndex))) {
            // -1: cache init failed, 0: cache ready, 1: image loaded; anything else resets the view
            switch (message.what) {
                case 0:
                    this.loader.cacheReady = true;
                    // fall through
                case -1:
                    // Both outcomes start the loader, but only 0 also enables the cache, so after
                    // -1 queued tasks run network-only.
                    this.loader.started = true;
                    if (this.loader.pendingTasks != null) {
                        for (ImageLoadTask imageLoadTask : this.loader.pendingTasks) {
                            if (!this.loader.cacheReady) {
                                imageLoadTask.networkOnly = true;
                            }
                            MiAdc.getExecutor().submit(imageLoadTask);
                        }
                        // Returns before the cleanup below, so this id's entry stays in
                        // imageTargets.
                        return;
                    }
                    break;
                case 1:
                    // A missing or non-Bitmap result falls through to the error handling.
                    if (message.obj != null && message.obj instanceof Bitmap) {
                        ImageRequest imageRequest = (ImageRequest) this.loader.imageTargets.get(Integer.valueOf(taskIndex));
                        Bitmap bitmap = (Bitmap) message.obj;
                        // imageView is null once trackRequest gave the view to a newer request;
                        // the bitmap is then dropped.
                        if (!PatchProxy.proxy(new Object[]{bitmap}, imageRequest, ImageRequest.changeQuickRedirect, false, 532, new Class[]{Bitmap.class}, Void.TYPE).isSupported && imageRequest.imageView != null) {
                            imageRequest.imageView.setImageBitmap(bitmap);
                            imageRequest.imageView.postInvalidate();
                        }
                        break;
                    }
                    // fall through
                default:
                    ImageRequest failedRequest = (ImageRequest) this.loader.imageTargets.get(Integer.valueOf(taskIndex));
                    // errorResId -1 means there is no error image.
                    if (!PatchProxy.proxy(new Object[0], failedRequest, ImageRequest.changeQuickRedirect, false, 533, new Class[0], Void.TYPE).isSupported && failedRequest.imageView != null && failedRequest.errorResId != -1) {
                        failedRequest.imageView.setBackgroundResource(failedRequest.errorResId);
                        failedRequest.imageView.invalidate();
                    }
                    break;
            }
            // Releases the view and the id so the view can take a new request.
            if (((ImageRequest) this.loader.imageTargets.get(Integer.valueOf(taskIndex))).imageView != null) {
                this.loader.viewTaskIndex.remove(((ImageRequest) this.loader.imageTargets.get(Integer.valueOf(taskIndex))).imageView);
            }
            this.loader.imageTargets.remove(Integer.valueOf(taskIndex));
        }
    }
}
