package com.xiaomi.adc.imgLoader;

/**
 * A listener ImageCache can hold for its cache events; it calls none yet.
 */
public interface CacheListener {
}
