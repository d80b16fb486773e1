package com.xiaomi.adc;

import java.util.Base64;

/**
 * Standard Base64 without line breaks. decode skips line breaks and gives an empty array for null
 * or malformed text.
 */
public final class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (RuntimeException e) {
            return new byte[0];
        }
    }
}
