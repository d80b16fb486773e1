package com.xiaomi.adc;

import java.util.UUID;

public final class NonceUtil {

    /**
     * 32 random hex digits: safe in a URL and in a file name.
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
