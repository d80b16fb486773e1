package com.xiaomi.adc;

/**
 * Keys and fixed values shared by the sign-in, the cache file, the log upload and the server
 * stand-in. The AES keys are 16 bytes. SEPARATOR is also used as a regex by split(), so it holds no
 * regex metacharacters, and it never occurs in Base64 text or in a device id.
 */
public final class AdcConstants {
    public static final String SEPARATOR = "#~#";
    public static final String CACHE_KEY = "miadc.cache.k16!";
    public static final String AES_KEY = "miadc.server.k16";
    public static final String LOG_ENCRYPT_KEY = "miadc.upload.k16";
    public static final String CRASH_NOTICE_PATH = "/misdk/v2/init/crashNotice";
}
