/*
 * Computes MD5 digests of strings and writes byte arrays as lowercase hexadecimal; md5 hashes the
 * string's bytes and passes the digest to toHex.
 */
package com.galvonex.chttl.chtmember.util;

import java.security.MessageDigest;

/**
 * 處理 HASH 相關運算的公用程式
 */
public class HashUtil {
    /**
     * @param str 要計算的字串
     * @return 字串的 MD5 hash
     */
    static public String md5(String str) {
        String md5Str = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that encoding.
            digest.update(str.getBytes());
            md5Str = toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5Str;
    }

    static public String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 0xFF;    //轉為 0~255 的無號值
            // Pads values below 16 with a zero so each byte gives two digits. Byte 10 becomes
            // "0a", byte -1 becomes 255 and "ff", and a 16-byte digest becomes 32 characters.
            buffer.append(value < 16 ? "0" : "");
            buffer.append(Integer.toHexString(value));
        }
        return buffer.toString();
    }
}
