package com.xiaomi.adc.imgLoader;

/**
 * What an ImageRequest reports to: the loader that tracks the request's view and runs its task.
 */
public interface ImageCallback {
    /** Gives the request's view to requestId, which must already be in the loader's targets. */
    void trackRequest(int requestId);

    void submit(ImageLoadTask imageLoadTask);
}
