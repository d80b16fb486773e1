package com.xiaomi.adc;

public final class HashUtil {

    /**
     * The MD5 digest as 32 lowercase hex digits.
     */
    public static String hash(byte[] bytes) {
        return Md5Util.md5Hex(bytes);
    }
}
