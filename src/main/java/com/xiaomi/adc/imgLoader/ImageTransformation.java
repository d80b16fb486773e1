package com.xiaomi.adc.imgLoader;

import android.graphics.Bitmap;

/**
 * Changes a loaded image before it is shown. src is null when loading failed; a null result
 * makes the load fail.
 */
public interface ImageTransformation {
    Bitmap transform(Bitmap src, int width, int height);
}
