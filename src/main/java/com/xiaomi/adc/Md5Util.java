/*
 * MD5 helpers that return the digest as raw bytes, as a 32-character lowercase hex string, or as
 * the middle 16 characters of that string. md5StringHex takes text instead and builds its hex from
 * a lookup table. The byte-array methods return null for null input and when MD5 is unavailable;
 * md5StringHex returns null for null or empty text. Each method checks PatchProxy first and
 * returns a registered replacement's result. md5StringHex also checks one hook for the whole
 * digest and one per byte, so single hex pairs can be replaced.
 */
package com.xiaomi.adc;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Indexed by a value from 0 to 15 to get its lowercase hex digit; md5StringHex looks up each
     * nibble here.
     */
    private static final String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    public static String md5Hex16(byte[] bytes) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{bytes}, null, changeQuickRedirect, true, 120, new Class[]{byte[].class}, String.class);
        if (proxyResult.isSupported) {
            return (String)proxyResult.result;
        } else {
            if (bytes != null) {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    messageDigest.update(bytes);
                    StringBuffer sb = new StringBuffer();
                    byte[] md5 = messageDigest.digest();

                    for(int offset = 0; offset < md5.length; ++offset) {
                        // Java bytes are signed, so e.g. -86 becomes 170 (0xaa) after adding 256.
                        int i = md5[offset];
                        if (i < 0) {
                            i += 256;
                        }

                        // toHexString drops a leading zero, so 10 alone would give just "a"; the
                        // padding keeps every byte at two characters and the whole string at 32.
                        if (i < 16) {
                            sb.append("0");
                        }

                        sb.append(Integer.toHexString(i));
                    }

                    // Keeps hex characters 8 through 23, which are digest bytes 4 through 11, as a
                    // 16-character string.
                    return sb.toString().substring(8, 24);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    public static byte[] md5(byte[] bytes) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{bytes}, null, changeQuickRedirect, true, 121, new Class[]{byte[].class}, byte[].class);
        if (proxyResult.isSupported) {
            return (byte[])proxyResult.result;
        } else {
            if (bytes != null) {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    messageDigest.update(bytes);
                    return messageDigest.digest();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    public static String md5Hex(byte[] bytes) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{bytes}, null, changeQuickRedirect, true, 122, new Class[]{byte[].class}, String.class);
        if (proxyResult.isSupported) {
            return (String)proxyResult.result;
        } else {
            if (bytes != null) {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    messageDigest.update(bytes);
                    StringBuffer sb = new StringBuffer();
                    byte[] md5 = messageDigest.digest();

                    for(int offset = 0; offset < md5.length; ++offset) {
                        // Same unsigned conversion and zero padding as md5Hex16, so the 16 digest
                        // bytes always yield exactly 32 characters.
                        int i = md5[offset];
                        if (i < 0) {
                            i += 256;
                        }

                        if (i < 16) {
                            sb.append("0");
                        }

                        sb.append(Integer.toHexString(i));
                    }

                    return sb.toString();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    public static final String md5StringHex(String s) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{s}, null, changeQuickRedirect, true, 123, new Class[]{String.class}, String.class);
        if (proxyResult.isSupported) {
            return (String)proxyResult.result;
        } else if (TextUtils.isEmpty(s)) {
            return null;
        } else {
            MessageDigest md5 = null;

            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                ;
            }

            // getBytes() uses the platform default charset, so non-ASCII text can hash differently
            // from its UTF-8 encoding.
            md5.update(s.getBytes());
            byte[] b = md5.digest();

            // byte array to hex string, with patch hooks for the whole array and for each byte
            PatchProxyResult arrayProxyResult = PatchProxy.proxy(new Object[]{b}, null, changeQuickRedirect, true, 124, new Class[]{byte[].class}, String.class);
            if (arrayProxyResult.isSupported) {
                return (String)arrayProxyResult.result;
            }

            StringBuffer resultSb = new StringBuffer();

            for(int i = 0; i < b.length; ++i) {
                int n = b[i];
                // When a replacement for this byte is registered, its text is appended instead of
                // the table lookup, and its length is not checked.
                PatchProxyResult byteProxyResult = PatchProxy.proxy(new Object[]{(byte) n}, null, changeQuickRedirect, true, 125, new Class[]{byte.class}, String.class);
                String hex;
                if (byteProxyResult.isSupported) {
                    hex = (String)byteProxyResult.result;
                } else {
                    if (n < 0) {
                        n += 256;
                    }

                    // The high and low nibbles index hexDigits, e.g. 171 gives 10 and 11, hence
                    // "ab"; the +256 above keeps both indices within 0 to 15.
                    int d1 = n / 16;
                    int d2 = n % 16;
                    hex = hexDigits[d1] + hexDigits[d2];
                }
                resultSb.append(hex);
            }

            return resultSb.toString();
        }
    }
}
