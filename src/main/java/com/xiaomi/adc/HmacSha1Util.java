/*
 * Computes HMAC-SHA1 signatures of a byte array under a string key, which is UTF-8 encoded before
 * use. hmacSha1 returns the 20-byte result as 40 lowercase hex characters via toHex and lets any
 * failure propagate. hmacSha1Quiet returns the same MAC Base64-encoded by Base64Codec and gives
 * null on any exception, so the two outputs are not interchangeable. Each method defers to a
 * PatchProxy replacement when one is registered.
 */
package com.xiaomi.adc;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSha1Util {

    public static ChangeQuickRedirect changeQuickRedirect;

    public static String hmacSha1(byte[] content, String key) throws Exception {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{content, key}, null, changeQuickRedirect, true, 84, new Class[]{byte[].class, String.class}, String.class);
        if (proxyResult.isSupported) {
            return (String)proxyResult.result;
        } else {
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(content);
            return toHex(rawHmac).toString();
        }
    }

    /**
     * A null key makes getBytes throw inside the try, so the caller gets null rather than an
     * exception.
     */
    public static String hmacSha1Quiet(byte[] content, String key) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{content, key}, null, changeQuickRedirect, true, 85, new Class[]{byte[].class, String.class}, String.class);
        if (proxyResult.isSupported) {
            return (String)proxyResult.result;
        } else {
            try {
                byte[] keyBytes = key.getBytes("UTF-8");
                SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(signingKey);
                byte[] rawHmac = mac.doFinal(content);
                return Base64Codec.encode(rawHmac);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Returns null for null input. Negative bytes print as their unsigned value through %02x on a
     * Byte, e.g. -1 gives "ff" and 10 gives "0a", so the output is always twice the input length.
     */
    private static StringBuilder toHex(byte[] bytes) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{bytes}, null, changeQuickRedirect, true, 86, new Class[]{byte[].class}, StringBuilder.class);
        if (proxyResult.isSupported) {
            return (StringBuilder)proxyResult.result;
        } else if (bytes == null) {
            return null;
        } else {
            StringBuilder result = new StringBuilder();

            byte b;
            // appends each byte as two lowercase hex digits
            for(int i = 0; i < (bytes.length) ; b = bytes[i], result.append(String.format("%02x", new Object[]{Byte.valueOf(b)})),  i++);
            return result;
        }
    }
}
